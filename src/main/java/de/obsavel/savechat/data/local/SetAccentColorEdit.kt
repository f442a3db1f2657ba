package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences

// Edit-Block von AppPreferences.setAccentColor().
internal suspend fun setAccentColorEdit(preferences: MutablePreferences, argb: Long) {
    // Stored as a decimal string, e.g. 0xFF2196F3 becomes "4280391411".
    preferences[AppPreferences.Keys.ACCENT] = argb.toString()
}
