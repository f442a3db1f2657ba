package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.setBackupImages().
internal suspend fun setBackupImagesEdit(preferences: MutablePreferences, value: Boolean) {
    // Unlike BACKUP_ENABLED, this flag is not removed by clearSessionEdit.
    preferences[AppPreferences.Keys.BACKUP_IMAGES] = value
}
