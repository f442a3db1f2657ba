/*
 * Keeps a foreground service alive with a silent, ongoing notification while a one-to-one or group
 * call is in progress. On creation it registers the notification channel and promotes itself to
 * the foreground with the richest service type its granted permissions allow. It then watches the
 * call and group-call state flows from ServiceLocator, rewriting one notification under a fixed
 * id, with group calls taking precedence. An idle one-to-one call with no group call stops the
 * service.
 */
package de.obsavel.savechat.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import de.obsavel.savechat.MainActivity
import de.obsavel.savechat.R
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.call.GroupCallState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground-Service für laufende Anrufe (1:1 und Gruppe). Die Benachrichtigung folgt dem
 * aktiven Anruf: solange ein 1:1- oder Gruppenanruf läuft, bleibt der Service bestehen.
 */
class CallService : Service() {

    /**
     * Main.immediate runs the collectors, stopSelf and notification updates on the main thread;
     * SupervisorJob keeps a failing collector from cancelling its sibling.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * After the process is killed the system does not recreate the service; a new call must start
     * it again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onCreate() {
        super.onCreate()
        createChannel()
        val micGranted = hasPermission(Manifest.permission.RECORD_AUDIO)
        val initial = ServiceLocator.calls.state.value
        // An incoming video call gives withCamera = true, while Idle or any other state gives
        // false.
        val withCamera = when (initial) {
            is CallState.Incoming -> initial.video
            is CallState.Outgoing -> initial.video
            is CallState.Active -> initial.video
            else -> false
        }
        // Promotion is attempted before the microphone check, which satisfies the
        // startForegroundService contract. Without the microphone permission the service still
        // stops, even if the data-sync fallback succeeded.
        if (!startWithTypes(hasMic = micGranted, video = withCamera) || !micGranted) {
            stopSelf()
            return
        }

        // Gruppenanruf hat Vorrang: solange einer läuft, bleibt der Dienst bestehen.
        scope.launch {
            // A StateFlow delivers its current value first, so a group call already running
            // updates the notification at once. When it ends, the service stops only if the
            // one-to-one state is also Idle.
            ServiceLocator.groupCalls.state.collect { g ->
                if (g is GroupCallState.InCall) {
                    updateNotification("Gruppenanruf läuft")
                } else if (ServiceLocator.calls.state.value is CallState.Idle) {
                    stopSelf()
                }
            }
        }

        scope.launch {
            // Emissions during a group call are dropped. After the group call ends, this branch
            // reacts only to the next one-to-one emission.
            ServiceLocator.calls.state.collect { state ->
                // Während ein Gruppenanruf aktiv ist, diesen Zweig überspringen (Vorrang).
                if (ServiceLocator.groupCalls.state.value is GroupCallState.InCall) return@collect
                if (state is CallState.Active) {
                    // Videoanruf ohne registrierten Kamera-Typ: Dienst mit Kamera neu typisieren.
                    if (state.video && !cameraRegistered) {
                        // The return value is ignored. If the camera type cannot be registered,
                        // the loop falls back to microphone-only, and cameraRegistered stays
                        // false.
                        startWithTypes(hasMic = true, video = true)
                    }
                }
                if (state is CallState.Active) {
                    updateNotification("Anruf mit ${state.peer?.displayName ?: "Unbekannt"}")
                } else if (state is CallState.Outgoing) {
                    updateNotification("Rufe ${state.peer?.displayName ?: "…"} an")
                } else if (state is CallState.Incoming) {
                    updateNotification("Eingehender Anruf")
                } else if (state is CallState.Idle) {
                    stopSelf()
                }
            }
        }
    }

    /**
     * Set only on the API 34+ path, from the type that actually started.
     */
    private var cameraRegistered = false

    /** Startet den Dienst mit passenden ServiceTypen (nur vorhandene Berechtigungen). */
    private fun startWithTypes(hasMic: Boolean, video: Boolean): Boolean {
        // Below API 34 a single attempt with type 0 is made, and cameraRegistered is left
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return runCatching {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification("Anruf läuft"), 0)
            }.isSuccess
        }
        // Kandidaten von reichster zu schmalster Typkombination (Kamera+Mikrofon, Mikrofon,
        // Datensync); der erste, der sich starten lässt, wird verwendet.
        val candidates = buildList {
            // With microphone, video and camera permission, the candidates are [0xC0, 0x80, 0x1].
            // With microphone only, they are [0x80, 0x1]. Without microphone, the only candidate
            // is [0x1].
            if (hasMic && video && hasPermission(Manifest.permission.CAMERA)) {
                add(0x40 or 0x80)
            }
            if (hasMic) {
                add(0x80)
            }
            add(0x1)
        }
        for (type in candidates) {
            // runCatching swallows the exception thrown when a type's requirements are not met, so
            // the loop tries the next narrower candidate.
            val started = runCatching {
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, notification("Anruf läuft"), type,
                )
            }.isSuccess
            if (started) {
                // Type 0xC0 gives true; 0x80 or 0x1 gives false.
                cameraRegistered = type and 0x40 != 0
                return true
            }
        }
        return false
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Cancelling the scope stops both collectors, so no stopSelf or notify runs after destruction.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // --- Notification ---

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL,
            "Anrufe",
            NotificationManager.IMPORTANCE_LOW  // kein Heads-up / kein Ton
        ).apply { description = "Läuft, solange ein Gespräch aktiv ist" }
        // This runs on every onCreate; creating an existing channel id only updates its name and
        // description.
        nm.createNotificationChannel(channel)
    }

    /**
     * FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent. SINGLE_TOP with CLEAR_TOP
     * brings an existing MainActivity forward instead of stacking a new one.
     */
    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("SentChat")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_call)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()

    private fun updateNotification(text: String) {
        runCatching {
            // Notifying under NOTIFICATION_ID replaces the foreground notification in place, and
            // runCatching discards any failure.
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
        }
    }

    companion object {
        const val CHANNEL = "savechat_calls"
        private const val NOTIFICATION_ID = 2

        /** Startet den Dienst als Foreground-Service. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java))
        }

        fun stop(context: Context) {
            // This stops the service regardless of call state.
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
