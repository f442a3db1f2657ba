package de.obsavel.savechat.ui.starred

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Stable lambda instance for content that doesn't capture state. */
object ComposableSingletonsStarredScreen
{
    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda88775526: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Star, contentDescription = "Markierung entfernen",
            tint = Color(0xFFF5B301)
        )
    }
}
