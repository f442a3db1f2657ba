package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.setChatBackground().
internal suspend fun setChatBackgroundEdit(preferences: MutablePreferences, path: String?) {
    // Null removes the key, since a preference cannot hold a null value.
    if (path == null) preferences.remove(AppPreferences.Keys.CHAT_BACKGROUND)
    else preferences[AppPreferences.Keys.CHAT_BACKGROUND] = path
}
