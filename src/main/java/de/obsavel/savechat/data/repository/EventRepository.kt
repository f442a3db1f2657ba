/*
 * Keeps an observable list of chat events in step with the server. Whole-list loads come from
 * refresh, single events from reload or socket frames, and create, update, rsvp and cancel write
 * back the event the server returns. Every change goes through _events, and callers observe the
 * read-only events.
 */
package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.EventRequest
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ApiException
import de.obsavel.savechat.data.remote.ChatSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EventRepository(
    private val api: ApiClient,
    socket: ChatSocket,
    private val scope: CoroutineScope,
) {
    private val _events = MutableStateFlow<List<ChatEvent>>(emptyList())
    val events: StateFlow<List<ChatEvent>> = _events.asStateFlow()

    init {
        // Reload an event whenever the socket reports a change to it
        scope.launch {
            socket.frames.collect { f ->
                when {
                    // For frames of type event, messageId is used as the event id to reload.
                    f.type == "event" -> f.messageId?.let { reload(it) }
                    f.type == "message" && f.message?.kind == "event" ->
                        f.message.eventId?.let { reload(it) }
                }
            }
        }
    }

    /**
     * runCatching drops failures and keeps the old list, and the list is stored in server order,
     * not re-sorted.
     */
    fun refresh() { scope.launch { runCatching { api.events() }.onSuccess { _events.value = it } } }
    fun reload(id: String) { scope.launch { runCatching { api.event(id) }.onSuccess { upsert(it) } } }
    fun byId(id: String): ChatEvent? = _events.value.firstOrNull { it.id == id }

    /**
     * These calls suspend and let errors reach the caller, and the list changes only when the call
     * succeeds.
     */
    @Throws(ApiException::class)
    suspend fun create(conversationId: String, req: EventRequest): ChatEvent =
        api.createEvent(conversationId, req).also { upsert(it) }
    @Throws(ApiException::class)
    suspend fun update(id: String, req: EventRequest): ChatEvent =
        api.updateEvent(id, req).also { upsert(it) }
    @Throws(ApiException::class)
    suspend fun rsvp(id: String, status: String): ChatEvent =
        api.rsvpEvent(id, status).also { upsert(it) }
    @Throws(ApiException::class)
    suspend fun cancel(id: String): ChatEvent =
        api.cancelEvent(id).also { upsert(it) }

    private fun upsert(e: ChatEvent) {
        val l = _events.value
        // With [A, B] and an event with id B, B is replaced in place; a new id C is appended; the
        // result is then sorted by startsAt.
        _events.value = (if (l.any { it.id == e.id }) l.map { if (it.id == e.id) e else it } else l + e)
            .sortedBy { it.startsAt }
    }

    fun clear() { _events.value = emptyList() }
}
