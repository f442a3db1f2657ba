package de.obsavel.savechat.ui.chat

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.audio.VoiceRecorder
import de.obsavel.savechat.data.location.currentLocation
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.remote.ApiException
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State and actions for a single open conversation.
 */
class ChatViewModel(internal val conversationId: String, private val includeMessageId: String? = null) : ViewModel() {
    private val chats = ServiceLocator.chats
    private val prefs = ServiceLocator.prefs

    /** Ticks the current time, so time-dependent visibility is rechecked without new data. */
    private val clock: Flow<Long> = flow {
        // Cold flow: messages and pinned each run their own one-second loop, kept alive by eager
        // sharing until the ViewModel is cleared. Their results go into StateFlows, which skip
        // equal values, so a tick that changes no visibility reaches no collector.
        while (true) {
            emit(System.currentTimeMillis())
            delay(1_000)
        }
    }

    /** Messages of this chat, rechecked against the clock so expired ones disappear on their own. */
    val messages: StateFlow<List<Message>> = combine(
        chats.messages.map { all -> all[conversationId].orEmpty() },
        clock,
    ) { all, now -> filterUnexpired(all, now) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val conversation = chats.conversations
        .map { all -> all.firstOrNull { it.id == conversationId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val peer = conversation
        .map { it?.peer }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The pinned message. Tied to the clock too, so it disappears as soon as it is no longer visible. */
    val pinned = combine(conversation, clock) { convo, now -> pinnedMessage(convo, now) }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Every other chat, for forwarding a message somewhere else. */
    val forwardTargets = chats.conversations
        .map { all -> all.filter { it.id != conversationId } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val peerTyping = chats.typing
        .map { conversationId in it }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val myUserId = prefs.userId
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The chat wallpaper setting. */
    val chatBackground = prefs.chatBackground
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** One-off problems (send failures, edit collisions) for the screen to show. */
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /** Short confirmations that aren't failures – a toast in the shell, not an error field. */
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * With no collector, emissions are dropped; with a slow one, tryEmit drops anything beyond
     * four buffered.
     */
    val notices = _notices.asSharedFlow()

    /** Emits the id of a message to scroll to. The screen observes and scrolls the list itself. */
    private val _jumpTo = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * Only one jump waits in the buffer; another while it is unread is dropped.
     */
    val jumpTo = _jumpTo.asSharedFlow()

    private val _draft = MutableStateFlow("")
    val draft = _draft.asStateFlow()

    private val _replyingTo = MutableStateFlow<Message?>(null)
    val replyingTo = _replyingTo.asStateFlow()

    /** The message currently being edited – null when not editing. */
    private val _editing = MutableStateFlow<Message?>(null)
    val editing = _editing.asStateFlow()

    /** Media the user has picked but not decided on yet – the preview sheet is open while this is set. */
    private val _pendingMedia = MutableStateFlow<List<Uri>>(emptyList())
    val pendingMedia = _pendingMedia.asStateFlow()

    /** A view-once message currently open – null when not viewing. */
    private val _viewOnce = MutableStateFlow<Message?>(null)
    val viewOnce = _viewOnce.asStateFlow()

    /** In-chat search: the active matches, or null when search is closed. */
    private val _searchResults = MutableStateFlow<List<Message>?>(null)
    val searchResults = _searchResults.asStateFlow()
    private var searchJob: Job? = null

    private val recorder = AtomicReference<VoiceRecorder?>(null)
    private val _recording = MutableStateFlow(false)
    val recording = _recording.asStateFlow()
    private val _recordingSeconds = MutableStateFlow(0)
    val recordingSeconds = _recordingSeconds.asStateFlow()
    /** Microphone levels while recording, oldest first. Drives the live waveform. */
    private val _levels = MutableStateFlow<List<Float>>(emptyList())
    val levels = _levels.asStateFlow()
    private val _recordingPaused = MutableStateFlow(false)
    val recordingPaused = _recordingPaused.asStateFlow()
    /** A stopped recording, waiting for the user to listen back and decide to send or discard. */
    private val _voiceDraft = MutableStateFlow<VoiceDraft?>(null)
    val voiceDraft = _voiceDraft.asStateFlow()
    private val _sendingMedia = MutableStateFlow(false)
    val sendingMedia = _sendingMedia.asStateFlow()

    init {
        viewModelScope.launch {
            runCatching { chats.loadMessages(conversationId, includeMessageId) }
                .onFailure { _error.value = "Nachrichten konnten nicht geladen werden." }
        }
        // Restore the unsent text – only if the user hasn't already started typing something else.
        viewModelScope.launch {
            val saved = runCatching { prefs.draft(conversationId) }.getOrNull().orEmpty()
            // Text typed before the saved draft finished loading wins over it.
            if (_draft.value.isEmpty() && saved.isNotEmpty()) _draft.value = saved
        }
    }

    /** Marks this chat as the one currently on screen. */
    fun onVisible() {
        chats.setActiveConversation(conversationId)
    }

    fun onHidden() {
        chats.setActiveConversation(null)
    }

    /** Whether a typing signal is currently out for this chat. */
    private var typingSent = false
    private var typingStopJob: Job? = null
    private var draftSaveJob: Job? = null

    /**
     * Keeps the unsent text, so it is here when the chat is reopened.
     *
     * Debounced rather than written per keystroke. Editing is not drafting – the box then holds
     * an existing message, and saving that as the draft would bring it back later.
     */
    private fun saveDraftSoon(text: String) {
        // While editing, the box holds the edited message, not the draft.
        if (_editing.value != null) return
        draftSaveJob?.cancel()
        draftSaveJob = viewModelScope.launch {
            kotlinx.coroutines.delay(500)
            runCatching { prefs.setDraft(conversationId, text) }
        }
    }

    /**
     * Updates the draft and drives the typing indicator. A keystroke says it started; three
     * seconds without one says it stopped.
     */
    fun onDraftChange(text: String) {
        _draft.value = text
        saveDraftSoon(text)
        // No typing signal while an existing message is being edited.
        if (_editing.value != null) return
        if (text.isNotEmpty()) {
            // Only the first keystroke after a stop sends the start signal.
            if (!typingSent) {
                typingSent = true
                viewModelScope.launch { chats.setTyping(conversationId, true) }
            }
            typingStopJob?.cancel()
            // Every keystroke restarts the three-second timer, so the stop signal goes out three
            // seconds after the last one.
            typingStopJob = viewModelScope.launch {
                delay(3_000)
                typingSent = false
                chats.setTyping(conversationId, false)
            }
        } else {
            // The box was cleared: stop the typing signal right away.
            typingStopJob?.cancel()
            if (typingSent) {
                typingSent = false
                viewModelScope.launch { chats.setTyping(conversationId, false) }
            }
        }
    }

    fun startReply(message: Message) {
        // Reply and edit are never active together: starting one clears the other.
        cancelEdit()
        _replyingTo.value = message
    }

    fun cancelReply() {
        _replyingTo.value = null
    }

    fun react(messageId: String, emoji: String) {
        viewModelScope.launch { chats.react(messageId, emoji) }
    }

    /**
     * Sends the draft – or, while editing, saves it as the new text. Exactly one of the two is
     * ever applied.
     */
    fun send() {
        val text = _draft.value
        // Blank text is never sent, so an edit cannot empty a message either.
        if (text.isBlank()) return

        // Editing path. The editing state and the box are cleared before the launch, so a second
        // tap cannot apply the same edit again.
        _editing.value?.let { target ->
            _editing.value = null
            _draft.value = ""
            viewModelScope.launch {
                // The saved draft is restored below whether or not the edit succeeded.
                runCatching { chats.edit(target, text) }
                    .onFailure { _error.value = "Bearbeiten fehlgeschlagen: ${it.readable()}" }
                // Editing swapped the box's content for the edited message; give back the real draft.
                _draft.value = runCatching { prefs.draft(conversationId) }.getOrDefault("")
            }
            return
        }

        // Read before the reply state is cleared below.
        val replyTarget = _replyingTo.value?.id
        _draft.value = ""
        _replyingTo.value = null
        // Whatever was being composed is gone now. Holding the typing state through the
        // send would leave the other phone showing dots for a sentence that has just landed.
        typingStopJob?.cancel()
        typingSent = false
        // A debounced save started by the last keystroke could otherwise land after the clear
        // below and bring the sent text back as the draft.
        draftSaveJob?.cancel()
        viewModelScope.launch {
            // Clear the saved draft first, so the sent text does not come back as a draft.
            runCatching { prefs.setDraft(conversationId, "") }
            runCatching { chats.send(conversationId, text, replyTarget) }
                .onSuccess {
                    // Only runs if send did not throw.
                    runCatching { chats.setTyping(conversationId, false) }
                }
                .onFailure { _error.value = "Nachricht konnte nicht gesendet werden." }
        }
    }

    /** Puts an own message into the composer for correction. */
    fun startEdit(message: Message) {
        _replyingTo.value = null
        _editing.value = message
        _draft.value = message.text
    }

    fun cancelEdit() {
        // Without this return, a call while not editing would replace the current text with the
        // saved draft.
        if (_editing.value == null) return
        _editing.value = null
        // Editing held the edited message's text; restore the saved draft.
        viewModelScope.launch {
            _draft.value = runCatching { prefs.draft(conversationId) }.getOrDefault("")
        }
    }

    fun deleteForMe(message: Message) = action("Löschen") {
        chats.deleteForMe(message)
        _notices.tryEmit("Bei dir gelöscht")
    }

    fun deleteForAll(message: Message) = action("Löschen") {
        chats.deleteForAll(message)
        _notices.tryEmit("Für alle gelöscht")
    }

    fun forward(message: Message, target: Conversation) = action("Weiterleiten") {
        chats.forward(message, target.id)
        _notices.tryEmit("An ${target.peer.displayName} weitergeleitet")
    }

    fun pin(message: Message?) = action("Anpinnen") {
        chats.pin(conversationId, message?.id)
        _notices.tryEmit(if (message == null) "Nicht mehr angepinnt" else "Angepinnt")
    }

    /** The sheet copies into the clipboard itself; this only confirms it. */
    fun copied() { _notices.tryEmit("Kopiert") }

    fun star(message: Message, starred: Boolean) = action("Markieren") {
        chats.star(message, starred)
        _notices.tryEmit(if (starred) "Markiert – zu finden unter Einstellungen" else "Markierung entfernt")
    }

    /** Sends files picked from anywhere: the gallery, the file manager, Drive. At most ten at a time. */
    fun sendFiles(context: android.content.Context, uris: List<Uri>) {
        // Skips while a send is in progress.
        if (_sendingMedia.value) return
        _sendingMedia.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Beyond ten, the remaining files are left out without notice.
                uris.take(10).forEach { uri ->
                    runCatching { ServiceLocator.api.sendPickedChatMedia(context, conversationId, uri) }
                        .onFailure { error ->
                            _error.value = when {
                                error is ApiException -> "Server meldet: ${error.serverMessage}"
                                else -> "Datei konnte nicht gesendet werden: ${error.readable()}"
                            }
                        }
                }
            } finally {
                _sendingMedia.value = false
            }
        }
    }

    fun jumpTo(message: Message) {
        // messages holds only what is loaded and still visible, so an expired or unloaded message
        // gets the notice instead.
        if (messages.value.any { it.id == message.id }) { _jumpTo.tryEmit(message.id); return }
        _notices.tryEmit("Die Nachricht ist älter als der geladene Verlauf.")
    }

    fun pinMessage(message: Message) = pin(message)

    fun unpinMessage() = pin(null)

    /** Saves a photo or video of the chat into the device's gallery (Pictures/Movies). */
    fun saveImageToGallery(message: Message) {
        ServiceLocator.mediaSaver.saveManually(message)
        _notices.tryEmit("Wird in der Galerie gespeichert …")
    }

    /** Opens a file of the chat in a matching app on the device. */
    fun openInApp(message: Message) {
        val url = ServiceLocator.api.mediaUrl(message.mediaId) ?: return
        openExternally(ServiceLocator.appContext, url, message.mediaMime)
    }

    /** The message whose text is open for selecting a part of it – null when none. */
    private val _selecting = MutableStateFlow<Message?>(null)
    val selecting = _selecting.asStateFlow()

    fun enterSelection(message: Message) { _selecting.value = message }

    fun exitSelection() { _selecting.value = null }

    // --- in-chat search ---

    fun openSearch() { _searchResults.value = emptyList() }
    fun closeSearch() { searchJob?.cancel(); _searchResults.value = null }

    /** Debounced, so fast typing does not send a request per keystroke. */
    fun search(query: String) {
        searchJob?.cancel()
        // Under two characters after trimming, the list is emptied rather than nulled, so search
        // stays open with no matches; the pending request was already cancelled above.
        if (query.trim().length < 2) { _searchResults.value = emptyList(); return }
        searchJob = viewModelScope.launch {
            // Each call cancels the previous job, so only a query left unchanged for 300 ms
            // reaches the server.
            delay(300)
            // The null check keeps results that arrive after closeSearch from reopening the
            // search.
            runCatching { chats.search(conversationId, query.trim()) }
                .onSuccess { if (_searchResults.value != null) _searchResults.value = it }
                .onFailure { _error.value = "Suche fehlgeschlagen." }
        }
    }

    // --- view-once ---

    /** Opens a view-once message; a second open is refused by the server with 410. */
    fun openViewOnce(message: Message) {
        viewModelScope.launch {
            runCatching { chats.openViewOnce(message) }
                .onSuccess { _viewOnce.value = it }
                .onFailure { error ->
                    _notices.tryEmit(
                        if (error is ApiException && error.status == 410) "Schon geöffnet."
                        else "Konnte nicht geöffnet werden.",
                    )
                }
        }
    }

    fun closeViewOnce() { _viewOnce.value = null }

    // --- location ---

    private val _locating = MutableStateFlow(false)
    val locating = _locating.asStateFlow()

    /** Sends the current location, as a reply if a message is selected. One request at a time. */
    fun sendLocation(context: android.content.Context) {
        if (_locating.value) return
        _locating.value = true
        val replyTo = _replyingTo.value?.id
        viewModelScope.launch {
            try {
                val here = currentLocation(context.applicationContext)
                // A missing location is reported as an error, and nothing is sent.
                if (here == null) {
                    _error.value = "Standort nicht verfügbar. Ist die Ortung eingeschaltet?"
                } else {
                    chats.sendLocation(conversationId, here.latitude, here.longitude, replyTo)
                    // The reply target is cleared only after the send succeeded.
                    _replyingTo.value = null
                }
            } catch (t: Throwable) {
                _error.value = "Standort konnte nicht gesendet werden: ${t.readable()}"
            } finally {
                // In finally, so the flag is reset even if the coroutine is cancelled.
                _locating.value = false
            }
        }
    }

    // --- voice ---

    fun startRecording(context: android.content.Context) {
        if (_recording.value) return
        val voice = VoiceRecorder(context)
        // If start fails, no state changes and the recorder is not kept.
        if (!voice.start()) { _error.value = "Aufnahme konnte nicht gestartet werden."; return }
        recorder.set(voice)
        _recording.value = true
        _recordingPaused.value = false
        _recordingSeconds.value = 0
        _levels.value = emptyList()
        viewModelScope.launch {
            while (_recording.value) {
                delay(90)
                // Ends the loop once stop or cancel has taken the recorder, even if the flag has
                // not turned false yet.
                val v = recorder.get() ?: break
                // While paused, neither the levels nor the seconds move, so the display freezes
                // instead of filling with silence.
                if (!v.isPaused) {
                    // Sampled every 90 ms and capped at the last 48 values, so the live waveform
                    // covers about 4.3 seconds (48 × 90 ms = 4320 ms).
                    _levels.value = (_levels.value + v.level()).takeLast(MAX_LEVELS)
                    // Whole seconds, truncated: 1999 ms shows as 1.
                    _recordingSeconds.value = (v.elapsedMs() / 1_000L).toInt()
                }
            }
        }
    }

    fun togglePauseRecording() {
        val rec = recorder.get() ?: return
        if (rec.isPaused) rec.resume() else rec.pause()
        // Read after the toggle, so it reflects the recorder's actual state.
        _recordingPaused.value = rec.isPaused
    }

    fun cancelRecording() {
        recorder.getAndSet(null)?.cancel()
        _recording.value = false
        _recordingPaused.value = false
        _recordingSeconds.value = 0
        _levels.value = emptyList()
    }

    /** Stops recording but keeps the file, so the sender can listen back before it goes out. */
    fun stopRecordingForReview() {
        val (file, durationMs) = finishRecording() ?: return
        // The levels are stored with the draft, so its waveform survives the later reset of the
        // live levels.
        _voiceDraft.value = VoiceDraft(file = file, durationMs = durationMs, levels = _levels.value)
    }

    /** Throws away the reviewed recording and the file behind it. */
    fun discardVoiceDraft() {
        // getAndUpdate takes the draft out atomically, so a double tap deletes the file only once.
        _voiceDraft.getAndUpdate { null }?.file?.delete()
        _levels.value = emptyList()
    }

    /** Sends the recording that was listened back to – not a new one. */
    fun sendVoiceDraft() {
        // Also taken atomically: a second tap finds null and cannot upload the same file twice.
        val draft = _voiceDraft.getAndUpdate { null } ?: return
        _levels.value = emptyList()
        uploadVoice(draft.file, draft.durationMs, draft.levels)
    }

    /** Stops and sends immediately, without listening back. */
    fun stopAndSendRecording() {
        val (file, durationMs) = finishRecording() ?: return
        // Read before clearing, so the upload gets the waveform that was just recorded.
        val heard = _levels.value
        _levels.value = emptyList()
        uploadVoice(file, durationMs, heard)
    }

    /** Stops the recorder; a recording missing or shorter than 0.6 seconds is discarded as a mistake. */
    private fun finishRecording(): Pair<File, Long>? {
        // getAndSet lets only one caller own the recorder; a second stop finds null and does
        // nothing.
        val voice = recorder.getAndSet(null) ?: return null
        _recording.value = false
        _recordingPaused.value = false
        val result = voice.stop()
        _recordingSeconds.value = 0
        // Below 600 ms, or with no result at all, the recording counts as a mistake: its file is
        // deleted and an error is shown. Exactly 600 ms is kept.
        if (result != null && result.second >= 600L) return result
        result?.first?.delete()
        _error.value = "Aufnahme war zu kurz."
        return null
    }

    private fun uploadVoice(file: File, durationMs: Long, levels: List<Float> = emptyList()) {
        viewModelScope.launch(Dispatchers.IO) {
            _sendingMedia.value = true
            runCatching {
                ServiceLocator.api.sendChatMedia(
                    conversationId, file.name, "audio/mp4", file.length(),
                    voiceDurationMs = durationMs,
                    waveform = encodeWaveform(levels),
                ) { file.inputStream() }
            }.onFailure { _error.value = "Sprachnachricht konnte nicht gesendet werden." }
            // The file is deleted after the attempt, whether the upload succeeded or not.
            file.delete()
            _sendingMedia.value = false
        }
    }

    override fun onCleared() {
        // Stops a recording in progress and deletes an unsent reviewed file when the ViewModel
        // goes away.
        recorder.getAndSet(null)?.cancel()
        _voiceDraft.value?.file?.delete()
        super.onCleared()
    }

    // --- media ---

    /** Picked media waits here until the user has seen it and decided to send. */
    fun pickMedia(uris: List<Uri>) {
        // An empty pick leaves the current selection as it is; more than ten keeps the first ten.
        if (uris.isNotEmpty()) _pendingMedia.value = uris.take(10)
    }

    /** Removes one picked item from the pending list. */
    fun removePending(uri: Uri) { _pendingMedia.value = _pendingMedia.value - uri }

    /** Swapping a photo for its edited copy – the order you picked them in is the order kept. */
    fun replacePending(old: Uri, new: Uri) {
        // Every entry equal to old is swapped in place, keeping the list order.
        _pendingMedia.value = _pendingMedia.value.map { if (it == old) new else it }
    }

    /** A second tap while media is still sending does nothing. */
    fun sendPending(context: android.content.Context, caption: String, options: SendOptions) {
        val uris = _pendingMedia.value
        if (uris.isEmpty() || _sendingMedia.value) return
        // Cleared before the upload starts, so the sheet closes; the list to send was captured
        // above.
        _pendingMedia.value = emptyList()
        viewModelScope.launch(Dispatchers.IO) {
            _sendingMedia.value = true
            // Counts failures for the hide notice: with three items picked and all three failed,
            // no notice is shown.
            var failed = 0
            try {
                uris.forEachIndexed { index, uri ->
                    // Only the first item carries the caption.
                    runCatching {
                        ServiceLocator.api.sendPickedChatMedia(
                            context, conversationId, uri,
                            if (index == 0) caption.trim() else "",
                            viewOnce = options.viewOnce,
                            ttlSeconds = options.expiresInSeconds,
                            hideForMe = options.hideForMe,
                        )
                    }.onFailure { error ->
                        failed++
                        _error.value = when (error) {
                            is ApiException -> "Server meldet: ${error.serverMessage}"
                            else -> "Senden fehlgeschlagen: ${error.readable()}"
                        }
                    }
                }
                // Only mention hiding if at least one item actually went out.
                if (options.hideForMe && failed < uris.size) {
                    _notices.tryEmit("Gesendet – bei dir ausgeblendet")
                }
            } finally {
                _sendingMedia.value = false
            }
        }
    }

    fun cancelPending() { _pendingMedia.value = emptyList() }

    // Runs a repository action and reports a failure as an error instead of failing silently.
    private fun action(what: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onFailure { _error.value = "$what fehlgeschlagen: ${it.readable()}" }
        }
    }

    /** Shown as-is: the server's message usually says more than a bare status code. */
    private fun Throwable.readable(): String =
        ((this as? ApiException)?.serverMessage) ?: message ?: javaClass.simpleName

    companion object {
        fun factory(conversationId: String, includeMessageId: String? = null) = viewModelFactory {
            initializer { ChatViewModel(conversationId, includeMessageId) }
        }
    }
}
