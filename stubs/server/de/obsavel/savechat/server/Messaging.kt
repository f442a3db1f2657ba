// Stand-in chat server for tests and the start (stubs/server): posting, reading and changing
// messages, shared by the REST routes and the socket.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.MessageReaction
import de.obsavel.savechat.data.model.SocketFrame
import java.util.Timer
import kotlin.concurrent.schedule

private val mention = Regex("@([A-Za-z0-9_.]{3,32})")
val reminders = Timer("stand-in-reminders", true)

/**
 * Stores a message from [senderId] in [c] and sends it to every member, the sender included.
 * [fill] sets the fields of other kinds (media, location, poll, ...).
 */
fun Store.post(c: Conv, senderId: String, text: String, replyTo: String? = null, fill: (Message) -> Message = { it }): Msg {
    if (!c.isGroup && c.others(senderId).any { blockedBetween(senderId, it) || account(it) == null }) {
        fail(403, "Du kannst dieser Person keine Nachrichten schicken.")
    }
    val quoted = replyTo?.let { id -> c.messages.firstOrNull { it.m.id == id } }?.m
    val names = mention.findAll(text).map { it.groupValues[1].lowercase() }.toSet()
    val base = Message(
        id = Store.id(), conversationId = c.id, senderId = senderId, text = text, sentAt = Store.clock(),
        replyToId = quoted?.id, replyToText = quoted?.text, replyToSenderId = quoted?.senderId, replyToKind = quoted?.kind,
        mentions = if (c.isGroup) c.others(senderId).filter { accounts[it]?.user?.username?.lowercase() in names } else emptyList(),
    )
    val x = Msg(fill(base))
    c.messages += x
    for (uid in c.others(senderId)) {
        if (hub.isOnline(uid)) x.deliveredTo += uid else pushMessage(c, x, uid)
    }
    c.members.keys.forEach { hub.push(it, SocketFrame(type = "message", conversationId = c.id, message = messageView(c, x, it))) }
    return x
}

/** A note in the chat itself ("… ist beigetreten"); it counts as nobody's unread message. */
fun Store.systemMessage(c: Conv, byId: String, text: String) = post(c, byId, text) { it.copy(kind = "system") }

/** For a member without an open socket, the push the server would send to their devices. */
private fun Store.pushMessage(c: Conv, x: Msg, uid: String) {
    if (x.m.kind == "system") return
    val sender = userView(x.m.senderId, uid)
    val data = mapOf(
        "type" to "message", "conversationId" to c.id, "messageId" to x.m.id, "senderId" to x.m.senderId,
        "senderName" to sender.displayName, "title" to convTitle(c, uid), "isGroup" to c.isGroup.toString(),
        "kind" to x.m.kind, "text" to x.m.text, "sentAt" to x.m.sentAt.toString(), "viewOnce" to x.m.viewOnce.toString(),
    ) + listOfNotNull(x.m.mediaId?.let { "mediaId" to it }, sender.avatarUrl?.let { "senderAvatar" to it })
    sessions.values.filter { it.userId == uid }.flatMap { it.pushTokens }.forEach { pushes += Push(it, data) }
}

/** Sends the changed message to every member (edits, deletes, view-once opened). */
fun Store.updated(c: Conv, x: Msg) =
    c.members.keys.forEach { hub.push(it, SocketFrame(type = "message_update", conversationId = c.id, message = messageView(c, x, it))) }

/** [uid] has read [c]: senders whose messages everyone has now read get `read`. */
fun Store.markRead(c: Conv, uid: String) {
    val now = Store.clock()
    val senders = HashSet<String>()
    for (x in c.messages) {
        if (x.m.senderId == uid || uid in x.readBy) continue
        x.readBy[uid] = now
        x.deliveredTo += uid
        senders += x.m.senderId
    }
    for (s in senders) {
        val all = c.messages.filter { it.m.senderId == s }.all { it.readBy.keys.containsAll(c.others(s)) }
        if (all) hub.push(s, SocketFrame(type = "read", conversationId = c.id, userId = uid))
    }
}

/** [uid]'s device has the messages now: senders hear `delivered` for those that reached everyone. */
fun Store.markDelivered(uid: String, only: Conv? = null) {
    for (c in only?.let { listOf(it) } ?: convsOf(uid)) {
        val reached = c.messages.filter { it.m.senderId != uid && it.deliveredTo.add(uid) }
        reached.filter { it.deliveredTo.containsAll(c.others(it.m.senderId)) }.groupBy { it.m.senderId }.forEach { (s, xs) ->
            hub.push(s, SocketFrame(type = "delivered", conversationId = c.id, messageIds = xs.map { it.m.id }))
        }
    }
}

/** One reaction per person: the same emoji again takes it back, another one replaces it. */
fun Store.react(uid: String, messageId: String, emoji: String) {
    val (c, x) = msg(messageId, uid)
    val mine = x.m.reactions.firstOrNull { it.userId == uid }
    val rest = x.m.reactions.filter { it.userId != uid }
    x.m = x.m.copy(reactions = if (mine?.emoji == emoji) rest else rest + MessageReaction(emoji, uid))
    c.members.keys.forEach {
        hub.push(it, SocketFrame(type = "reaction", conversationId = c.id, messageId = x.m.id, reactions = x.m.reactions))
    }
}

fun Store.setPinned(c: Conv, messageId: String?) {
    c.pinnedMessageId = messageId
    c.members.keys.forEach { uid ->
        val pinned = c.messages.firstOrNull { it.m.id == messageId }?.let { messageView(c, it, uid) }
        hub.push(uid, SocketFrame(type = "pin", conversationId = c.id, messageId = messageId, message = pinned))
    }
}

/** At [at], [uid] gets the `reminder` frame (and the push) for the message. */
fun Store.scheduleReminder(uid: String, id: String, c: Conv, x: Msg, at: Long) {
    reminders.schedule((at - System.currentTimeMillis()).coerceAtLeast(0)) {
        tx {
            val preview = x.m.text.take(120)
            hub.push(uid, SocketFrame(type = "reminder", callId = id, conversationId = c.id, messageId = x.m.id, text = preview))
            val data = mapOf("type" to "message_reminder", "reminderId" to id, "conversationId" to c.id, "messageId" to x.m.id, "body" to preview)
            sessions.values.filter { it.userId == uid }.flatMap { it.pushTokens }.forEach { pushes += Push(it, data) }
        }
    }
}

fun kindOf(mime: String) = when {
    mime.startsWith("image/") -> "image"
    mime.startsWith("video/") -> "video"
    mime.startsWith("audio/") -> "audio"
    else -> "file"
}

val link = Regex("https?://\\S+")
