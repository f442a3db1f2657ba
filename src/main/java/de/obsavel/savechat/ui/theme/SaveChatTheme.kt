/*
 * Resolves light or dark from the ThemeMode, derives an accent-tinted SaveChatColors set and a
 * matching Material 3 scheme, and provides both to the content. The extended colors are built
 * first because the scheme reads its background, surface, text and outline from them.
 */
package de.obsavel.savechat.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

object SaveChatTheme {
    /**
     * Outside a SaveChatTheme call this returns the dark default set, without the custom accent.
     */
    val colors: SaveChatColors
        @Composable
        @ReadOnlyComposable
        get() = LocalSaveChatColors.current
}

/**
 * Hell oder dunkel nach [mode], mit der gewählten Akzentfarbe: sie färbt Akzent, eigene Blasen und
 * den Schimmer (mit dessen Deckkraft aus dem jeweiligen Farbset) sowie die Material-Palette.
 */
@Composable
fun SaveChatTheme(mode: ThemeMode, accent: Color = BrandBlue, content: @Composable () -> Unit) {
    val dark = when (mode) {
        // Read during composition, so a system theme switch recomposes with the other set.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val base = if (dark) DarkExtendedColors else LightExtendedColors
    // Glows take the accent's RGB with the base alpha; a red accent in dark mode gives glowTop as
    // red at 0.2 alpha, overriding any alpha the accent had.
    val colors = base.copy(
        accent = accent,
        bubbleOwn = accent,
        glowTop = accent.copy(alpha = base.glowTop.alpha),
        glowBottom = accent.copy(alpha = base.glowBottom.alpha),
    )
    val scheme = if (dark) {
        // Only these slots are set; the other Material roles keep the library's dark defaults.
        darkColorScheme(primary = accent, background = colors.background, surface = colors.surface, onBackground = colors.textPrimary, onSurface = colors.textPrimary, outline = colors.outline, error = ErrorRed)
    } else {
        lightColorScheme(primary = accent, background = colors.background, surface = colors.surface, onBackground = colors.textPrimary, onSurface = colors.textPrimary, outline = colors.outline, error = ErrorRed)
    }
    // The provider wraps MaterialTheme so content sees both palettes.
    CompositionLocalProvider(LocalSaveChatColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
