package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.model.Story
import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ChatSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Stories mit Echtzeit-Sync: bei jedem {type:"stories"}-Frame vom Server wird
 * die Liste neu geladen. Lokal lassen sich Stories als "angesehen" markieren
 * (sofort lokal, dann serverseitig gemeldet).
 */
class StoryRepository(
    private val api: ApiClient,
    socket: ChatSocket,
    private val scope: CoroutineScope,
) {
    private val _groups = MutableStateFlow<List<StoryGroup>>(emptyList())
    val groups: StateFlow<List<StoryGroup>> = _groups.asStateFlow()

    init {
        scope.launch {
            socket.frames.collect { f ->
                if (f.type == "stories") refresh()
            }
        }
    }

    fun refresh() {
        // A failed load is swallowed and the previous list stays; with overlapping refreshes the
        // last one to finish wins.
        scope.launch { runCatching { api.stories() }.onSuccess { _groups.value = it } }
    }

    fun markViewed(storyId: String) {
        // lokal sofort als angesehen markieren
        _groups.value = _groups.value.map { g ->
            g.copy(stories = g.stories.map { s: Story -> if (s.id == storyId) s.copy(viewed = true) else s })
        }
        // The local flag is already set, so observers see the change before the server call
        // completes.
        scope.launch { runCatching { api.viewStory(storyId) } }
    }

    fun clear() {
        // Socket collection keeps running, so the next stories frame refills the list.
        _groups.value = emptyList()
    }
}
