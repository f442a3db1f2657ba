/*
 * Exposes conversation, friend, connection and typing state from repositories taken from
 * ServiceLocator, and adds loading, error and search-query flows for the chats screen.
 * Construction starts a refresh. Actions run in viewModelScope and report failures only by putting
 * a German message in the error flow.
 */
package de.obsavel.savechat.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.repository.ChatRepository
import de.obsavel.savechat.data.repository.FriendRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Liste der Chats mit Suche, Archiv und Freunden. */
class ChatsViewModel : ViewModel() {

    private val chats: ChatRepository = ServiceLocator.chats
    private val friendsRepo: FriendRepository = ServiceLocator.friends

    val conversations: StateFlow<List<Conversation>> = chats.conversations
    val friends: StateFlow<List<User>> = friendsRepo.friends
    val connected: StateFlow<Boolean> = chats.socket.connected
    val typing: StateFlow<Set<String>> = chats.typing

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    init {
        refresh()
    }

    fun setQuery(value: String) {
        _query.value = value
    }

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            // Conversations load before friends, so if the first call throws, friends are not
            // reloaded; the error is cleared only when both calls succeed.
            runCatching {
                chats.refreshConversations()
                friendsRepo.refresh()
            }.onFailure { _error.value = "Verbindung zum Server fehlgeschlagen." }
                .onSuccess { _error.value = null }
            // This line runs after success or failure because runCatching catches the exception,
            // so loading is reset either way.
            _loading.value = false
        }
    }

    fun openChatWith(peer: User, onReady: (String) -> Unit) {
        viewModelScope.launch {
            // onReady gets the id of the conversation returned by openWith; on failure it is not
            // called.
            runCatching { chats.openWith(peer.id) }
                .onSuccess { onReady(it.id) }
                .onFailure { _error.value = "Chat konnte nicht geöffnet werden." }
        }
    }

    /** Gefilterte Konversationen (Suche + Archiv). */
    fun visibleConversations(archived: Boolean = false): List<Conversation> {
        // For example, the query "  Anna " becomes "anna" and matches the display name, username
        // or last message text without regard to case; a blank query returns all conversations in
        // the requested archive state.
        val q = _query.value.trim().lowercase()
        val list = conversations.value.filter { it.archived == archived }
        if (q.isEmpty()) return list
        return list.filter {
            it.peer.displayName.lowercase().contains(q) ||
                it.peer.username.lowercase().contains(q) ||
                (it.lastMessage?.text?.lowercase()?.contains(q) == true)
        }
    }

    fun archivedCount(): Int = conversations.value.count { it.archived }

    /**
     * Each toggle sends the negation of the flag on the conversation passed in; this class does
     * not change the list itself.
     */
    fun togglePinned(conv: Conversation) = setFlag(conv, "pinned", !conv.pinned)
    fun toggleMuted(conv: Conversation) = setFlag(conv, "muted", !conv.muted)
    fun toggleArchived(conv: Conversation) = setFlag(conv, "archived", !conv.archived)

    private fun setFlag(conv: Conversation, field: String, value: Boolean) {
        viewModelScope.launch {
            runCatching { chats.setFlag(conv.id, field, value) }
                .onFailure { _error.value = "Einstellung konnte nicht gespeichert werden." }
        }
    }
}
