/*
 * Keeps one AudioPlayback for the life of the composition, polls its player every 200 ms while
 * something is playing to update progress as a fraction of duration, and stops playback when the
 * composable leaves.
 */
package de.obsavel.savechat.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/** Hält den Player am Leben und räumt ihn beim Verlassen auf. */
@Composable
internal fun rememberAudioPlayback(): AudioPlayback {
    val playback = remember { AudioPlayback() }
    // Fortschritt nachführen, solange eine Nachricht läuft.
    LaunchedEffect(playback.playingId) {
        while (playback.playingId != null) {
            val current = playback.player
            if (current != null) {
                runCatching {
                    val duration = current.duration
                    // Skipped unless duration is positive; for example, position 3000 of duration
                    // 12000 gives 0.25.
                    if (duration > 0) playback.progress = current.currentPosition.toFloat() / duration
                }
            }
            delay(200)
        }
    }
    DisposableEffect(Unit) {
        onDispose { playback.stop() }
    }
    return playback
}
