package de.obsavel.savechat.ui.contact

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.model.ContactProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Loads contact info and backs every action on the screen. */
class ContactViewModel(private val userId: String) : ViewModel() {

    private val _profile = MutableStateFlow<ContactProfile?>(null)
    val profile: StateFlow<ContactProfile?> = _profile.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        load()
        refreshBlocked()
    }

    private val _blocked = MutableStateFlow(false)
    val blocked: StateFlow<Boolean> = _blocked.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // On failure the previously loaded profile stays visible; only the error is set.
            runCatching { ServiceLocator.api.contactProfile(userId) }
                .onSuccess {
                    _profile.value = it
                    _error.value = null
                }
                .onFailure { _error.value = "Infos konnten nicht geladen werden." }
        }
    }

    /**
     * Open the conversation with this contact.
     */
    fun openChat(onReady: (conversationId: String) -> Unit) {
        // Already known to belong to a chat – no need to hit the backend.
        _profile.value?.conversationId?.let {
            onReady(it)
            return
        }
        viewModelScope.launch {
            runCatching { ServiceLocator.chats.openWith(userId) }
                .onSuccess { onReady(it.id) }
                .onFailure { _error.value = "Chat konnte nicht geöffnet werden." }
        }
    }

    fun clearNotice() { _notice.value = null }

    fun refreshBlocked() {
        viewModelScope.launch {
            // A failed lookup is ignored, so the blocked flag keeps its last value.
            runCatching { ServiceLocator.api.blockedUsers() }
                .onSuccess { list -> _blocked.value = list.any { it.id == userId } }
        }
    }

    fun toggleBlocked() {
        // The target is taken from the state at tap time, so a second tap before the first request
        // finishes sends the same action again rather than reversing it.
        val target = !_blocked.value
        viewModelScope.launch {
            _busy.value = true
            runCatching {
                if (target) ServiceLocator.api.blockUser(userId) else ServiceLocator.api.unblockUser(userId)
            }
                .onSuccess {
                    _blocked.value = target
                    _notice.value = if (target) "Kontakt blockiert." else "Blockierung aufgehoben."
                }
                .onFailure { _error.value = "Das hat nicht geklappt." }
            // Runs after success and failure alike, because runCatching keeps any exception from
            // skipping this line.
            _busy.value = false
        }
    }

    fun report(reason: String, note: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            runCatching { ServiceLocator.api.reportUser(userId, reason, note) }
                .onSuccess {
                    _notice.value = "Danke – die Meldung ist eingegangen."
                    // Called only after the report was accepted, so the caller's form stays open
                    // on failure.
                    onDone()
                }
                .onFailure { _error.value = "Meldung konnte nicht gesendet werden." }
            _busy.value = false
        }
    }

    /** Start a call with this contact as the callee. */
    fun call(video: Boolean) {
        // Does nothing until a profile with a user has loaded.
        val user = _profile.value?.user ?: return
        ServiceLocator.calls.startCall(user, video)
    }

    companion object {
        /**
         * The view model needs a userId at construction, so the default factory cannot create it.
         */
        fun factory(userId: String): ViewModelProvider.Factory =
            viewModelFactory { initializer { ContactViewModel(userId) } }
    }
}
