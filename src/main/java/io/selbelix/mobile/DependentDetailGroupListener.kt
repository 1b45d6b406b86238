/*
 * Makes the group picked in a spinner the activity's current circle, loads that circle, and then
 * shows the dependent's detail screen again.
 */
package io.selbelix.mobile

import android.view.View
import android.widget.AdapterView
import org.json.JSONObject

internal class DependentDetailGroupListener(
    private val availableGroups: List<JSONObject>,
    private val activity: MainActivity,
    private val dependent: JSONObject,
) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val chosenID = availableGroups[position].optLong("id")
        // Skips the work while the activity is busy or when the picked group is already current,
        // so the selection event a spinner fires on setup does not trigger a reload.
        if (!activity.busy && activity.api.circleId != chosenID) {
            activity.api.circleId = chosenID
            activity.run(activity::loadCircle) { activity.dependentDetail(dependent) }
        }
    }
}
