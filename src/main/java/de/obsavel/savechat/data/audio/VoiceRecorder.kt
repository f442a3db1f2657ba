package de.obsavel.savechat.data.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File

/**
 * Nimmt eine Sprachnachricht über das Mikrofon auf (AAC in MP4) in eine Datei im Cache-Ordner.
 * Eine Instanz nimmt genau einmal auf: [start], dann [stop] oder [cancel].
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private var pausedAt = 0L
    private var pausedTotal = 0L

    /** Whether the recording is paused right now. */
    var isPaused = false
        private set

    /** Starts recording; false when the microphone cannot be opened. */
    fun start(): Boolean = runCatching {
        val dir = File(context.cacheDir, "voice_out").apply { mkdirs() }
        val out = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        MediaRecorder(context).also { recorder = it }.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(64_000)
            setAudioSamplingRate(44_100)
            setOutputFile(out.absolutePath)
            prepare()
            start()
        }
        file = out
        startedAt = SystemClock.elapsedRealtime()
        true
    }.getOrElse {
        release()
        false
    }

    fun pause() {
        if (isPaused) return
        runCatching { recorder?.pause() }
        pausedAt = SystemClock.elapsedRealtime()
        isPaused = true
    }

    fun resume() {
        if (!isPaused) return
        runCatching { recorder?.resume() }
        pausedTotal += SystemClock.elapsedRealtime() - pausedAt
        isPaused = false
    }

    /** Recorded time without the pauses. */
    fun elapsedMs(): Long {
        val now = if (isPaused) pausedAt else SystemClock.elapsedRealtime()
        return (now - startedAt - pausedTotal).coerceAtLeast(0L)
    }

    /** Current input level, 0..1 (the peak amplitude since the last call). */
    fun level(): Float = runCatching { (recorder?.maxAmplitude ?: 0) / 32767f }.getOrDefault(0f).coerceIn(0f, 1f)

    /** Ends the recording: the file and its length in ms, or null when nothing usable was recorded. */
    fun stop(): Pair<File, Long>? {
        val out = file ?: return null
        val duration = elapsedMs()
        val ok = runCatching { recorder?.stop() }.isSuccess
        release()
        if (!ok) { out.delete(); return null }
        return out to duration
    }

    /** Ends the recording and deletes its file. */
    fun cancel() {
        runCatching { recorder?.stop() }
        release()
        file?.delete()
    }

    private fun release() {
        runCatching { recorder?.release() }
        recorder = null
    }
}
