package de.obsavel.savechat.ui.chat

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Releases the voice draft's platform player when the effect is disposed; release errors are
 * ignored.
 */
class VoiceDraftPlayerDisposable(
    scope: DisposableEffectScope,
    private val player: MediaPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null player has nothing to release, and any exception from release() is swallowed so
        // disposal never throws.
        runCatching { player?.release() }
    }
}
