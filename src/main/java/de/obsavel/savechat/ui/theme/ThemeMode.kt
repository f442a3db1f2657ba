package de.obsavel.savechat.ui.theme

/** Colour scheme choice; AppPreferences stores its name. SYSTEM follows the device setting. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
