package de.obsavel.savechat.core

import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.call.GroupCallState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Verbindungs-Disziplin für das Hintergrund-Verhalten:
 *
 * - Vordergrund:  Socket sofort verbinden, ausstehende Trennung abbrechen.
 * - Hintergrund:  Socket nach einer kurzen Schonfrist-Phase aktiv trennen.
 * - Anruf-Push: Socket starten, damit der Anruf in Echtzeit ankommt. Danach
 *   wird nach der Wachphase getrennt.
 */
object ConnectionKeeper {

    /** Schonfrist nach dem Backgrounden, bevor die Verbindung geschlossen wird. */
    private const val BACKGROUND_GRACE_MS = 15_000L

    /** Wachphase nach einem Anruf-Push. */
    private const val CALL_WAKE_MS = 45_000L

    private var pendingStop: Job? = null

    fun onForeground() {
        // Cancelling first stops a pending disconnect from closing the socket that is being
        // reconnected.
        pendingStop?.cancel()
        connectIfLoggedIn()
    }

    fun onBackground() {
        scheduleStop(BACKGROUND_GRACE_MS)
    }

    fun onIncomingCallPush() {
        connectIfLoggedIn()
        scheduleStop(CALL_WAKE_MS)
    }

    private fun connectIfLoggedIn() {
        ServiceLocator.appScope.launch {
            val token = ServiceLocator.prefs.currentToken()
            if (!token.isNullOrBlank()) ServiceLocator.chats.start()
        }
    }

    /**
     * Nach [afterMs] und sobald kein Anruf mehr läuft die Verbindung trennen —
     * außer die App ist inzwischen wieder im Vordergrund.
     */
    private fun scheduleStop(afterMs: Long) {
        // Only one stop is ever pending. A call push during the 15 s grace replaces it with 45 s,
        // and a later onBackground shortens it again.
        pendingStop?.cancel()
        pendingStop = ServiceLocator.appScope.launch {
            delay(afterMs)
            // Suspends until both call states are Idle, so the disconnect waits for as long as a
            // call lasts.
            ServiceLocator.calls.state.first { it == CallState.Idle }
            ServiceLocator.groupCalls.state.first { it == GroupCallState.Idle }
            if (!ServiceLocator.appInForeground) {
                ServiceLocator.chats.socket.disconnect()
            }
        }
    }
}
