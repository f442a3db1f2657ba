package de.obsavel.savechat.data.push

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import de.obsavel.savechat.core.ServiceLocator
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Verwaltet den FCM-Token des Geräts auf dem Server, damit Pushes ankommen.
 *
 * Registrierung: [register] holt das Token und meldet es. Geht etwas daneben, bleibt es
 * leise im Log.
 *
 * Abmeldung: [unregister] verwirft das Token auf dem Server UND auf dem Gerät.
 */
object PushTokens {

    private const val TAG = "PushTokens"

    /** Holt das FCM-Token und meldet es dem Server. */
    fun register() {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> send(token) }
            .addOnFailureListener { error -> Log.w(TAG, "Kein Push-Token: ${error.message}") }
    }

    /** Übermittelt ein Token an den Server. */
    fun send(token: String) {
        // Runs in appScope so the upload outlives the caller. A failure is only logged and never
        // retried.
        ServiceLocator.appScope.launch {
            runCatching { ServiceLocator.api.registerPushToken(token) }
                .onFailure { Log.w(TAG, "Token nicht übermittelt: ${it.message}") }
        }
    }

    /** Abmelden: entfernt das Token auf Server und Gerät, je mit 5 s Zeitlimit. */
    suspend fun unregister() {
        // Runs before deleteToken because the server can only be told which token to drop while
        // the device still holds it. Each step has its own 5 s limit, so a hang here still lets
        // the local delete run.
        withTimeoutOrNull(5_000) {
            runCatching {
                val token = FirebaseMessaging.getInstance().token.await()
                ServiceLocator.api.removePushToken(token)
            }.onFailure { Log.w(TAG, "Token nicht abgemeldet: ${it.message}") }
        }
        withTimeoutOrNull(5_000) {
            // Token auf dem Gerät verwerfen
            runCatching { FirebaseMessaging.getInstance().deleteToken().await() }
                .onFailure { Log.w(TAG, "Token nicht verworfen: ${it.message}") }
        }
    }

    /**
     * A timeout cancels only this wait; the Task itself keeps running.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
        addOnSuccessListener { cont.resume(it) }
        addOnFailureListener { cont.resumeWithException(it) }
        addOnCanceledListener { cont.cancel() }
    }
}
