/*
 * Renders a video tile: a translucent black box that acts as a placeholder, a cropped thumbnail
 * with a dimming layer once a thumbnail path is known, a centered white circular play button and
 * an optional caller overlay on top. The thumbnail comes from VideoThumbnails.forVideo, called in
 * a LaunchedEffect and kept in remembered state.
 */
package de.obsavel.savechat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.data.media.VideoThumbnails

/**
 * Zeigt ein Video mit Vorschau-Thumbnail und Play-Button; ein optionales
 * Overlay wird darüber gelegt.
 *
 * Ohne Thumbnail erscheint ein dunkler Platzhalter.
 */
@Composable
fun VideoPreview(
    mediaId: String?,
    videoUrl: String?,
    modifier: Modifier = Modifier,
    playIconSize: Int = 52,
    overlay: @Composable (BoxScope.() -> Unit)? = null
) {
    val context = LocalContext.current
    // Keyed on mediaId, so switching to another media item drops the previous thumbnail instead of
    // showing it for the new video.
    var thumb by remember(mediaId) { mutableStateOf<String?>(null) }
    // Reruns when either the id or the URL changes; if either is null, thumb stays null and only
    // the placeholder shows.
    LaunchedEffect(mediaId, videoUrl) {
        if (mediaId != null && videoUrl != null) {
            thumb = VideoThumbnails.forVideo(context, mediaId, videoUrl)
        }
    }
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center
    ) {
        // Copying the delegated state into a local val lets the null check smart-cast it.
        val thumbUrl = thumb
        if (thumbUrl != null) {
            AsyncImage(
                model = thumbUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
            // A 25% black layer over the image keeps the white play button readable on bright
            // thumbnails.
            Box(
                modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.25f))
            )
        }
        Box(
            modifier = Modifier
                .size(playIconSize.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.9f)),
            contentAlignment = Alignment.Center
        ) {
            // The icon scales with the circle: the default 52 gives a 52dp circle and a 32.24dp
            // icon (52 × 0.62).
            Icon(
                painter = painterResource(R.drawable.ic_play_circle),
                contentDescription = "Abspielen",
                modifier = Modifier.size((playIconSize * 0.62f).dp),
                tint = Color.Black
            )
        }
        // Invoked last, so the overlay is drawn above the play button and can align itself through
        // the Box scope.
        overlay?.invoke(this)
    }
}
