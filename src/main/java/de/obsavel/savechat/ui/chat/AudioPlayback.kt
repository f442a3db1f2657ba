/*
 * Holds Compose-observable playback state for a single voice note at a time. toggle either pauses
 * or resumes the current note, or it stops everything and launches a coroutine that fetches the
 * media into a cache file on the IO dispatcher and then builds a MediaPlayer that starts once
 * prepared. stop cancels that load, releases the player and resets the state; completion and every
 * failure route through it, and fail then records failedId. The speed picked by cycleSpeed is
 * reapplied whenever playback starts or resumes.
 */
package de.obsavel.savechat.ui.chat

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.obsavel.savechat.core.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Zustand für genau eine abspielende Sprachnotiz gleichzeitig.
 * Die Datei wird vor dem Abspielen lokal gecacht (kein Stream).
 */
class AudioPlayback {
    /**
     * Set before the download begins, so it also marks a note that is still loading; the load
     * coroutine compares against it to notice a stop or a switch to another note.
     */
    var playingId: String? by mutableStateOf(null)
        private set
    var progress: Float by mutableFloatStateOf(0f)
        internal set
    var loading: Boolean by mutableStateOf(false)
        private set
    /**
     * Survives stop because fail writes it afterwards; only toggling a different note clears it.
     */
    var failedId: String? by mutableStateOf(null)
        private set
    var paused: Boolean by mutableStateOf(false)
        private set
    var speed: Float by mutableFloatStateOf(1f)
        private set
    /** Ladevorgang im App-Scope; wird von stop() abgebrochen. */
    private var loadJob: Job? = null

    internal var player: MediaPlayer? = null

    /** Wiedergabetempo umschalten: 1× → 1,5× → 2× → 1×. */
    fun cycleSpeed() {
        speed = when (speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        player?.let { p ->
            runCatching {
                // A paused player keeps the new speed pending; toggle applies it again on resume.
                if (p.isPlaying) {
                    p.playbackParams = p.playbackParams.setSpeed(speed)
                }
            }
        }
    }

    fun toggle(messageId: String, mediaId: String) {
        // Gleiche Note antippen: nur pausieren / fortsetzen — NICHT neu
        // starten/herunterladen.
        if (playingId == messageId) {
            val mp = player
            if (mp == null) {
                // Kein Player und kein Ladevorgang: Zustand zurücksetzen.
                if (!loading) stop()
            } else runCatching {
                if (mp.isPlaying) {
                    mp.pause()
                    paused = true
                } else {
                    mp.start()
                    paused = false
                    if (speed != 1f) {
                        runCatching { mp.playbackParams = mp.playbackParams.setSpeed(speed) }
                    }
                }
            }
            return
        }
        // Andere Note (oder aus): ggf. alte stoppen, neue neu laden.
        stop()
        playingId = messageId
        failedId = null
        progress = 0f
        loading = true
        // Runs on Main so state writes and MediaPlayer setup stay on the main thread; stop cancels
        // this job.
        loadJob = ServiceLocator.appScope.launch(kotlinx.coroutines.Dispatchers.Main) {
            val file = runCatching {
                withContext(Dispatchers.IO) { cachedFile(mediaId) }
            }.getOrNull()
            // If stop cancelled the job during the download, this throws and leaves the state that
            // stop reset untouched.
            ensureActive()
            loading = false
            // Gestoppt/abgebrochen während des Ladens? Dann nicht mehr starten.
            if (playingId != messageId) return@launch
            if (file == null) {
                fail(messageId)
                return@launch
            }
            runCatching {
                val mp = MediaPlayer()
                mp.setDataSource(file.absolutePath)
                // Completion resets everything, so the next tap starts again from the cached file
                // without downloading.
                mp.setOnCompletionListener { this@AudioPlayback.stop() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                mp.setOnErrorListener { _, _, _ ->
                    fail(messageId)
                    true
                }
                mp.setOnPreparedListener {
                    mp.start()
                    if (speed != 1f) {
                        runCatching { mp.playbackParams = mp.playbackParams.setSpeed(speed) }
                    }
                }
                mp.prepareAsync()
                // Stored right after prepareAsync so stop can release it even before preparation
                // finishes.
                player = mp
            }.onFailure { fail(messageId) }
        }
    }

    /** Zur Position springen, fraction 0..1. */
    fun seekTo(messageId: String, fraction: Float) {
        if (playingId != messageId) return
        player?.let { p ->
            runCatching {
                // duration is not positive until it is known, and then the seek is skipped.
                if (p.duration > 0) {
                    // Example: a duration of 60000 ms and a fraction of 0.25 seek to 15000 ms; 1.4
                    // is clamped to 1 and seeks to 60000.
                    p.seekTo((p.duration * fraction.coerceIn(0f, 1f)).toInt())
                    progress = fraction.coerceIn(0f, 1f)
                }
            }
        }
    }

    private fun fail(messageId: String) {
        stop()
        failedId = messageId
    }

    fun stop() {
        loadJob?.cancel()
        loadJob = null
        runCatching { player?.release() }
        player = null
        playingId = null
        progress = 0f
        loading = false
        paused = false
    }

    private suspend fun cachedFile(mediaId: String): File {
        val dir = File(ServiceLocator.appContext.cacheDir, "voice").apply { mkdirs() }
        val file = File(dir, "$mediaId.m4a")
        // A non-empty cached file is reused, so replaying needs no network.
        if (file.exists() && file.length() > 0) return file
        // The download goes to a .part file first, so an interrupted download never looks like a
        // cached note.
        val tmp = File(dir, "$mediaId.part")
        FileOutputStream(tmp).use { out -> ServiceLocator.api.downloadMedia(mediaId, out) }
        // An empty download throws here, and the caller turns that into fail.
        check(tmp.length() > 0) { "Leere Datei" }
        tmp.renameTo(file)
        return file
    }
}
