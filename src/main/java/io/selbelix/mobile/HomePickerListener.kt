/*
 * Passes the spinner's chosen position to the callback and then redraws the wish results, so the
 * redraw sees the new selection.
 */
package io.selbelix.mobile

import android.view.View
import android.widget.AdapterView

internal class HomePickerListener(private val changed: (Int) -> Unit, private val activity: MainActivity) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        changed(pos)
        activity.renderWishResults()
    }
}
