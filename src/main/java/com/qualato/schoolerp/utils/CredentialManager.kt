/*
 * Stores one username and PIN pair in private preferences, and each save overwrites the previous
 * pair.
 */
package com.qualato.schoolerp.utils

import android.content.Context

/** Keeps the portal login in the app's private shared preferences. */
class CredentialManager(context: Context) {

    private val prefs = context.getSharedPreferences("qualato_credentials", Context.MODE_PRIVATE)

    fun saveCredentials(username: String, pin: String) {
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // getters see the new pair immediately.
        prefs.edit().putString(KEY_USERNAME, username).putString(KEY_PIN, pin).apply()
    }

    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)

    fun getPin(): String? = prefs.getString(KEY_PIN, null)

    fun hasCredentials(): Boolean = !getUsername().isNullOrEmpty() && !getPin().isNullOrEmpty()

    private companion object {
        const val KEY_USERNAME = "username"
        const val KEY_PIN      = "pin"
    }
}
