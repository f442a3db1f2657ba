package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.setSaveImages().
internal suspend fun setSaveImagesEdit(preferences: MutablePreferences, value: Boolean) {
    // This flag is not removed by clearSessionEdit and survives a session clear.
    preferences[AppPreferences.Keys.SAVE_IMAGES] = value
}
