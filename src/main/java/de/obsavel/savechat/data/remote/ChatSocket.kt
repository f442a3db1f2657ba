package de.obsavel.savechat.data.remote

import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.model.SocketFrame
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * WebSocket-Verbindung zum Backend: eingehende Frames gehen an [frames],
 * beendete Unterhaltungen an [endedSession], der Verbindungszustand an [connected].
 */
class ChatSocket(
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val prefs: AppPreferences,
) {

    private var job: Job? = null
    @Volatile private var session: DefaultWebSocketSession? = null

    /** Unterhaltungen, die der offene Chat beenden soll — CONFLATED, es bleibt nur das letzte Signal. */
    private val endedSessions = Channel<String>(Channel.CONFLATED)
    val endedSession: Flow<String> = endedSessions.receiveAsFlow()

    private val _frames = MutableSharedFlow<SocketFrame>(extraBufferCapacity = 64)
    val frames: SharedFlow<SocketFrame> = _frames.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    @Synchronized
    fun connect() {
        // A running loop is kept, so repeated calls open no second connection.
        if (job?.isActive == true) return
        // LAZY, dann dem Feld zuweisen, dann starten: endet die Verbindung schnell,
        // sieht [finally] hier schon den neuen Job, nicht null.
        job = scope.launch(start = CoroutineStart.LAZY) { connectionJob() }.also { it.start() }
    }

    /**
     * Sendet einen Frame an den Server. Liefert false, wenn die Verbindung
     * gerade nicht steht oder das Senden scheitert.
     */
    suspend fun send(frame: SocketFrame): Boolean {
        // Read once, so a concurrent disconnect() cannot null it between the check and the send.
        val s = session ?: return false
        return runCatching { s.send(Frame.Text(api.json.encodeToString(SocketFrame.serializer(), frame))) }.isSuccess
    }

    @Synchronized
    fun disconnect() {
        val s = session
        job?.cancel()
        job = null
        session = null
        _connected.value = false
        // Closing suspends, so it runs in its own coroutine, and close errors are ignored.
        if (s != null) scope.launch { runCatching { s.close() } }
    }

    private suspend fun connectionJob() {
        try {
            while (scope.isActive) {
                try {
                    api.openSocket { s ->
                        session = s
                        _connected.value = true
                        for (frame in s.incoming) {
                            // Non-text and unparseable frames are skipped without closing the
                            // connection.
                            val text = (frame as? Frame.Text)?.readText() ?: continue
                            val parsed = runCatching {
                                api.json.decodeFromString(SocketFrame.serializer(), text)
                            }.getOrNull() ?: continue
                            // chat:ended geht an [endedSession], alle anderen Frames an [frames].
                            if (parsed.type == "chat:ended") {
                                // Frames without a sessionId are ignored.
                                parsed.sessionId?.let { endedSessions.trySend(it) }
                            } else {
                                // tryEmit never suspends the reader loop. Once 64 frames wait for
                                // a slow collector, newer ones are dropped.
                                _frames.tryEmit(parsed)
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrowing lets disconnect() end the loop. Otherwise the cancellation would
                    // be treated like a network error and reconnected.
                    throw e     // bewusster Abbruch (disconnect) — nicht verschlucken
                } catch (t: Throwable) {
                    // Netz, Abbruch oder Ablehnung — stille Wiederanmeldung.
                } finally {
                    session = null
                    _connected.value = false
                }
                // There is a fixed 3-second pause before every reconnect, even after a normal
                // close from the server. Cancellation here ends the loop.
                delay(3_000)
            }
        } finally {
            // Zustand aufraeumen, wenn die Verbindung endgueltig endet.
            session = null
            _connected.value = false
            // Clear the field only if it still holds this coroutine's job. A connect() after this
            // loop ended may already have stored a newer one.
            if (job === coroutineContext[Job]) job = null
        }
    }

    private companion object { const val TAG = "ChatSocket" }
}
