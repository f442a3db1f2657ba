package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.saveSession().
internal suspend fun saveSessionEdit(
    preferences: MutablePreferences,
    token: String,
    userId: String,
    username: String,
    displayName: String
) {
    // Only the session keys are written. Backup flags and drafts keep their values until
    // clearSessionEdit removes them.
    preferences[AppPreferences.Keys.TOKEN] = token
    preferences[AppPreferences.Keys.USER_ID] = userId
    preferences[AppPreferences.Keys.USER_NAME] = username
    preferences[AppPreferences.Keys.DISPLAY_NAME] = displayName
}
