/*
 * Defines the fixed colors for brand, dark, AMOLED and light surfaces, status and read ticks, and
 * builds two SaveChatColors sets from them, one dark and one light. SaveChatTheme picks one of
 * these two sets by mode, replaces its accent, own-bubble and glow colors with the chosen accent,
 * and provides the result through LocalSaveChatColors, which every screen reads via
 * SaveChatTheme.colors.
 */
package de.obsavel.savechat.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ──────────────────────────────────────────────────────────
// Brand und Schattierungen
// ──────────────────────────────────────────────────────────
val BrandBlue = Color(0xFF2E7DFF)        // Hauptmarke, Akzent
val BrandBlueDark = Color(0xFF1B5FD9)
val BrandBlueSoft = Color(0xFF5B9BFF)

// ──────────────────────────────────────────────────────────
// Dark Theme - dunkle Oberflaechen (nicht reines Schwarz)
// ──────────────────────────────────────────────────────────
val DarkBackground = Color(0xFF05080D)           // Hintergrund
val DarkSurface = Color(0xFF0F151E)              // Karten / Container
/**
 * Also serves as the background of other people's bubbles in the dark set, so those bubbles look
 * like raised cards.
 */
val DarkSurfaceElevated = Color(0xFF161F2A)      // gehobene Karten
val DarkOutline = Color(0xFF1E2833)              // Trennlinien
val DarkTextPrimary = Color(0xFFE9EFF8)          // kuehles Weiss
val DarkTextSecondary = Color(0xFF8B98AA)        // gedaempfter Text

// AMOLED - reines Schwarz
val AmoledBackground = Color(0xFF000000)
val AmoledSurface = Color(0xFF0B0B0D)
val AmoledSurfaceElevated = Color(0xFF151518)
val AmoledOutline = Color(0xFF1D1D22)

// ──────────────────────────────────────────────────────────
// Light Theme
// ──────────────────────────────────────────────────────────
val LightBackground = Color(0xFFF4F6FA)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceElevated = Color(0xFFEDF1F7)
val LightOutline = Color(0xFFE0E6EF)
val LightTextPrimary = Color(0xFF0B121C)
val LightTextSecondary = Color(0xFF5C6A7C)

// Statusfarben (gemeinsam)
val OnlineGreen = Color(0xFF24C55E)
/**
 * Shared by both modes; ErrorRed also fills the Material error slot and the danger and decline
 * aliases in SaveChatColors.
 */
val WarningAmber = Color(0xFFF5A524)
val ErrorRed = Color(0xFFE5484D)

// Lese-Haekchen
val ReadTickColor = Color(0xFF6BD7FF)
val ReadTickColorOnSurface = Color(0xFF17A9DE)

// Erweiterte Farbwelt dieser App - nicht Teil von Material 3, daher eigene Tokens
val DarkExtendedColors = SaveChatColors(
    background = DarkBackground,
    surface = DarkSurface,
    surfaceElevated = DarkSurfaceElevated,
    outline = DarkOutline,
    textPrimary = DarkTextPrimary,
    textSecondary = DarkTextSecondary,
    accent = BrandBlue,
    online = OnlineGreen,
    bubbleOwn = BrandBlue,
    bubbleOwnText = Color.White,
    bubbleOther = DarkSurfaceElevated,
    bubbleOtherText = DarkTextPrimary,
    glowTop = Color(0x332E7DFF),
    glowBottom = Color(0x1A2E7DFF),
    isDark = true
)

/**
 * Mirrors the dark set slot for slot, with weaker glow alphas: 0x1F (about 0.12) and 0x0F (about
 * 0.06) instead of 0x33 (0.2) and 0x1A (about 0.1). SaveChatTheme keeps only these alphas and
 * swaps the RGB part for the accent.
 */
val LightExtendedColors = SaveChatColors(
    background = LightBackground,
    surface = LightSurface,
    surfaceElevated = LightSurfaceElevated,
    outline = LightOutline,
    textPrimary = LightTextPrimary,
    textSecondary = LightTextSecondary,
    accent = BrandBlue,
    online = OnlineGreen,
    bubbleOwn = BrandBlue,
    bubbleOwnText = Color.White,
    bubbleOther = LightSurfaceElevated,
    bubbleOtherText = LightTextPrimary,
    glowTop = Color(0x1F2E7DFF),
    glowBottom = Color(0x0F2E7DFF),
    isDark = false
)

/**
 * Dark set is the fallback when no SaveChatTheme provides a value; being static, changing the
 * provided set recomposes the whole content subtree rather than just the readers.
 */
val LocalSaveChatColors = staticCompositionLocalOf { DarkExtendedColors }
