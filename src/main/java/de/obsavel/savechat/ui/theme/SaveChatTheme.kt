package de.obsavel.savechat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object SaveChatTheme {
    /**
     * Read-only getter. With no provided value, this returns DarkExtendedColors.
     */
    val colors: SaveChatColors
        @Composable
        @ReadOnlyComposable
        get() = LocalSaveChatColors.current
}
