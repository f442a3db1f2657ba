/*
 * Draws the chat bubble for a view-once photo or video message. The code derives three facts from
 * the message and its argument: whether it has been opened, whether it is the user's own, and
 * whether it is a video. These facts select the tap handling, icon, circle color and status text.
 * A tap only calls onOpen, so the caller must update openedAt for the bubble to show as opened.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.theme.SaveChatTheme

@Composable
private fun ViewOnceBubble(msg: Message, own: Boolean, onOpen: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Any positive openedAt counts as opened. Zero or a negative value leaves the message
    // unopened.
    val opened = msg.openedAt > 0L
    // Every kind except exactly "video" is labelled "Foto".
    val label = if (msg.kind == "video") "Video" else "Foto"
    // Nur fremde, noch nicht geöffnete Einmal-Nachrichten lassen sich antippen.
    val canOpen = !own && !opened
    Row(
        modifier = Modifier
            .widthIn(min = 170.dp)
            .clip(RoundedCornerShape(10.dp))
            .then(if (canOpen) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(
                    if (own) Color.White.copy(alpha = 0.22f)
                    else colors.accent.copy(alpha = if (opened) 0.08f else 0.18f)
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(if (opened) R.drawable.ic_check else R.drawable.ic_eye),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (own) Color.White else colors.accent
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                label,
                color = if (own) colors.bubbleOwnText else colors.bubbleOtherText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                when {
                    opened -> "Geöffnet"
                    own -> "Einmal ansehen · noch nicht geöffnet"
                    else -> "Einmal ansehen · tippen zum Öffnen"
                },
                color = if (own) Color.White.copy(alpha = 0.75f) else colors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
