/*
 * Holds fixed Compose content for a send preview as single lambda instances on one object: close
 * and edit icons, a removal label, a caption placeholder and a send icon. The RowScope label fits
 * a Row-based slot, and the others fit plain content slots.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import de.obsavel.savechat.R

internal object `ComposableSingletons$SendPreviewKt` {
    internal val `lambda$-1170250610`: @Composable (() -> Unit) =
        { Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Abbrechen",
            tint = Color.White
        ) }

    internal val `lambda$977007379`: @Composable (() -> Unit) =
        { Icon(
            painter = painterResource(R.drawable.ic_brush),
            contentDescription = "Bearbeiten",
            tint = Color.White
        ) }

    /**
     * Alpha 0.85 dims the white label slightly, while the placeholder below uses 0.5 and so is
     * drawn at half opacity.
     */
    internal val `lambda$1589360701`: @Composable (RowScope.() -> Unit) =
        { Text(
            text = "Diese entfernen",
            color = Color.White.copy(alpha = 0.85f)
        ) }

    internal val `lambda$367732579`: @Composable (() -> Unit) =
        { Text(
            text = "Bildunterschrift …",
            color = Color.White.copy(alpha = 0.5f)
        ) }

    internal val `lambda$-947865826`: @Composable (() -> Unit) =
        { Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Senden"
        ) }
}
