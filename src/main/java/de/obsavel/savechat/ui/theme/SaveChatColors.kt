package de.obsavel.savechat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Zusaetzliche, semantische Farbwelt neben der Material 3-Palette, z. B. fuer Verlaeufe,
 * Presence-Indikatoren und Chat-Blasen.
 */
data class SaveChatColors(
    val background: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val outline: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val online: Color,
    val bubbleOwn: Color,
    val bubbleOwnText: Color,
    val bubbleOther: Color,
    val bubbleOtherText: Color,
    val glowTop: Color,
    val glowBottom: Color,
    val isDark: Boolean,
)
