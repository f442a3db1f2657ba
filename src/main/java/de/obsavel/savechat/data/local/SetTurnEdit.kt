package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.set

/** Stores the TURN settings; URL and user are trimmed, the password is kept as given. */
internal suspend fun AppPreferences.setTurnEdit(preferences: MutablePreferences, url: String, user: String, password: String) {
    preferences[AppPreferences.Keys.TURN_URL] = url.trim()
    preferences[AppPreferences.Keys.TURN_USER] = user.trim()
    // Left untrimmed, unlike URL and user, so surrounding spaces stay part of the stored password.
    preferences[AppPreferences.Keys.TURN_PASSWORD] = password
}
