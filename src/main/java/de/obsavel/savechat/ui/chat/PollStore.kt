package de.obsavel.savechat.ui.chat

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Poll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Map-basierter Poll-Cache, der auch Socket-`poll`-Frames nachlaedt. Als
 * `StateFlow` exponiert.
 */
object PollStore {

    private val _polls = MutableStateFlow<Map<String, Poll>>(emptyMap())

    /** Beobachtbare Sicht auf den Cache. */
    val polls: StateFlow<Map<String, Poll>> = _polls.asStateFlow()

    /** Startet das Beobachten der Socket-Frames und laedt betroffene Abstimmungen nach. */
    fun start() {
        ServiceLocator.appScope.launch {
            // A poll frame carries the id in messageId; a poll-kind message carries it in pollId.
            ServiceLocator.chats.socket.frames.collect { frame ->
                if (frame.type == "poll") {
                    frame.messageId?.let { load(it) }
                } else if (frame.type == "message" && frame.message?.kind == "poll") {
                    frame.message.pollId?.let { load(it) }
                }
            }
        }
    }

    /** Holt eine Abstimmung vom Server und legt sie bei Erfolg in den Cache. */
    fun load(id: String) {
        ServiceLocator.appScope.launch {
            // Failures are dropped, leaving any cached entry unchanged.
            runCatching { ServiceLocator.api.poll(id) }
                .onSuccess { put(it) }
        }
    }

    /** Schreibt eine frische Kopie der Abstimmung in den Cache. */
    fun put(p: Poll) {
        // Assigns a new map so the StateFlow emits a changed value; an existing entry with the
        // same id is replaced.
        _polls.value = _polls.value + (p.id to p)
    }
}
