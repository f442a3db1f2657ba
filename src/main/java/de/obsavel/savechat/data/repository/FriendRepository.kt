/*
 * Holds the friend list and incoming requests as observable state and sends friend actions to the
 * server, re-fetching both lists after each one; presence updates only patch the local list.
 */
package de.obsavel.savechat.data.repository

import de.obsavel.savechat.data.model.FriendRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository-Klasse für Freunde. Hält Freundesliste + Requests im State und
 * bietet die Aktionen auf dem Server an.
 */
class FriendRepository(private val api: ApiClient) {
    private val _friends = MutableStateFlow<List<User>>(emptyList())
    val friends: StateFlow<List<User>> = _friends.asStateFlow()

    private val _requests = MutableStateFlow<List<FriendRequest>>(emptyList())
    val requests: StateFlow<List<FriendRequest>> = _requests.asStateFlow()

    /**
     * Friends load first, so if the requests call throws, the friend list is already updated.
     */
    suspend fun refresh() {
        _friends.value = api.friends()
        _requests.value = api.incomingRequests()
    }

    suspend fun search(query: String): List<User> = if (query.isBlank()) emptyList() else api.searchUsers(query.trim())

    suspend fun addFriend(username: String) {
        api.sendFriendRequest(username.trim().removePrefix("@"))
        refresh()
    }

    suspend fun accept(id: String) { api.acceptRequest(id); refresh() }
    suspend fun decline(id: String) { api.declineRequest(id); refresh() }

    /**
     * A null dnd keeps the friend's current value; an unknown userId changes nothing.
     */
    fun applyPresence(userId: String, online: Boolean, dnd: Boolean?) {
        _friends.value = _friends.value.map { if (it.id == userId) it.copy(online = online, dnd = dnd ?: it.dnd) else it }
    }

    fun clear() { _friends.value = emptyList(); _requests.value = emptyList() }
}
