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
) {
    // Weitere Namen, unter denen Bildschirme diese Farbwelt lesen; abgeleitet aus den Werten oben.
    val primary: Color get() = accent
    val accentSoft: Color get() = accent.copy(alpha = 0.16f)
    val textMuted: Color get() = textSecondary
    val textTertiary: Color get() = textSecondary.copy(alpha = 0.7f)
    val offline: Color get() = textSecondary.copy(alpha = 0.5f)
    val card: Color get() = surface
    val bgSecondary: Color get() = surfaceElevated
    val danger: Color get() = ErrorRed
    val decline: Color get() = ErrorRed
    val blue: Color get() = BrandBlue
    val green: Color get() = OnlineGreen
    val orange: Color get() = WarningAmber
    val purple: Color get() = Color(0xFF7C5CFF)
}
