/*
 * Renders one cell of a media grid of messages. The index selects a message, and that message's
 * media id is turned into a URL. A square box then shows either a video preview or a cropped
 * image. Videos open through OpenMediaAction and images through OpenImageAction. Each action is
 * remembered, so recompositions reuse the same callback until its inputs change.
 */
package de.obsavel.savechat.ui.contact

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.ui.components.VideoPreview
import de.obsavel.savechat.ui.theme.SaveChatColors

/** Square grid cell: videos open in an external player, images go to [onOpenImage]. */
class MediaGridItemContent(
  private val items: List<Message>,
  private val colors: SaveChatColors,
  private val context: Context,
  private val onOpenImage: (String) -> kotlin.Unit,
) : @Composable (LazyGridItemScope, Int) -> kotlin.Unit {
    @Composable
    override fun invoke(
      scope: LazyGridItemScope,
      index: Int,
    ) {
        // An index outside items throws.
        val m = items[index]
        val url = ServiceLocator.api.mediaUrl(m.mediaId)
        // aspectRatio(1f) makes each cell as tall as it is wide, so the column width sets the cell
        // size.
        Box(
          contentAlignment = Alignment.TopStart,
          modifier = Modifier
            .aspectRatio(1f)
            .background(colors.surfaceElevated),
        ) {
          // Only the exact kind "video" takes this branch; every other kind falls through to the
          // image.
          if (m.kind == "video") {
            VideoPreview(
              mediaId = m.mediaId,
              videoUrl = url,
              modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = remember(url, context, m) { OpenMediaAction(url, this@Box, context, m) }),
              32,
            )
          } else {
            // Crop fills the square cell and cuts off whatever overflows instead of letterboxing.
            AsyncImage(
              model = url,
              contentDescription = m.mediaName,
              contentScale = ContentScale.Crop,
              modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = remember(onOpenImage, m) { OpenImageAction(onOpenImage, m) }),
            )
          }
        }
    }
}
