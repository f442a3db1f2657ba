/*
 * Renders one search hit as a tappable row: a small header with the sender label and the day and
 * time the message was sent, then the message text, then a divider. A tap hands the whole message
 * back through onPick.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.misc.formatDayHeader
import de.obsavel.savechat.ui.misc.formatMessageTime
import de.obsavel.savechat.ui.theme.SaveChatColors

/** One hit of the in-chat search list ([SearchResultList]); a tap hands the message to [onPick]. */
@Composable
internal fun SearchResultItem(
    message: Message,
    onPick: (Message) -> Unit,
    c: SaveChatColors,
    myId: String?,
) {
    // Remembered per onPick and message, so recompositions reuse the same click lambda until
    // either one changes.
    val onClick = remember(onPick, message) { { onPick(message) } }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // Own messages are the ones whose senderId equals myId; they are labelled Du, and all
        // others are labelled Kontakt.
        val me = message.senderId == myId
        // Builds one line such as "Du · <day header>, <time>", with both date parts taken from
        // sentAt.
        Text(
            text = (if (me) "Du" else "Kontakt") +
                " · " + formatDayHeader(message.sentAt) +
                ", " + formatMessageTime(message.sentAt),
            color = c.textSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            message.text,
            color = c.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The divider is a sibling of the Column, so it stays outside the clickable, padded area.
    HorizontalDivider(color = c.outline)
}
