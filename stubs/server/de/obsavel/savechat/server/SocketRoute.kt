// Stand-in chat server for tests and the start (stubs/server): the websocket at /ws?token=…, with
// chat frames (send, react, typing, read) and the call signalling relayed between the users of a call.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.SocketFrame
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.launch

private const val RING_MS = 45_000L
private const val GROUP_CALL_LIMIT = 8

fun Route.socketRoute(store: Store) {
    webSocket("/ws") {
        val token = call.token()
        val account = store.tx { accountOf(token) }
        if (account == null || token == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Sitzung abgelaufen"))
            return@webSocket
        }
        val conn = Conn(account.id, token)
        store.tx { connected(conn) }
        val writer = launch {
            for (f in conn.out) send(Frame.Text(wire.encodeToString(SocketFrame.serializer(), f)))
            close(CloseReason(CloseReason.Codes.NORMAL, "Sitzung beendet"))
        }
        try {
            for (frame in incoming) {
                val text = (frame as? Frame.Text)?.readText() ?: continue
                val f = runCatching { wire.decodeFromString(SocketFrame.serializer(), text) }.getOrNull() ?: continue
                store.tx {
                    try {
                        if (accountOf(token) == null) fail(401, "Sitzung abgelaufen.")
                        handle(conn, f)
                    } catch (e: Fail) {
                        conn.out.trySend(SocketFrame(type = "error", error = e.message, conversationId = f.conversationId, callId = f.callId))
                    }
                }
            }
        } finally {
            store.tx { disconnected(conn) }
            writer.cancel()
        }
    }
}

private fun Store.presence(uid: String) {
    val a = accounts[uid] ?: return
    hub.push(
        contactsOf(uid),
        SocketFrame(type = "presence", userId = uid, online = hub.isOnline(uid), dnd = a.user.dnd, lastSeen = if (a.user.showLastSeen) a.lastSeen else 0),
    )
}

private fun Store.connected(conn: Conn) {
    val first = !hub.isOnline(conn.userId)
    hub.conns += conn
    if (first) presence(conn.userId)
    markDelivered(conn.userId)
    val now = System.currentTimeMillis()
    groupCalls.values.filter { convs[it.conversationId]?.members?.containsKey(conn.userId) == true }.forEach {
        conn.out.trySend(SocketFrame(type = "gcall_update", conversationId = it.conversationId, callId = it.callId, video = it.video, participants = it.participants.toList()))
        if (conn.userId in it.ringing) it.ring?.takeIf { r -> (r.ringUntil ?: 0) > now }?.let { r -> conn.out.trySend(r) }
    }
    // A call that rings while the callee had no socket (woken by the push) reaches it now.
    calls.filter { it.calleeId == conn.userId && it.answeredAt == 0L && it.endedAt == 0L }
        .mapNotNull { it.offer?.takeIf { o -> (o.ringUntil ?: 0) > now } }.forEach { conn.out.trySend(it) }
}

private fun Store.disconnected(conn: Conn) {
    hub.conns -= conn
    if (!hub.isOnline(conn.userId)) {
        accounts[conn.userId]?.lastSeen = System.currentTimeMillis()
        presence(conn.userId)
    }
}

private fun Store.handle(conn: Conn, f: SocketFrame) {
    val uid = conn.userId
    when (f.type) {
        "send" -> {
            val c = conv(f.conversationId, uid)
            post(c, uid, f.text?.trim().orEmpty().ifEmpty { fail(400, "Die Nachricht ist leer.") }, f.replyTo)
        }
        "react" -> react(uid, f.messageId ?: fail(400, "Welche Nachricht?"), f.emoji ?: fail(400, "Welches Emoji?"))
        "typing" -> {
            val c = conv(f.conversationId, uid)
            hub.push(c.others(uid), SocketFrame(type = "typing", conversationId = c.id, typing = f.typing == true, userId = uid))
        }
        "read" -> markRead(conv(f.conversationId, uid), uid)
        "call_offer", "call_answer", "call_ice", "call_reject", "call_end", "call_media" -> callFrame(conn, f)
        "gcall_start", "gcall_join", "gcall_decline", "gcall_leave", "gcall_signal" -> groupCallFrame(conn, f)
    }
}

/** What the relayed frame looks like at the other end: from [uid], without the addressing. */
private fun SocketFrame.from(uid: String) = copy(userId = uid, to = null, target = null)

private fun Store.pushCall(uid: String, data: Map<String, String>): Boolean {
    val tokens = sessions.values.filter { it.userId == uid }.flatMap { it.pushTokens }
    tokens.forEach { pushes += Push(it, data) }
    return tokens.isNotEmpty()
}

private fun Store.callFrame(conn: Conn, f: SocketFrame) {
    val uid = conn.userId
    val to = f.to ?: f.target ?: fail(400, "An wen?")
    val callId = f.callId ?: fail(400, "Welcher Anruf?")
    var rec = calls.firstOrNull { it.callId == callId }
    if (rec == null) {
        if (f.type != "call_offer") return
        val callee = account(to)
        val end = { reason: String -> conn.out.trySend(SocketFrame(type = "call_end", userId = to, callId = callId, reason = reason)) }
        rec = CallRec(callId, uid, to, f.video == true)
        calls += rec
        rec.endedAt = rec.startedAt
        when {
            callee == null || blockedBetween(uid, to) -> { rec.status = "nicht_erreichbar"; end("nicht_erreichbar"); return }
            callee.user.dnd && uid !in callee.callAllow -> { rec.status = "nicht_stoeren"; end("nicht_stoeren"); return }
        }
        rec.endedAt = 0
        val ringUntil = System.currentTimeMillis() + RING_MS
        if (!hub.isOnline(to)) {
            val data = mapOf(
                "type" to "incoming_call", "callId" to callId, "expiresAt" to ringUntil.toString(),
                "senderName" to userView(uid).displayName, "video" to (f.video == true).toString(),
            )
            if (!pushCall(to, data)) { rec.status = "nicht_erreichbar"; rec.endedAt = Store.clock(); end("nicht_erreichbar"); return }
        }
        rec.offer = f.from(uid).copy(ringUntil = ringUntil)
        hub.push(to, rec.offer!!)
        return
    }
    if (uid != rec.callerId && uid != rec.calleeId) return
    if (to != rec.callerId && to != rec.calleeId) return
    when (f.type) {
        "call_answer" -> if (rec.answeredAt == 0L) {
            rec.answeredAt = Store.clock()
            rec.status = "angenommen"
            hub.push(uid, SocketFrame(type = "call_dismiss", callId = callId), except = conn)
        }
        "call_reject" -> if (rec.answeredAt == 0L && rec.endedAt == 0L) {
            rec.status = if (f.reason == "besetzt") "besetzt" else "abgelehnt"
            rec.endedAt = Store.clock()
            hub.push(uid, SocketFrame(type = "call_dismiss", callId = callId), except = conn)
        }
        "call_end" -> if (rec.endedAt == 0L) {
            rec.endedAt = Store.clock()
            if (rec.answeredAt == 0L) {
                hub.push(rec.calleeId, SocketFrame(type = "call_dismiss", callId = callId))
                pushCall(rec.calleeId, mapOf("type" to "missed_call", "callId" to callId, "senderName" to userView(rec.callerId).displayName, "video" to rec.video.toString()))
            }
        }
    }
    hub.push(to, f.from(uid))
}

private fun Store.callUpdate(g: GroupCallRec) = hub.push(
    convs[g.conversationId]?.members?.keys.orEmpty(),
    SocketFrame(type = "gcall_update", conversationId = g.conversationId, callId = g.callId, video = g.video, participants = g.participants.toList()),
)

private fun Store.joinCall(conn: Conn, g: GroupCallRec) {
    val uid = conn.userId
    val others = g.participants - uid
    if (uid !in g.participants && g.participants.size >= GROUP_CALL_LIMIT) {
        conn.out.trySend(SocketFrame(type = "gcall_full", conversationId = g.conversationId, callId = g.callId))
        return
    }
    g.ringing -= uid
    g.participants += uid
    conn.out.trySend(SocketFrame(type = "gcall_state", conversationId = g.conversationId, callId = g.callId, video = g.video, participants = others.toList()))
    hub.push(others, SocketFrame(type = "gcall_joined", conversationId = g.conversationId, callId = g.callId, userId = uid))
    hub.push(uid, SocketFrame(type = "gcall_dismiss", callId = g.callId), except = conn)
    callUpdate(g)
}

private fun Store.leaveCall(g: GroupCallRec, uid: String) {
    if (!g.participants.remove(uid)) return
    hub.push(g.participants, SocketFrame(type = "gcall_left", conversationId = g.conversationId, callId = g.callId, userId = uid))
    if (g.participants.isNotEmpty()) return callUpdate(g)
    groupCalls.remove(g.callId)
    val members = convs[g.conversationId]?.members?.keys.orEmpty()
    hub.push(members, SocketFrame(type = "gcall_ended", conversationId = g.conversationId, callId = g.callId))
    hub.push(members, SocketFrame(type = "gcall_update", conversationId = g.conversationId, participants = emptyList()))
}

private fun Store.groupCallFrame(conn: Conn, f: SocketFrame) {
    val uid = conn.userId
    if (f.type == "gcall_start") {
        val c = conv(f.conversationId, uid)
        if (!c.isGroup) fail(400, "Gruppenanrufe gibt es nur in Gruppen.")
        groupCalls.values.firstOrNull { it.conversationId == c.id }?.let { return joinCall(conn, it) }
        val g = GroupCallRec(Store.id(), c.id, f.video == true, uid)
        groupCalls[g.callId] = g
        g.ringing += c.others(uid)
        joinCall(conn, g)
        val ringUntil = System.currentTimeMillis() + RING_MS
        val name = userView(uid).displayName
        g.ring = SocketFrame(type = "gcall_ring", conversationId = c.id, callId = g.callId, text = name, video = g.video, ringUntil = ringUntil)
        hub.push(g.ringing, g.ring!!)
        g.ringing.filter { !hub.isOnline(it) }.forEach {
            pushCall(it, mapOf("type" to "incoming_group_call", "callId" to g.callId, "expiresAt" to ringUntil.toString(),
                "senderName" to name, "groupTitle" to c.title, "video" to g.video.toString()))
        }
        return
    }
    val g = groupCalls[f.callId]
    if (g == null || convs[g.conversationId]?.members?.containsKey(uid) != true) {
        conn.out.trySend(SocketFrame(type = "gcall_ended", callId = f.callId))
        return
    }
    when (f.type) {
        "gcall_join" -> joinCall(conn, g)
        "gcall_decline" -> { g.ringing -= uid; hub.push(uid, SocketFrame(type = "gcall_dismiss", callId = g.callId), except = conn) }
        "gcall_leave" -> leaveCall(g, uid)
        "gcall_signal" -> {
            val target = f.target ?: f.to ?: fail(400, "An wen?")
            if (uid in g.participants && target in g.participants) hub.push(target, f.from(uid))
        }
    }
}
