/*
 * Renders one row of the media list for the message at a given index, as a composable lambda that
 * a lazy list calls with its item scope and index. Each row shows a file-type badge, a title, a
 * time-and-size line and a download icon. Tapping anywhere on the row passes that message to
 * downloadMedia with the held context. Audio messages get a fixed badge name, MIME type and title
 * instead of their own media fields, and a divider follows every row.
 */
package de.obsavel.savechat.ui.contact

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.components.FileTypeBadge
import de.obsavel.savechat.ui.misc.formatListTime
import de.obsavel.savechat.ui.theme.SaveChatColors

/**
 * Item content of the media list in [MediaOverviewScreen].
 */
internal class FileOverviewItemContent(
    private val items: List<Message>,
    private val context: Context,
    private val colors: SaveChatColors
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must lie within items, since an index outside 0 until items.size makes the lookup
     * below throw.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
            val message = items[index]
            // The click handler comes before the padding, so the whole padded row reacts to taps,
            // not only its content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { downloadMedia(context, message) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Audio is matched by the exact kind string, so any other kind value falls to the
                // branch that uses the message's own name and MIME type.
                if (message.kind == "audio") {
                    FileTypeBadge(name = "sprachnachricht.m4a", mime = "audio/mp4", size = 38)
                } else {
                    FileTypeBadge(name = message.mediaName, mime = message.mediaMime, size = 38)
                }
                Spacer(Modifier.width(14.dp))
                // Weight 1f gives the column all the width left after the badge, spacer and icon,
                // which keeps the icon at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // For non-audio items a null mediaName shows the fallback title, and a long
                    // name is cut to one line with an ellipsis.
                    Text(
                        text = if (message.kind == "audio") "Sprachnachricht" else (message.mediaName ?: "Datei"),
                        color = colors.textPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        text = "${formatListTime(message.sentAt)} · ${formatBytes(message.mediaSize)}",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Icon(
                    painter = painterResource(R.drawable.ic_download),
                    contentDescription = "Herunterladen",
                    modifier = Modifier.size(20.dp),
                    tint = colors.textSecondary
                )
            }
            HorizontalDivider(color = colors.outline)
        }
}
