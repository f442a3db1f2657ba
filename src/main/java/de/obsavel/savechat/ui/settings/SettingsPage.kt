package de.obsavel.savechat.ui.settings

/**
 * Eine Unterseite der Einstellungen: Key, Titel, Untertitel und Icon.
 */
internal data class SettingsPage(
    val key: String,
    val title: String,
    val subtitle: String,
    val icon: Int,
)
