/*
 * Keeps one token string in private shared preferences under "token"; read returns null when none
 * is saved.
 */
package io.selbelix.mobile

import android.content.Context

class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("selbelix", Context.MODE_PRIVATE)
    fun read(): String? = prefs.getString("token", null)
    /**
     * apply writes asynchronously; the in-memory value is visible at once.
     */
    fun save(token: String) = prefs.edit().putString("token", token).apply()
    fun clear() = prefs.edit().remove("token").apply()
}
