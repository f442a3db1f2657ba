/*
 * Holds the friends screen's state: the repository's friends and requests flows, plus search text,
 * search results, a success message and an error as state flows. Each action starts a coroutine in
 * viewModelScope and catches failures with runCatching, so a failure turns into a German text in
 * message or error instead of an exception. The UI should call consumeMessages once it has shown
 * those texts. Search runs as a single delayed job that each new keystroke replaces.
 */
package de.obsavel.savechat.ui.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.FriendRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FriendsViewModel : ViewModel() {
    private val repo = ServiceLocator.friends
    private val chats = ServiceLocator.chats

    val friends: StateFlow<List<User>> = repo.friends
    val requests: StateFlow<List<FriendRequest>> = repo.requests

    private val _search = MutableStateFlow("")
    val search = _search.asStateFlow()
    private val _results = MutableStateFlow<List<User>>(emptyList())
    val results = _results.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /**
     * The pending search; onSearchChange cancels it before starting the next, so at most one
     * search is waiting at a time.
     */
    private var searchJob: Job? = null

    init {
        refresh()
        // Reload friends and conversations whenever the socket reports a friend event.
        viewModelScope.launch {
            chats.socket.frames.collect { frame ->
                if (frame.type == "friend_request" || frame.type == "friend_accepted") {
                    refresh()
                    // refresh launches its own coroutine, and runCatching catches failures from
                    // refreshConversations, so neither one ends this frame collector.
                    runCatching { chats.refreshConversations() }
                }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // On failure only the error is set; friends and requests keep what the repository last
            // held.
            runCatching { repo.refresh() }.onFailure {
                _error.value = "Freunde konnten nicht geladen werden."
            }
        }
    }

    fun onSearchChange(value: String) {
        _search.value = value
        searchJob?.cancel()
        // The length is checked on the trimmed text, but the untrimmed value is sent to search.
        // For example, " a " trims to length 1 and clears the results, while "ab" queues a search.
        if (value.trim().length < 2) {
            _results.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            // Debounce typing before querying.
            delay(300)
            runCatching { repo.search(value) }
                .onSuccess { _results.value = it }
                .onFailure { _results.value = emptyList() }
        }
    }

    fun addFriend(username: String) {
        viewModelScope.launch {
            runCatching { repo.addFriend(username) }
                .onSuccess {
                    _message.value = "Anfrage an @$username gesendet."
                    _search.value = ""
                    _results.value = emptyList()
                }
                .onFailure { _error.value = (it as? ApiException)?.serverMessage ?: "Anfrage konnte nicht gesendet werden." }
        }
    }

    /**
     * Returns the launched Job, as decline does, so callers can join or cancel it.
     */
    fun accept(id: String) = viewModelScope.launch {
        runCatching { repo.accept(id) }.onFailure { _error.value = "Annehmen fehlgeschlagen." }
    }

    fun decline(id: String) = viewModelScope.launch {
        runCatching { repo.decline(id) }.onFailure { _error.value = "Ablehnen fehlgeschlagen." }
    }

    fun openChatWith(user: User, onReady: (String) -> Unit) {
        viewModelScope.launch {
            runCatching { chats.openWith(user.id) }
                .onSuccess { onReady(it.id) }
                .onFailure { _error.value = "Chat konnte nicht geöffnet werden." }
        }
    }

    /** Whether the friend [userId] is online, as the friends list last reported. */
    fun isOnline(userId: String): Boolean = friends.value.any { it.id == userId && it.online }

    /**
     * Clears both texts so the same message or error is not shown again.
     */
    fun consumeMessages() {
        _message.value = null
        _error.value = null
    }
}
