/*
 * Draws two pieces of a chat message with Compose: a header that previews the story a message
 * answered, and a row of rounded bars for audio levels. The header picks a thumbnail from the
 * message's story fields and labels it by comparing the sender with the current user id. The bar
 * painter always fits any level list into 40 slots, either right-aligned or resampled to show
 * playback progress.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.toColorInt
import coil.compose.AsyncImage
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.theme.SaveChatTheme

/** Vorschau für eine Story-Antwort. */
@Composable
private fun StoryReplyHeader(m: Message, own: Boolean, myId: String) {
    val c = SaveChatTheme.colors
    val fg = if (own) Color.White.copy(alpha = 0.85f) else c.textSecondary
    Row(
        Modifier.padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The story background colour is used only for text stories, meaning stories without a
        // media id.
        val bg = m.storyBackground?.takeIf { m.storyMediaId == null }
        // A colour string that toColorInt cannot parse throws, and runCatching turns that into
        // null, so the tile falls back to black.
        val bgColor = bg?.let { runCatching { Color(it.toColorInt()) }.getOrNull() } ?: Color.Black
        Box(
            Modifier
                .size(44.dp, 66.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(bgColor),
            contentAlignment = Alignment.Center,
        ) {
            // A text story shows at most 30 characters, a video shows only a play icon with no
            // frame loaded, and any other media is loaded from its URL and cropped.
            if (m.storyMediaId == null) {
                Text(
                    m.storyText.orEmpty().take(30),
                    modifier = Modifier.padding(3.dp),
                    color = Color.White,
                    fontSize = 7.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 8.sp,
                )
            } else if (m.storyMime?.startsWith("video/") == true) {
                Icon(Icons.Default.PlayArrow, null, tint = Color.White)
            } else {
                AsyncImage(
                    model = ServiceLocator.api.mediaUrl(m.storyMediaId),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The own flag only sets the label colour; the wording depends on whether senderId equals
        // myId.
        Text(
            if (m.senderId == myId) "Du hast auf die Story geantwortet" else "Hat auf deine Story geantwortet",
            color = fg,
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Pegel-Balken: ohne [progress] statisch (rechtsbündig), sonst
 *  bis zum Fortschritt in [color] eingefärbt, restliche in [dim]. */
@Composable
private fun LevelBars(
    levels: List<Float>,
    color: Color,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    dim: Color = color.copy(alpha = 0.35f),
) {
    Canvas(modifier) {
        val n = 40
        val barW = size.width / n
        val lineW = (barW * 0.55f).coerceAtLeast(2f)
        val bars = if (progress == null) {
            // With 10 levels, 30 zero bars come first, so the newest level sits at the right edge;
            // with more than 40 levels, only the last 40 are kept.
            List(n - levels.size.coerceAtMost(n)) { 0f } + levels.takeLast(n)
        } else List(n) { i ->
            val idx = (levels.size * i / n)
            if (idx in levels.indices) levels[idx] else 0f
        }
        bars.forEachIndexed { i, lv ->
            val h = (size.height * (0.12f + lv * 0.88f)).coerceAtMost(size.height)
            val x = i * barW + (barW - lineW) / 2f
            val y = (size.height - h) / 2f
            // With progress 0.5, bars 0 through 20 get the full colour, because 20/40 ≤ 0.5.
            val col = if (progress == null || i / n.toFloat() <= progress) color else dim
            drawRoundRect(col, Offset(x, y), Size(lineW, h), CornerRadius(lineW / 2f))
        }
    }
}
