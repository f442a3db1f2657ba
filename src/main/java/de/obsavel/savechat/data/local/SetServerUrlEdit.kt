package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.set

/** Stores the server URL without trailing slashes. */
internal suspend fun AppPreferences.setServerUrlEdit(preferences: MutablePreferences, url: String) {
    // Example: "a/b//" is stored as "a/b", and "///" is stored as empty.
    preferences[AppPreferences.Keys.SERVER_URL] = url.trimEnd('/')
}
