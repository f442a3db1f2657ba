/*
 * Composables for a chat screen: a bar that previews a recorded voice draft, a sender color
 * function, and a dialog that shows who has read a message. VoiceDraftBar builds one MediaPlayer
 * per file and polls its position into progress state that drives a waveform slider. It releases
 * that player when the file changes or the bar leaves the screen. MessageInfoDialog loads the
 * message info once per message id and shows a loading, error or list state, with each list drawn
 * by InfoSection.
 */
package de.obsavel.savechat.ui.chat

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.MessageInfo
import de.obsavel.savechat.ui.theme.SaveChatColors
import de.obsavel.savechat.ui.theme.SaveChatTheme
import java.io.File
import kotlinx.coroutines.delay

/** Vorschau einer frisch aufgenommenen Sprachnachricht: anhören oder verwerfen. */
@Composable
private fun VoiceDraftBar(file: File, durationMs: Long, onDiscard: () -> Unit, onSend: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Both states are keyed on the file, so a new recording starts paused at zero progress.
    var isPlaying by remember(file) { mutableStateOf(false) }
    var playbackProgress by remember(file) { mutableFloatStateOf(0f) }
    // null, wenn die Datei nicht abgespielt werden kann.
    val player = remember(file) {
        // runCatching turns a failure in setDataSource or prepare into null. prepare() runs
        // synchronously, so the player is ready when it is returned.
        runCatching {
            MediaPlayer().apply {
                setDataSource(file.absolutePath)
                prepare()
                // When playback ends on its own, this resets the button to play and the slider to
                // the start.
                setOnCompletionListener {
                    isPlaying = false
                    playbackProgress = 0f
                }
            }
        }.getOrNull()
    }
    // Checks progress every 80 ms, but only while the player is actually playing.
    // coerceAtLeast(1f) avoids dividing by a zero duration; at 1500 of 3000 ms the progress is
    // 0.5. The loop restarts when the player changes and is cancelled when the bar leaves
    // composition.
    LaunchedEffect(player) {
        while (true) {
            if (player != null && player.isPlaying) {
                playbackProgress = player.currentPosition / player.duration.toFloat().coerceAtLeast(1f)
            }
            delay(80)
        }
    }

    // Clamps the progress to 0..1 and converts it to milliseconds; at a 4000 ms duration, 0.25
    // seeks to 1000. Progress is set directly here because the polling loop does not update it
    // while paused.
    fun seekTo(progress: Float) {
        if (player == null) return
        val target = (player.duration * progress.coerceIn(0f, 1f)).toInt()
        player.seekTo(target)
        playbackProgress = target / player.duration.toFloat().coerceAtLeast(1f)
    }
    // Frees the player when it is replaced by a new file or when the bar is removed.
    DisposableEffect(player) { onDispose { player?.release() } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surfaceElevated)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Stops playback before the caller drops the draft.
        IconButton(onClick = {
            player?.stop()
            onDiscard()
        }) {
            Icon(Icons.Filled.Delete, contentDescription = "Verwerfen", tint = colors.textSecondary)
        }
        // Does nothing when the file could not be prepared. Otherwise it toggles playback and
        // flips the local flag, which the completion listener resets later.
        IconButton(onClick = {
            if (player == null) return@IconButton
            if (isPlaying) player.pause() else player.start()
            isPlaying = !isPlaying
        }) {
            if (isPlaying) {
                Icon(
                    painter = painterResource(R.drawable.ic_pause),
                    contentDescription = "Pause",
                    tint = colors.accent,
                )
            } else {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "Anhören",
                    tint = colors.accent,
                )
            }
        }
        // The label shows the live position while playing and the recorded length otherwise.
        WaveformSlider(
            progress = playbackProgress,
            duration = formatDurationMs(
                if (isPlaying && player != null) player.currentPosition.toLong() else durationMs
            ),
            onSeek = ::seekTo,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
        )
        // Stops playback first, so audio does not keep playing once the draft is handed to the
        // send callback.
        IconButton(onClick = {
            player?.stop()
            onSend()
        }) {
            Icon(Icons.Filled.Send, contentDescription = "Senden", tint = colors.accent)
        }
    }
}

/**
 * Deterministische Nickname-Farbe, aus der userId gehasht.
 */
private fun senderColor(userId: String): Color {
    val palette = listOf(
        Color(0xFF2E7DFF),
        Color(0xFF7C5CFF),
        Color(0xFF00A896),
        Color(0xFFE5578A),
        Color(0xFFF08A24),
        Color(0xFF2FA85A),
        Color(0xFFB0558F),
        Color(0xFF3A9BD9),
    )
    // The mask clears the sign bit, so the index is never negative. A hash of -5 becomes
    // 2147483643, which gives index 3 of the eight colors. String.hashCode depends only on
    // content, so the same id always gets the same color.
    return palette[(userId.hashCode() and 0x7fffffff) % palette.size]
}

/**
 * Info zur Nachricht: "gelesen: …" und "Wird vermisst: …".
 * Wird beim Öffnen des Dialogs geladen.
 */
@Composable
private fun MessageInfoDialog(message: Message, onDismiss: () -> Unit) {
    val colors = SaveChatTheme.colors
    // Both states are keyed on the message id, so opening the dialog for another message starts
    // again in the loading state.
    var info by remember(message.id) { mutableStateOf<MessageInfo?>(null) }
    var failed by remember(message.id) { mutableStateOf(false) }

    // Runs once per message id. Any exception from the API call shows the error text instead of
    // leaving the dialog loading forever.
    LaunchedEffect(message.id) {
        runCatching { ServiceLocator.api.messageInfo(message.id) }
            .onSuccess { info = it }
            .onFailure { failed = true }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK", color = colors.accent) }
        },
        title = { Text("Nachrichteninfo", color = colors.textPrimary) },
        text = {
            val data = info
            when {
                // Failure is checked first, so an error is shown even though info is still null.
                failed -> Text("Info konnte nicht geladen werden.", color = colors.textSecondary)
                // Null info without a failure means the request is still running.
                data == null -> LoadingBlock()
                else -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The counts in the labels come from the list sizes, so an empty list shows 0
                    // together with the placeholder text.
                    InfoSection(
                        label = "Gelesen von ${data.readByHuman.size}",
                        empty = "Noch niemand",
                        names = data.readByHuman,
                        colors = colors,
                    )
                    // Paddings für die Bot-Zeilen liefert InfoSection selbst.
                    InfoSection(
                        label = "Gelesen von Bot",
                        empty = "-",
                        names = data.readByBot,
                        colors = colors,
                        emphasize = true,
                    )
                    InfoSection(
                        label = "Wird vermisst von ${data.missing.size}",
                        empty = "Keiner",
                        names = data.missing,
                        colors = colors,
                    )
                    // This heading groups the two advantage sections below it.
                    Text(
                        text = "Hilfst du aktiv deinem Bot?",
                        style = MaterialTheme.typography.labelLarge,
                        color = colors.textSecondary,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    InfoSection(
                        label = "Hat einen Vorteil",
                        empty = "Niemand",
                        names = data.botHelperHuman,
                        colors = colors,
                    )
                    InfoSection(
                        label = "Bot hat einen Vorteil",
                        empty = "-",
                        names = data.botHelperBot,
                        colors = colors,
                        emphasize = true,
                    )
                }
            }
        },
        containerColor = colors.surfaceElevated,
    )
}

/**
 * Draws one labelled block: a heading, then either the placeholder or all names joined by commas.
 * emphasize only changes the heading color to the accent.
 */
@Composable
private fun InfoSection(
    label: String,
    empty: String,
    names: List<String>,
    colors: SaveChatColors,
    emphasize: Boolean = false,
) {
    Text(
        text = label,
        style = MaterialTheme.typography.labelLarge,
        color = if (emphasize) colors.accent else colors.textSecondary,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
    // Only an empty list shows the placeholder. Names are shown exactly as the API sends them,
    // without sorting or removing duplicates.
    if (names.isEmpty()) {
        Text(empty, color = colors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    } else {
        Text(
            text = names.joinToString(", "),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.textPrimary,
        )
    }
}
