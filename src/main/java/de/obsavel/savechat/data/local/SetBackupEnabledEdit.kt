package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.setBackupEnabled().
internal suspend fun setBackupEnabledEdit(preferences: MutablePreferences, value: Boolean) {
    // clearSessionEdit also removes this flag, so it resets with the session.
    preferences[AppPreferences.Keys.BACKUP_ENABLED] = value
}
