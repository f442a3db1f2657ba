package de.obsavel.savechat.data.repository

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.local.ChatCache
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.LinkPreview
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.remote.ApiClient
import de.obsavel.savechat.data.remote.ChatSocket
import de.obsavel.savechat.notify.ChatNotifications
import de.obsavel.savechat.notify.ConversationShortcuts
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Single source of truth for conversations and messages.
 *
 * Bootstrap fetches over REST; live updates arrive over the socket.
 */
class ChatRepository(
    private val api: ApiClient,
    val socket: ChatSocket,
    private val prefs: AppPreferences,
    private val cache: ChatCache,
    private val scope: CoroutineScope,
) {
    private val _conversations = MutableStateFlow<List<Conversation>>(emptyList())
    val conversations: StateFlow<List<Conversation>> = _conversations.asStateFlow()

    private val _messages = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val messages: StateFlow<Map<String, List<Message>>> = _messages.asStateFlow()

    /** Conversations whose peer is currently typing. */
    private val _typing = MutableStateFlow<Set<String>>(emptySet())
    val typing: StateFlow<Set<String>> = _typing.asStateFlow()
    private val typingTimeouts = mutableMapOf<String, Job>()

    /** Who is typing, per conversation. */
    private val _typingWho = MutableStateFlow<Map<String, String>>(emptyMap())
    val typingWho: StateFlow<Map<String, String>> = _typingWho.asStateFlow()

    /** Emits a conversation/message pair when a new message arrived and it's not open. */
    private val _incoming = MutableSharedFlow<Pair<Conversation?, Message>>(extraBufferCapacity = 32)
    val incoming: SharedFlow<Pair<Conversation?, Message>> = _incoming.asSharedFlow()

    private val _myId = MutableStateFlow<String?>(null)
    val myId: StateFlow<String?> = _myId.asStateFlow()
    /** Conversation currently on screen — incoming messages here don't bump unread. */
    @Volatile
    var activeConversationId: String? = null
        /**
         * Set only through setActiveConversation or stop, so opening a chat always also marks it
         * read.
         */
        private set
    /**
     * Link-previews per url. Memoised so two bubbles rendering the same link need one
     * fetch.
     */
    private val previews = ConcurrentHashMap<String, Result<LinkPreview?>>()

    init {
        // Keeps myId in step with the stored user id, including a change of account. Each emitted
        // id replaces the previous one; the last value wins.
        scope.launch { prefs.userId.collect { _myId.value = it } }
        scope.launch {
            // Frames reach handle one at a time, in emission order.
            socket.frames.collect { handle(it) }
        }
        // Offline-first: show the cache before the network answers, so the chat list
        // is usable with no connection.
        scope.launch(Dispatchers.IO) {
            val cached = cache.loadConversations()
            // Only fill an empty list, so a network answer that landed first is not overwritten by
            // older cached data.
            if (cached.isNotEmpty() && _conversations.value.isEmpty()) {
                _conversations.value = cached
            }
        }
    }

    fun start() = socket.connect()
    fun stop() {
        socket.disconnect()
        // Drop the account's notifications and conversation shortcuts along with its
        // cached state.
        runCatching {
            val app = ServiceLocator.appContext
            ChatNotifications.clearAll(app)
            ConversationShortcuts.removeAll(app)
        }
        _conversations.value = emptyList()
        _messages.value = emptyMap()
        activeConversationId = null
        scope.launch(Dispatchers.IO) { cache.clear() }
    }

    fun setActiveConversation(id: String?) {
        activeConversationId = id
        if (id != null) {
            // Opening the chat is what "reading" means: take the notification down so
            // it doesn't linger next to a conversation that is already in front of you.
            runCatching { ChatNotifications.clear(ServiceLocator.appContext, id) }
            // setActiveConversation isn't suspending, so the read receipt runs in its own
            // coroutine.
            scope.launch { runCatching { markRead(id) } }
        }
    }

    suspend fun refreshConversations() {
        val fresh = api.conversations()
        _conversations.value = fresh
        withContext(Dispatchers.IO) { cache.saveConversations(fresh) }
    }

    suspend fun loadMessages(conversationId: String, include: String? = null) {
        // Paint the cache immediately; the fetch below replaces it. A failed fetch
        // leaves the cached messages on screen instead of a spinner.
        if (_messages.value[conversationId].isNullOrEmpty()) {
            val cached = withContext(Dispatchers.IO) { cache.loadMessages(conversationId) }
            if (cached.isNotEmpty()) {
                _messages.value = _messages.value + (conversationId to cached)
            }
        }
        val before = _messages.value[conversationId].orEmpty().map { it.id }.toSet()
        val page = api.messages(conversationId, include)
        // Messages that came in live while the page was on its way stay after it.
        val arrived = _messages.value[conversationId].orEmpty().filter { m -> m.id !in before && page.none { it.id == m.id } }
        _messages.value = _messages.value + (conversationId to page + arrived)
        withContext(Dispatchers.IO) { cache.saveMessages(conversationId, page + arrived) }
        // Loading a thread counts as reading it.
        markRead(conversationId)
    }

    /** Consume a view-once message and replace it locally with its opened state. */
    suspend fun openViewOnce(message: Message): Message {
        val opened = api.openViewOnce(message.id)
        // Only the sender keeps the media id once the message has been opened.
        val stripped = opened.copy(mediaId = if (opened.senderId == _myId.value) opened.mediaId else null)
        updateMessage(stripped)
        return opened
    }

    suspend fun deleteForMe(message: Message) {
        // The server call comes first. If it throws, the message stays in the local list.
        api.deleteMessage(message.id, false)
        removeLocally(message)
    }

    suspend fun deleteForAll(message: Message) {
        api.deleteMessage(message.id, true)
        // For everyone, a tombstone with deleted = true stays in the thread instead of the message
        // being removed.
        updateMessage(
            message.copy(
                deleted = true,
                text = "",
                kind = "text",
                mediaId = null,
                mediaMime = null,
                mediaName = null,
            )
        )
    }

    suspend fun edit(message: Message, text: String) {
        updateMessage(api.editMessage(message.id, text))
    }

    suspend fun forward(message: Message, targetConversationId: String) {
        api.forwardMessage(message.id, targetConversationId)
    }

    suspend fun star(message: Message, starred: Boolean) {
        // Optimistic: flip the star at once and roll it back if the request fails.
        // Server echoes carry their own starred value, which is why updateMessage keeps
        // the local one when such an echo arrives.
        updateMessage(message.copy(starred = starred))
        try {
            api.starMessage(message.id, starred)
        } catch (t: Throwable) {
            updateMessage(message)
            // Rethrow after the rollback so the caller still sees the failure.
            throw t
        }
    }

    suspend fun pin(conversationId: String, messageId: String?) {
        // The resulting `pin` frame updates the conversation list, so no local write needed.
        api.pinMessage(conversationId, messageId)
    }

    suspend fun search(conversationId: String, query: String): List<Message> =
        api.searchMessages(conversationId, query)

    suspend fun sendLocation(conversationId: String, latitude: Double, longitude: Double, replyTo: String?) {
        api.sendLocation(conversationId, latitude, longitude, replyTo)
    }

    suspend fun linkPreview(url: String): LinkPreview? {
        // Only successes are stored, so a url whose fetch failed is fetched again on the next
        // call.
        previews[url]?.let { return it.getOrNull() }
        val result = runCatching { api.linkPreview(url) }
        // Memoise only real answers. A transient network error shouldn't make a link
        // render as preview-less for the rest of the session.
        if (result.isSuccess) previews[url] = result
        return result.getOrNull()
    }

    /**
     * keepStarred is true for socket "message_update" frames, so their starred value doesn't undo
     * a local star.
     */
    private fun updateMessage(message: Message, keepStarred: Boolean = false) {
        val existing = _messages.value[message.conversationId]
        var merged = message
        // With the thread not loaded, only the conversation previews below are updated.
        if (existing != null) {
            _messages.value = _messages.value + (
                message.conversationId to existing.map {
                    if (it.id == message.id) {
                        // Incoming payloads may omit the reaction set, and server echoes
                        // carry their own starred value, so keep the local ones where
                        // needed.
                        message.copy(
                            reactions = message.reactions.ifEmpty { it.reactions },
                            starred = if (keepStarred) it.starred else message.starred,
                        ).also { m -> merged = m }
                    } else {
                        it
                    }
                }
                )
        }
        _conversations.value = _conversations.value.map {
            when (it.lastMessage?.id) {
                message.id -> it.copy(lastMessage = message)
                else -> it
            }.let { conv ->
                if (conv.pinnedMessage?.id == message.id) {
                    // A message deleted for everyone also stops being the pinned message.
                    conv.copy(pinnedMessage = if (message.deleted) null else message)
                } else {
                    conv
                }
            }
        }
        // Mirror the change into the cache so it doesn't go stale.
        scope.launch(Dispatchers.IO) { runCatching { cache.upsertMessage(merged) } }
    }

    private fun removeLocally(message: Message) {
        val existing = _messages.value[message.conversationId].orEmpty()
        val kept = existing.filterNot { it.id == message.id }
        _messages.value = _messages.value + (message.conversationId to kept)
        scope.launch(Dispatchers.IO) {
            // The lastMessage may have just vanished, so the list needs recomputing
            // rather than patching.
            runCatching { cache.saveMessages(message.conversationId, kept) }
            // Wrapped so a failed refresh offline doesn't crash the scope; the cache write above
            // still stands.
            runCatching { refreshConversations() }
        }
    }

    // --- Conversation-list management ------------------------------------

    /** Insert or replace one conversation, keeping the list sorted by activity. */
    suspend fun upsertConversation(conv: Conversation) {
        val current = _conversations.value
        _conversations.value = sortConversations(
            if (current.any { it.id == conv.id }) {
                current.map { if (it.id == conv.id) conv else it }
            } else {
                current + conv
            }
        )
        withContext(Dispatchers.IO) { cache.saveConversations(_conversations.value) }
    }

    /** Remove a conversation locally once it no longer exists server-side. */
    suspend fun dropConversation(conversationId: String) {
        _conversations.value = _conversations.value.filterNot { it.id == conversationId }
        withContext(Dispatchers.IO) { cache.saveConversations(_conversations.value) }
    }

    /**
     * Toggle archived / pinned / muted. Applied locally at once — a long-press should
     * visibly do something — and rolled back if the request fails.
     */
    suspend fun setFlag(conversationId: String, field: String, value: Boolean) {
        applyFlagLocally(conversationId, field, value)
        runCatching { api.setConversationFlag(conversationId, field, value) }
            .onSuccess { confirmed ->
                _conversations.value = sortConversations(
                    _conversations.value.map { if (it.id == confirmed.id) confirmed else it }
                )
                withContext(Dispatchers.IO) { cache.saveConversations(_conversations.value) }
            }
            .onFailure { applyFlagLocally(conversationId, field, !value) }
    }

    private fun applyFlagLocally(conversationId: String, field: String, value: Boolean) {
        _conversations.value = _conversations.value.map { c ->
            if (c.id != conversationId) return@map c
            when (field) {
                "archived" -> c.copy(archived = value)
                "pinned" -> c.copy(pinned = value)
                "muted" -> c.copy(muted = value)
                else -> c
            }
        }.let(::sortConversations)
    }

    /** Pinned first, then most recent activity. */
    private fun sortConversations(list: List<Conversation>): List<Conversation> =
        list.sortedWith(ThenByLastMessageComparator(PinnedComparator()))

    /** Sets the screenshot block of a chat on the server and takes over the answer; failures are ignored. */
    suspend fun updateScreenshotsBlocked(conversationId: String, blocked: Boolean) {
        runCatching { api.setScreenshotsBlocked(conversationId, blocked) }
            .onSuccess { upsertConversation(it) }
    }

    /** Resolve a DM with [peerId], adding it to the list if it's new. */
    suspend fun openWith(peerId: String): Conversation {
        val conv = api.openConversation(peerId)
        // A known conversation leaves the list untouched. A new one goes on top, unsorted and not
        // written to the cache.
        if (_conversations.value.any { it.id == conv.id }) return conv
        _conversations.value = listOf(conv) + _conversations.value
        return conv
    }

    /**
     * Send via the socket when it's connected, fall back to REST otherwise. The REST
     * response is appended so the UI doesn't wait on a socket echo.
     */
    suspend fun send(conversationId: String, text: String, replyTo: String? = null) {
        val trimmed = text.trim()
        // Blank or whitespace-only text is never sent.
        if (trimmed.isEmpty()) return
        val sent = socket.send(
            SocketFrame(
                type = "send",
                conversationId = conversationId,
                text = trimmed,
                replyTo = replyTo,
            )
        )
        // Sent over the socket, the message appears when the server echoes a "message" frame. Sent
        // over REST, the response is appended right away.
        if (!sent) {
            appendMessage(api.sendMessage(conversationId, trimmed, replyTo))
        }
    }

    suspend fun react(messageId: String, emoji: String) {
        socket.send(SocketFrame(type = "react", messageId = messageId, emoji = emoji))
    }

    /** Throttled by callers; the socket just forwards. */
    suspend fun setTyping(conversationId: String, isTyping: Boolean) {
        socket.send(SocketFrame(type = "typing", conversationId = conversationId, typing = isTyping))
    }

    fun isOpen(conversationId: String): Boolean = activeConversationId == conversationId

    /**
     * Reads a conversation straight from a notification, without the chat screen ever
     * opening. Leaves [activeConversationId] alone, since this chat isn't on screen.
     */
    suspend fun markReadFromNotification(conversationId: String) {
        // Failures are swallowed; the local unread counters have already been reset by then.
        runCatching { markRead(conversationId) }
    }

    private suspend fun markRead(conversationId: String) {
        // Read the count before the reset below, which zeroes it.
        val unread = _conversations.value.firstOrNull { it.id == conversationId }?.unreadCount ?: 0
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) it.copy(unreadCount = 0, unreadMentions = 0) else it
        }
        // Nothing unread and nothing loaded: skip the receipt. The local counters above are reset
        // either way.
        if (unread == 0 && _messages.value[conversationId].isNullOrEmpty()) return
        // Prefer the socket; REST is the fallback for when it's down.
        val sent = socket.send(SocketFrame(type = "read", conversationId = conversationId))
        // socket.send returning false means the frame didn't go out, so the receipt goes over REST
        // instead.
        if (!sent) api.markRead(conversationId)
    }

    private fun handle(frame: SocketFrame) {
        when (frame.type) {
            "message" -> frame.message?.let { appendMessage(it) }
            "message_update" -> frame.message?.let { updateMessage(it, true) }
            "reaction" -> applyReactions(frame)
            "typing" -> {
                val cid = frame.conversationId ?: return
                // Each typing frame cancels the previous timeout, so repeated "typing" frames
                // restart the 6-second window.
                typingTimeouts.remove(cid)?.cancel()
                if (frame.typing == true) {
                    _typing.value = _typing.value + cid
                    frame.userId?.let { _typingWho.value = _typingWho.value + (cid to it) }
                    typingTimeouts[cid] = scope.launch {
                        // If no "stop typing" frame arrives, the indicator clears itself after
                        // 6000 ms.
                        delay(6000)
                        _typing.value = _typing.value - cid
                        typingTimeouts.remove(cid)
                    }
                } else {
                    // The pending timeout was already cancelled above, so nothing clears this flag
                    // a second time.
                    _typing.value = _typing.value - cid
                }
            }
            "delivered" -> markOwnMessagesDelivered(frame.conversationId, frame.messageId, frame.messageIds)
            "read" -> frame.conversationId?.let { markOwnMessagesRead(it) }
            "pin" -> {
                val cid = frame.conversationId ?: return
                _conversations.value = _conversations.value.map {
                    // A pin frame without a message clears the pinned message.
                    if (it.id == cid) it.copy(pinnedMessage = frame.message) else it
                }
            }
            "presence" -> {
                val uid = frame.userId ?: return
                val online = frame.online ?: return
                // Presence is also handed to the friends list. Missing lastSeen or dnd keep the
                // previous values.
                ServiceLocator.friends.applyPresence(uid, online, frame.dnd)
                _conversations.value = _conversations.value.map {
                    if (it.peer.id == uid) it.copy(
                        peer = it.peer.copy(
                            online = online,
                            lastSeen = frame.lastSeen ?: it.peer.lastSeen,
                            dnd = frame.dnd ?: it.peer.dnd,
                        )
                    ) else it
                }
            }
            "maintenance" -> scope.launch { runCatching { refreshAuthConfig() } }
            "friend_request" -> {
                // Conversations and friends refresh independently, so one failing doesn't block
                // the other.
                scope.launch { runCatching { refreshConversations() } }
                scope.launch { refreshFriends() }
            }
            "friend_accepted" -> {
                scope.launch { runCatching { refreshConversations() } }
                scope.launch { refreshFriends() }
            }
            // A peer's profile changed — refetch so the chat header and avatars pick it up.
            "profile_changed" -> scope.launch { runCatching { refreshConversations() } }
            // A group changed — re-pull the list so the change lands everywhere.
            "group" -> scope.launch { runCatching { refreshConversations() } }
            // Something on the account changed outside this device — reconcile.
            "account" -> scope.launch { refreshAuthAccount() }
            else -> Unit
        }
    }

    private fun applyReactions(frame: SocketFrame) {
        val cid = frame.conversationId ?: return
        val mid = frame.messageId ?: return
        val reactions = frame.reactions.orEmpty()
        // Reactions only apply to a loaded thread. An absent reaction list clears them, unlike
        // updateMessage, which keeps the local set when the payload's set is empty.
        val existing = _messages.value[cid] ?: return
        _messages.value = _messages.value + (
            cid to existing.map { if (it.id == mid) it.copy(reactions = reactions) else it }
        )
    }

    /** The peer just opened a chat — every message we sent there is now read. */
    private fun markOwnMessagesRead(conversationId: String) {
        updateOwnMessages(conversationId) { msg ->
            // Read implies delivered; skip work for the common already-read case.
            if (msg.read && msg.delivered) null else msg.copy(read = true, delivered = true)
        }
    }

    /** Our messages reached the peer's device — single grey check becomes a double check. */
    private fun markOwnMessagesDelivered(
        conversationId: String?,
        messageId: String?,
        messageIds: List<String>?,
    ) {
        val ids = buildSet {
            messageId?.let { add(it) }
            messageIds?.let { addAll(it) }
        }
        // A conversationId without ids means every own message there is delivered.
        if (ids.isEmpty() && conversationId == null) return
        updateOwnMessages(conversationId) { msg ->
            when {
                // Already delivered messages return null, so they don't count as changed and
                // aren't rewritten.
                msg.delivered -> null
                ids.isEmpty() -> msg.copy(delivered = true)
                msg.id in ids -> msg.copy(delivered = true)
                else -> null
            }
        }
    }

    /**
     * Apply [transform] to every own message in [conversationId] (or all of them when
     * null) and mirror the change into the last-message previews. Only messages the
     * transform actually changed are written to the cache — this runs on every read
     * receipt, and rewriting a whole thread per receipt is needless disk churn.
     */
    private fun updateOwnMessages(conversationId: String?, transform: (Message) -> Message?) {
        // Without a known own id nothing can be told apart as "own", so no message or preview
        // changes.
        val me = _myId.value ?: return
        val changed = mutableListOf<Message>()
        _messages.value = _messages.value.mapValues { (cid, msgs) ->
            if (conversationId != null && cid != conversationId) return@mapValues msgs
            msgs.map { m ->
                if (m.senderId != me) return@map m
                // A null from the transform means "unchanged": the message is kept as is and not
                // written to the cache.
                val next = transform(m) ?: return@map m
                changed += next
                next
            }
        }
        _conversations.value = _conversations.value.map {
            val last = it.lastMessage
            if (last?.senderId == me && (conversationId == null || it.id == conversationId)) {
                // Reuse the already transformed copy when the last message is also in the loaded
                // thread, so the preview and the bubble agree and the transform runs once. If the
                // thread isn't loaded, the preview is transformed on its own and still queued for
                // the cache.
                val updated = changed.firstOrNull { c -> c.id == last.id }
                    ?: transform(last)?.also { changed += it }
                if (updated != null) it.copy(lastMessage = updated) else it
            } else it
        }
        if (changed.isNotEmpty()) {
            scope.launch(Dispatchers.IO) {
                // For a repeated id, only the first message is written. A failed upsert is
                // skipped; the remaining messages are still written.
                changed.distinctBy { it.id }.forEach { runCatching { cache.upsertMessage(it) } }
            }
        }
    }

    /**
     * Add a message to the cached list and bump its conversation's preview.
     */
    private fun appendMessage(msg: Message) {
        val existing = _messages.value[msg.conversationId].orEmpty()
        // The same message can arrive twice, as a socket "message" frame and as the REST response
        // in send, so duplicates by id are dropped.
        if (existing.any { it.id == msg.id }) return
        _messages.value = _messages.value + (msg.conversationId to (existing + msg))
        scope.launch(Dispatchers.IO) { cache.upsertMessage(msg) }

        // System messages count as our own: they never bump unread counts, notify or trigger a
        // read receipt.
        val fromSelf = msg.senderId == _myId.value || msg.kind == "system"
        val isOpen = msg.conversationId == activeConversationId

        val updated = _conversations.value.toMutableList()
        val idx = updated.indexOfFirst { it.id == msg.conversationId }
        val convo = if (idx >= 0) {
            val conv = updated.removeAt(idx)
            val mentioned = msg.mentions.contains(_myId.value)
            val next = conv.copy(
                lastMessage = msg,
                unreadCount = if (fromSelf || isOpen) conv.unreadCount else conv.unreadCount + 1,
                unreadMentions = if (fromSelf || isOpen || !mentioned) {
                    conv.unreadMentions
                } else {
                    conv.unreadMentions + 1
                },
            )
            // Put first, then sort. The sort is stable, so among conversations with the same
            // pinned flag and timestamp the one that just got a message stays on top.
            updated.add(0, next)
            _conversations.value = sortConversations(updated)
            next
        } else {
            _conversations.value = updated
            // Unknown conversation (e.g. a fresh invite) — pull it properly, then
            // describe the reloaded conversation to the notifier.
            scope.launch {
                // A failed refresh still falls through. With the conversation still unknown,
                // resolved is null and the notification goes out, because mute can't be checked.
                runCatching { refreshConversations() }
                val resolved = _conversations.value.firstOrNull { it.id == msg.conversationId }
                if (!fromSelf && !isOpen && (resolved == null || !resolved.muted)) {
                    _incoming.emit(resolved to msg)
                }
            }
            null
        }

        if (convo != null) {
            if (!fromSelf && !isOpen) {
                // Muted chats stay silent, except a mention cuts through.
                val breaksThrough = msg.mentions.contains(_myId.value)
                if (!convo.muted || breaksThrough) {
                    // Emitted from a coroutine because appendMessage isn't suspending.
                    scope.launch { _incoming.emit(convo to msg) }
                }
            }
        }

        // If we're literally looking at this chat, the new message is implicitly read.
        if (!fromSelf && isOpen) {
            // Our own messages never trigger a receipt; a peer message in the open chat does at
            // once.
            scope.launch { runCatching { markRead(msg.conversationId) } }
        }
    }

    private suspend fun refreshAuthAccount() {
        // Failures are dropped, so the caller never learns of a failed refresh.
        runCatching { ServiceLocator.auth.refreshAccount() }
    }

    private suspend fun refreshAuthConfig() {
        // Unlike the other refreshes, exceptions reach the caller.
        ServiceLocator.auth.refreshConfig()
    }

    private suspend fun refreshFriends() {
        // Failures are dropped, so the caller never learns of a failed refresh.
        runCatching { ServiceLocator.friends.refresh() }
    }
}

private class PinnedComparator : Comparator<Conversation> {
    /**
     * Arguments are swapped so pinned conversations (true) sort before unpinned ones.
     */
    override fun compare(a: Conversation, b: Conversation) = compareValues(b.pinned, a.pinned)
}

private class ThenByLastMessageComparator(private val previous: Comparator<Conversation>) :
    Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        val base = previous.compare(a, b)
        // The previous order wins; message time only breaks ties.
        if (base != 0) return base
        // Newest first; a conversation with no message counts as 0 and sorts last.
        return compareValues(b.lastMessage?.sentAt ?: 0L, a.lastMessage?.sentAt ?: 0L)
    }
}
