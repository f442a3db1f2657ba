package de.obsavel.savechat.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.set
import de.obsavel.savechat.ui.theme.ThemeMode

/** Stores the theme mode by its enum name. */
internal suspend fun AppPreferences.setThemeModeEdit(preferences: MutablePreferences, mode: ThemeMode) {
    // Stored by name, so renaming a ThemeMode constant no longer matches saved values.
    preferences[AppPreferences.Keys.THEME] = mode.name
}
