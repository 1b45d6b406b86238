/*
 * Re-checks the remove button's enabled state on each text change in the fields it watches, using
 * the password, the confirmation text and the current plan's version.
 */
package io.selbelix.mobile

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class AccountDeletionValidationWatcher(
    private val remove: Button,
    private val password: EditText,
    private val confirmation: EditText,
    private val activity: MainActivity,
    private val plan: Ref.ObjectRef<JSONObject>,
) : TextWatcher {
    override fun beforeTextChanged(t: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(t: CharSequence?, start: Int, before: Int, count: Int) {
        // The plan is held in a Ref and read on each change, so a plan replaced after the watcher
        // is attached is still the one checked.
        remove.isEnabled = AccountDeletionGuard.ready(password.text.toString(), confirmation.text.toString(), activity.string(plan.element, "version"))
    }
    override fun afterTextChanged(e: Editable?) = Unit
}
