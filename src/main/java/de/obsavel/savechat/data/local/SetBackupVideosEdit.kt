package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.setBackupVideos().
internal suspend fun setBackupVideosEdit(preferences: MutablePreferences, value: Boolean) {
    // Unlike BACKUP_ENABLED, this flag is not removed by clearSessionEdit.
    preferences[AppPreferences.Keys.BACKUP_VIDEOS] = value
}
