/*
 * Keeps a list of unseen announcements in sync with the server, reloading it whenever the socket
 * delivers an "announcement" frame or refresh is called, and dropping one locally before reporting
 * it as seen.
 */
package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.model.Announcement
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ChatSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AnnouncementRepository(
    private val api: ApiClient,
    socket: ChatSocket,
    private val scope: CoroutineScope,
) {

    private val _unseen = MutableStateFlow<List<Announcement>>(emptyList())
    val unseen: StateFlow<List<Announcement>> = _unseen.asStateFlow()

    init {
        scope.launch {
            socket.frames.collect { frame ->
                if (frame.type == "announcement") refresh()
            }
        }
    }

    /**
     * A failed request is ignored, so the previous list stays in place.
     */
    fun refresh() {
        scope.launch {
            runCatching { api.unseenAnnouncements() }
                .onSuccess { _unseen.value = it }
        }
    }

    fun markSeen(id: String) {
        // The list shrinks at once. If the server call fails, the next refresh can bring the item
        // back.
        _unseen.value = _unseen.value.filterNot { it.id == id }
        scope.launch { runCatching { api.markAnnouncementSeen(id) } }
    }
}
