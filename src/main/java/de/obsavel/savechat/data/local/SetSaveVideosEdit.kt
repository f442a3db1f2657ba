package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.set

/**
 * Only sets the key on the given edit; the caller owns committing it.
 */
internal suspend fun AppPreferences.setSaveVideosEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[AppPreferences.Keys.SAVE_VIDEOS] = value
}
