/*
 * Plays the system ringtone and a repeating vibration for an incoming call, depending on the
 * device ringer mode. start and stop share the ringtone field and the lazily fetched vibrator, so
 * stop must be called to end both.
 */
package de.obsavel.savechat.data.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Klingelton (Systemklingelton) + Vibration für eingehende Anrufe. */
class Ringer(private val context: Context) {
    private var ringtone: Ringtone? = null
    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private val vibrator by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        else @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    fun start() {
        // Stops first, so a repeated start never leaves an earlier ringtone or vibration running
        // alongside the new one.
        stop()
        val mode = audioManager.ringerMode
        // Normal mode gets sound and vibration, vibrate mode gets vibration only, and silent mode
        // gets neither.
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            runCatching {
                // Falls back to the platform default ringtone when no actual ringtone is set.
                val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    // Looping is only set from API 28 on, so on older versions the tone plays
                    // once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
            }
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            runCatching {
                // Waits 0 ms, vibrates 700 ms, then pauses 900 ms, and repeat index 0 restarts
                // this 1.6 s cycle until cancel.
                val pattern = longArrayOf(0, 700, 900)
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            }
        }
    }

    fun stop() {
        // Each call is wrapped separately, so a failing ringtone stop still clears the field and
        // cancels the vibration.
        runCatching { ringtone?.stop() }; ringtone = null
        runCatching { vibrator?.cancel() }
    }
}
