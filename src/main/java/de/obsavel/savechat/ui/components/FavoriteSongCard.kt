/*
 * Renders a tappable card for a favorite song and opens that track in Spotify when it is tapped.
 * FavoriteSongCard reads its colors from SaveChatTheme and draws three rows: a header, a
 * cover-and-text row, and a waveform row with the duration. Taps go to openInSpotify, which tries
 * the Spotify app first, then the web link from spotifyTrackUrl, then a toast. The waveform does
 * not come from audio: waveformHeights builds 36 bar heights from the track id, and the card
 * remembers them per id.
 */
package de.obsavel.savechat.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import de.obsavel.savechat.R
import de.obsavel.savechat.data.model.FavoriteSong
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The web fallback link is built from this host, and only spotifyTrackUrl reads it.
 */
private const val SpotifyHost = "open.spotify.com"

fun spotifyTrackUrl(trackId: String): String = "https://$SpotifyHost/track/$trackId"

@Composable
fun FavoriteSongCard(
    song: FavoriteSong,
    modifier: Modifier = Modifier,
) {
    val colors = SaveChatTheme.colors
    val context = LocalContext.current
    val shape = RoundedCornerShape(16.dp)
    // The same accent tints both the background gradient and the waveform bars.
    val accent = Color(0xFF55BDE4)
    // The link text, the play icon tint and the play circle background all take this color, so
    // they switch together with the theme's dark flag.
    val brandText = if (colors.isDark) Color(0xFF66E2A0) else Color(0xFF0881DE)
    // Keyed on trackId, so the heights are computed again only when a different track is shown,
    // not on every recomposition.
    val waveform = remember(song.trackId) { waveformHeights(song.trackId) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surfaceElevated)
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        accent.copy(alpha = 0.12f),
                        Color.Transparent,
                    ),
                ),
            )
            .border(
                width = 1.dp,
                color = colors.textSecondary.copy(alpha = 0.2f),
                shape = shape,
            )
            .clickable(
                role = Role.Button,
                onClickLabel = "In Spotify öffnen",
            ) {
                openInSpotify(context, song)
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "Lieblingssong",
                color = colors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
            )
            // The logo has no description, so screen readers skip it; the white variant is used on
            // dark themes.
            Image(
                painter = painterResource(
                    if (colors.isDark) R.drawable.spotify_logo_white else R.drawable.spotify_logo_black,
                ),
                contentDescription = null,
                modifier = Modifier
                    .width(76.dp)
                    .height(24.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Coil shows the audio icon while loading, when loading fails, and when coverUrl is
            // null.
            AsyncImage(
                model = song.coverUrl,
                contentDescription = null,
                placeholder = painterResource(R.drawable.ic_audio),
                error = painterResource(R.drawable.ic_audio),
                fallback = painterResource(R.drawable.ic_audio),
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colors.surface),
            )
            // weight(1f) gives the text column whatever width the 60dp cover and the 42dp circle
            // leave, so long titles are ellipsized instead of pushing the circle out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = song.title,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // When artist is null the line is left out entirely, and the link text moves up
                // under the title.
                song.artist?.let { artist ->
                    Text(
                        text = artist,
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    text = "In Spotify öffnen",
                    color = brandText,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(brandText.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = brandText,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .height(24.dp),
            ) {
                // Each of the 36 slots gets an equal share of the width, and only 57% of a slot is
                // painted, which leaves the rest as a gap. On a 288px canvas a slot is 8px and a
                // bar is 4.56px wide.
                val barWidth = size.width / waveform.size
                val visibleBarWidth = barWidth * 0.57f
                waveform.forEachIndexed { index, height ->
                    val barHeight = size.height * height / 28f
                    drawRoundRect(
                        color = accent,
                        topLeft = Offset(x = index * barWidth, y = (size.height - barHeight) / 2f),
                        size = Size(width = visibleBarWidth, height = barHeight),
                        cornerRadius = CornerRadius(visibleBarWidth / 2f),
                        alpha = 0.8f,
                    )
                }
            }
            // Integer division drops the leftover milliseconds: 215999 ms becomes 215 s and shows
            // "3:35", while 65000 ms shows "1:05" because seconds are padded to two digits. When
            // durationMs is null, no label is shown.
            song.durationMs?.let { durationMs ->
                val totalSeconds = durationMs / 1000
                Text(
                    text = "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

private fun openInSpotify(context: Context, song: FavoriteSong) {
    // setPackage limits this spotify:track URI to the Spotify app; if that app is not installed,
    // startActivity throws ActivityNotFoundException.
    val app = Intent(Intent.ACTION_VIEW, Uri.parse("spotify:track:${song.trackId}"))
        .setPackage("com.spotify.music")
    try {
        context.startActivity(app)
    } catch (_: ActivityNotFoundException) {
        try {
            // The second try sends the https link to whatever app handles web URLs.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(spotifyTrackUrl(song.trackId))))
        } catch (_: ActivityNotFoundException) {
            // If nothing can open the link either, a short toast reports it instead of letting the
            // exception crash the app.
            Toast.makeText(context, "Spotify-Link konnte nicht geöffnet werden.", Toast.LENGTH_SHORT).show()
        }
    }
}

// Deterministic bar heights seeded from the track id, shaped by a sine envelope.
private fun waveformHeights(trackId: String): List<Int> {
    // String.hashCode is the same for the same id, so the shape stays the same across
    // recompositions and restarts.
    var seed = trackId.hashCode()
    // Each value is 4 + 23 × envelope × noise, rounded, which keeps it between 4 and 27; e.g. at
    // index 0 with noise 1.0, 4 + 23 × 0.45 = 14.35 rounds to 14.
    return List(36) { index ->
        seed = seed * 1664525 + 1013904223
        // The envelope rises from 0.45 at index 0 to 1.0 in the middle and falls back to 0.45 at
        // index 35, so the middle bars tend to be taller.
        val envelope = 0.45 + 0.55 * sin(Math.PI * index / 35.0)
        // ushr shifts in zeros, so the top 8 bits give a value from 0 to 255 even when the seed is
        // negative; dividing by 255 scales it to between 0.0 and 1.0.
        val noise = (seed ushr 24) / 255.0
        (4 + 23 * envelope * noise).roundToInt()
    }
}
