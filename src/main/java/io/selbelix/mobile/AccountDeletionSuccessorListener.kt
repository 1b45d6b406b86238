/*
 * Stores the chosen candidate's id in the shared successors object under this group's id as a
 * string, so reselecting overwrites the earlier choice.
 */
package io.selbelix.mobile

import android.view.View
import android.widget.AdapterView
import org.json.JSONObject

internal class AccountDeletionSuccessorListener(
    private val successors: JSONObject,
    private val group: JSONObject,
    private val candidates: List<JSONObject>,
) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // pos indexes candidates directly, so the spinner's items must be in the same order as
        // that list.
        successors.put(group.optLong("id").toString(), candidates[pos].optLong("id"))
    }
}
