package de.obsavel.savechat.ui.stories

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.obsavel.savechat.R
import de.obsavel.savechat.ui.theme.SaveChatTheme

/** Stable lambda instance for content that doesn't capture state. */
object ComposableSingletonsStories
{
    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda1434154419: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Schließen", tint = Color.White)
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda1739409664: @Composable () -> Unit = {
        Text(
            "Antworten …",
            color = Color.White.copy(alpha = 0.7f)
        )
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda1516980933: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send, contentDescription = "Senden",
            tint = Color.White
        )
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda184967001: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = "Story löschen", tint = Color.White)
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda444990222: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close, contentDescription = "Schließen",
            tint = SaveChatTheme.colors.textSecondary
        )
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda728482206: @Composable () -> Unit = {
        Text(
            "Schreib etwas …",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 26.sp
        )
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda676096073: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_photo), contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text("Foto oder Video")
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda1305515147: @Composable RowScope.() -> Unit = {
        Text("Aa   Text", color = Color.White)
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda2077253024: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Abbrechen", tint = Color.White)
    }

    /**
     * Stable lambda content. Shared because the body does not capture state.
     */
    internal val lambda1316596013: @Composable () -> Unit = {
        Text(
            "Bildunterschrift …",
            color = Color.White.copy(alpha = 0.6f)
        )
    }
}
