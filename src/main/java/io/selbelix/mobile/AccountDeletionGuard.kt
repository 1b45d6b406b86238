/*
 * Allows account deletion only with a nonempty password, the exact confirmation word and a
 * 64-character lowercase hex version.
 */
package io.selbelix.mobile

object AccountDeletionGuard {
    fun ready(password: String, confirmation: String, version: String): Boolean {
        return password.isNotEmpty() &&
            confirmation == "ELIMINAR" &&
            Regex("[a-f0-9]{64}").matches(version)
    }
}
