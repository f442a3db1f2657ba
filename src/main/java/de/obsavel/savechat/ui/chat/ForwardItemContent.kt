/*
 * Renders one conversation as a full-width tappable row: an avatar, a 12 dp gap, then the peer's
 * display name. A tap runs a ForwardPickAction, which hands this conversation to onPick and then
 * calls onDismiss, in that order.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.ui.components.Avatar
import de.obsavel.savechat.ui.theme.SaveChatColors

@Composable
internal fun ConversationItem(
    conv: Conversation,
    onPick: (Conversation) -> Unit,
    onDismiss: () -> Unit,
    colors: SaveChatColors,
) {
    // Keyed on all three inputs, so the same action object is reused across recompositions until
    // one of them changes; this keeps the lambda passed to clickable stable.
    val onPickWithConv = remember(onPick, conv, onDismiss) {
        ForwardPickAction(onPick, conv, onDismiss)
    }
    Row(modifier = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(10.dp))
        .clickable(onClick = onPickWithConv)
        .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        // The avatar and the label both use the peer's display name, and the image address comes
        // from applying ServiceLocator.api.mediaUrl to the peer's avatarUrl.
        Avatar(name = conv.peer.displayName,
            url = ServiceLocator.api.mediaUrl(conv.peer.avatarUrl),
            size = 36)
        Spacer(Modifier.width(12.dp))
        Text(conv.peer.displayName, color = colors.textPrimary, style = MaterialTheme.typography.bodyLarge)
    }
}
