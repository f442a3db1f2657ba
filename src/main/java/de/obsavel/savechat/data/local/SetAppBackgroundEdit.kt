package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.setAppBackground().
internal suspend fun setAppBackgroundEdit(
    preferences: MutablePreferences, value: String?, prefs: AppPreferences
) {
    // Null removes the key, since a preference cannot hold a null value.
    if (value == null) preferences.remove(prefs.appBackgroundKey)
    else preferences[prefs.appBackgroundKey] = value
}
