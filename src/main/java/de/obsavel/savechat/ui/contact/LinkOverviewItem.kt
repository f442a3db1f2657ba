/*
 * Renders one entry of a contact's link list for a lazy-list index, showing only messages whose
 * text contains a URL. For such a message it finds the first URL, then draws a rounded surface
 * card with the send time, up to three lines of the message text and a preview of that URL. The
 * message list, color palette and Context are fixed at construction. Tapping the card opens the
 * URL with that Context.
 */
package de.obsavel.savechat.ui.contact

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.chat.LinkPreviewCard
import de.obsavel.savechat.ui.chat.firstUrl
import de.obsavel.savechat.ui.chat.openUrl
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatColors

internal class LinkOverviewItem(
    private val items: List<Message>,
    private val colors: SaveChatColors,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val item = items[i]
        // Messages without a link are not shown in the link list
        val uri = firstUrl(item.text) ?: return
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.surface, MaterialTheme.shapes.medium)
                .clickable {
                    // clickable comes before padding, so the whole card including its 10 dp inset
                    // is the tap target.
                    openUrl(context, uri)
                }
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = formatListTime(item.sentAt),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
            // Long messages are cut to three lines with an ellipsis, which keeps every card about
            // the same height.
            Text(
                text = item.text,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // The preview is built from the same uri the tap opens, so the card and its preview
            // always point to one link.
            LinkPreviewCard(url = uri, own = false, context)
        }
    }
}
