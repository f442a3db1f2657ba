/*
 * Shows a recorded voice draft before it is sent, with local playback through a MediaPlayer built
 * from the draft's file. Playback state (playing, progress) and the player are all keyed to the
 * draft, so a new draft resets them and disposes the old player. A coroutine keyed to playing
 * samples the position into progress, which LevelBars gets so it can show how far playback has
 * reached. Discard and send both release the player before calling back.
 */
package de.obsavel.savechat.ui.chat

import android.media.MediaPlayer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.ui.theme.SaveChatTheme
import kotlinx.coroutines.delay

// The voice draft bar: a discard button, a play/pause control, a level meter,
// a duration label and a send button.
@Composable
private fun VoiceDraftBar(draft: VoiceDraft, onDiscard: () -> Unit, onSend: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Both flags are remembered per draft, so switching drafts starts paused at zero.
    var playing by remember(draft) { mutableStateOf(false) }
    var progress by remember(draft) { mutableFloatStateOf(0f) }
    // If the file cannot be opened or prepared, runCatching yields null, and the play button then
    // does nothing while discard and send still work.
    val player = remember(draft) {
        runCatching {
            MediaPlayer().apply {
                setDataSource(draft.file.absolutePath)
                prepare()
                // Pausing and seeking to 0 on completion lets the next start replay from the
                // beginning. Clearing playing ends the polling loop.
                setOnCompletionListener {
                    playing = false
                    progress = 0f
                    it.pause()
                    it.seekTo(0)
                }
            }
        }.getOrNull()
    }
    // Keyed to player, so the player is released when the draft changes or the bar leaves
    // composition.
    DisposableEffect(player) { onDispose { player?.release() } }
    // Polls the playback position while playing
    LaunchedEffect(playing) {
        // Setting playing to false restarts the effect, the loop exits at once and progress keeps
        // its last value, so a pause leaves the meter where it was.
        while (playing && player != null) {
            // Fraction of the clip played, e.g. 1500 ms of 6000 ms gives 0.25. Coercing duration
            // to at least 1 avoids dividing by zero, and any player error maps to 0.
            progress = runCatching { player.currentPosition.toFloat() / player.duration.coerceAtLeast(1) }.getOrDefault(0f)
            delay(50)
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Releases playback before handing control back, so audio stops when the draft is dropped.
        IconButton(onClick = {
            player?.release()
            onDiscard()
        }) {
            Canvas(Modifier.size(20.dp)) {
                val sw = 2.dp.toPx()
                val lineColor = colors.textSecondary
                drawLine(lineColor, Offset(4.dp.toPx(), 4.dp.toPx()), Offset(16.dp.toPx(), 16.dp.toPx()), sw)
                drawLine(lineColor, Offset(16.dp.toPx(), 4.dp.toPx()), Offset(4.dp.toPx(), 16.dp.toPx()), sw)
            }
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(24.dp))
                .background(colors.background)
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Toggles between start and pause. Since completion only pauses, start resumes from
            // the current position.
            IconButton(
                onClick = {
                    if (player != null) {
                        if (playing) { player.pause(); playing = false }
                        else { player.start(); playing = true }
                    }
                },
                modifier = Modifier.size(36.dp),
            ) {
                Canvas(Modifier.size(18.dp)) {
                    // Pause glyph: two bars, each a quarter of the width, at the left and right
                    // edges. Otherwise a right-pointing triangle.
                    val barW = size.width / 4f
                    if (playing) {
                        drawRect(colors.textPrimary, Offset(0f, 0f), Size(barW, size.height))
                        drawRect(colors.textPrimary, Offset(size.width - barW, 0f), Size(barW, size.height))
                    } else {
                        val path = Path().apply {
                            moveTo(0f, 0f); lineTo(size.width, size.height / 2f); lineTo(0f, size.height); close()
                        }
                        drawPath(path, colors.textPrimary)
                    }
                }
            }
            // Gets the draft's recorded levels plus the current playback fraction.
            LevelBars(
                draft.levels,
                colors.accent,
                Modifier.weight(1f).height(28.dp),
                progress,
            )
            Spacer(Modifier.width(8.dp))
            // Shows the full recorded length, not the time remaining.
            Text(
                text = formatSeconds((draft.durationMs / 1000).toInt()),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(6.dp))
        }
        Spacer(Modifier.width(6.dp))
        // Like discard, stops and frees the player before the send callback runs.
        FilledIconButton(
            onClick = {
                player?.release()
                onSend()
            },
            modifier = Modifier.size(48.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = colors.accent,
                contentColor = Color.White,
            ),
        ) {
            Canvas(Modifier.size(20.dp)) {
                // A diamond whose points sit at the midpoints of the canvas edges.
                val path = Path().apply {
                    moveTo(size.width / 2f, 0f)
                    lineTo(size.width, size.height / 2f)
                    lineTo(size.width / 2f, size.height)
                    lineTo(0f, size.height / 2f)
                    close()
                }
                drawPath(path, Color.White)
            }
        }
    }
}
