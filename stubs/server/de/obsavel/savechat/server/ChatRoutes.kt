// Stand-in chat server for tests and the start (stubs/server): chats, messages, media, groups and polls.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.ConversationFlagRequest
import de.obsavel.savechat.data.model.ConversationOverview
import de.obsavel.savechat.data.model.CreateConversationRequest
import de.obsavel.savechat.data.model.CreateGroupRequest
import de.obsavel.savechat.data.model.DeleteMessageRequest
import de.obsavel.savechat.data.model.EditMessageRequest
import de.obsavel.savechat.data.model.ForwardRequest
import de.obsavel.savechat.data.model.GroupAdminRequest
import de.obsavel.savechat.data.model.GroupInvite
import de.obsavel.savechat.data.model.GroupMembersRequest
import de.obsavel.savechat.data.model.GroupTitleRequest
import de.obsavel.savechat.data.model.InvitePreview
import de.obsavel.savechat.data.model.LocationRequest
import de.obsavel.savechat.data.model.MessageInfo
import de.obsavel.savechat.data.model.MessageReader
import de.obsavel.savechat.data.model.MessageReminder
import de.obsavel.savechat.data.model.PinRequest
import de.obsavel.savechat.data.model.PollRequest
import de.obsavel.savechat.data.model.ReminderRequest
import de.obsavel.savechat.data.model.ScreenshotRequest
import de.obsavel.savechat.data.model.SendMessageRequest
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.StarRequest
import de.obsavel.savechat.data.model.StarredItem
import de.obsavel.savechat.data.model.VoteRequest
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

private const val PAGE = 50
private const val GROUP_LIMIT = 256

private fun Store.admin(c: Conv, uid: String): Conv {
    if (!c.isGroup) fail(400, "Das ist keine Gruppe.")
    if (c.members[uid]?.role != "admin") fail(403, "Das dürfen nur Admins der Gruppe.")
    return c
}

/** Tells everyone in [c] (and [also], e.g. someone removed) that the group changed. */
private fun Store.groupChanged(c: Conv, also: Collection<String> = emptyList()) =
    hub.push(c.members.keys + also, SocketFrame(type = "group", conversationId = c.id))

private fun Store.join(c: Conv, uid: String, role: String = "member") {
    if (uid in c.members) return
    if (c.members.size >= GROUP_LIMIT) fail(409, "Die Gruppe ist voll.")
    c.members[uid] = Member(uid, role, Store.clock())
}

/** Removes [uid]; the oldest member becomes admin when the last admin goes, an empty group is gone. */
private fun Store.leave(c: Conv, uid: String, byId: String) {
    c.members.remove(uid) ?: return
    if (c.members.isEmpty()) { convs.remove(c.id); return }
    if (c.members.values.none { it.role == "admin" }) c.members.values.first().role = "admin"
    systemMessage(c, byId, if (uid == byId) "${userView(uid).displayName} hat die Gruppe verlassen." else "${userView(uid).displayName} wurde entfernt.")
    groupChanged(c, listOf(uid))
}

/** A raw upload: the bytes are the body, the file's details come in the query. */
private suspend fun ApplicationCall.upload(): Triple<ByteArray, String, String> {
    val bytes = receive<ByteArray>()
    val mime = query("mime") ?: request.contentType().withoutParameters().toString().takeIf { it != "*/*" } ?: "application/octet-stream"
    return Triple(bytes, query("name") ?: "datei", mime)
}

fun Route.chatRoutes(store: Store) {
    get("/api/conversations") {
        val a = call.me(store)
        call.respond(store.tx {
            convsOf(a.id).map { convView(it, a.id) }
                .sortedWith(compareByDescending<de.obsavel.savechat.data.model.Conversation> { it.pinned }.thenByDescending { it.lastMessage?.sentAt ?: 0L })
        })
    }
    post("/api/conversations") {
        val req = call.body<CreateConversationRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val peer = account(req.peerId) ?: fail(404, "Dieses Konto gibt es nicht.")
            if (peer.id == a.id) fail(400, "Mit dir selbst kannst du keinen Chat öffnen.")
            if (blockedBetween(a.id, peer.id)) fail(403, "Du kannst dieser Person keine Nachrichten schicken.")
            val c = dm(a.id, peer.id) ?: Conv(Store.id(), false, "").also {
                it.members[a.id] = Member(a.id, "member", Store.clock())
                it.members[peer.id] = Member(peer.id, "member", Store.clock())
                convs[it.id] = it
            }
            convView(c, a.id)
        })
    }
    get("/api/conversations/{id}/messages") {
        val a = call.me(store)
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            val shown = visible(c, a.id)
            val limit = call.query("limit")?.toIntOrNull() ?: PAGE
            val end = call.query("before")?.let { b -> shown.indexOfFirst { it.m.id == b }.takeIf { it >= 0 } } ?: shown.size
            var start = (end - limit).coerceAtLeast(0)
            call.query("include")?.let { inc -> shown.indexOfFirst { it.m.id == inc }.takeIf { it in 0 until start }?.let { start = it } }
            markDelivered(a.id, c)
            shown.subList(start, end).map { messageView(c, it, a.id) }
        })
    }
    post("/api/conversations/{id}/messages") {
        val req = call.body<SendMessageRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val text = req.text.trim().ifEmpty { fail(400, "Die Nachricht ist leer.") }
            val c = conv(call.path("id"), a.id)
            messageView(c, post(c, a.id, text, req.replyTo), a.id)
        })
    }
    post("/api/conversations/{id}/read") {
        val a = call.me(store)
        store.tx { markRead(conv(call.path("id"), a.id), a.id) }
        call.respond(ok)
    }
    post("/api/conversations/{id}/flags") {
        val req = call.body<ConversationFlagRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            val me = c.members.getValue(a.id)
            when (req.field) {
                "archived" -> me.archived = req.value
                "pinned" -> me.pinned = req.value
                "muted" -> me.muted = req.value
                else -> fail(400, "Unbekannte Einstellung.")
            }
            hub.push(a.id, SocketFrame(type = req.field, conversationId = c.id))
            convView(c, a.id)
        })
    }
    put("/api/conversations/{id}/pin") {
        val req = call.body<PinRequest>()
        val a = call.me(store)
        store.tx {
            val c = conv(call.path("id"), a.id)
            if (req.messageId != null) msg(req.messageId, a.id).takeIf { it.first === c } ?: fail(404, "Nachricht nicht gefunden.")
            setPinned(c, req.messageId)
        }
        call.respond(ok)
    }
    post("/api/conversations/{id}/location") {
        val req = call.body<LocationRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            if (req.latitude !in -90.0..90.0 || req.longitude !in -180.0..180.0) fail(400, "Ungültiger Standort.")
            val c = conv(call.path("id"), a.id)
            messageView(c, post(c, a.id, "${req.latitude},${req.longitude}", req.replyTo) { it.copy(kind = "location") }, a.id)
        })
    }
    get("/api/conversations/{id}/overview") {
        val a = call.me(store)
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            val shown = visible(c, a.id).filter { !it.m.deleted && !it.m.viewOnce }.map { messageView(c, it, a.id) }.reversed()
            ConversationOverview(
                media = shown.filter { it.kind == "image" || it.kind == "video" },
                files = shown.filter { it.kind == "file" || it.kind == "audio" },
                links = shown.filter { it.kind == "text" && link.containsMatchIn(it.text) },
            )
        })
    }
    get("/api/conversations/{id}/search") {
        val a = call.me(store)
        val q = call.query("q")?.trim().orEmpty()
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            if (q.isEmpty()) emptyList() else visible(c, a.id)
                .filter { !it.m.deleted && it.m.kind != "system" && it.m.text.contains(q, ignoreCase = true) }
                .map { messageView(c, it, a.id) }
        })
    }
    put("/api/conversations/{id}/screenshots") {
        val req = call.body<ScreenshotRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            if (c.isGroup) admin(c, a.id)
            c.screenshotsBlocked = req.blocked
            groupChanged(c)
            convView(c, a.id)
        })
    }
    post("/api/conversations/{id}/media") {
        val (bytes, name, mime) = call.upload()
        val a = call.me(store)
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            val m = storeMedia(a.id, name, mime, bytes)
            val ttl = call.query("ttl")?.toLongOrNull() ?: 0
            val x = post(c, a.id, call.query("caption")?.trim().orEmpty()) {
                it.copy(
                    kind = call.query("kind") ?: kindOf(mime), mediaId = m.id, mediaName = name, mediaMime = mime,
                    mediaSize = bytes.size.toLong(), mediaDurationMs = call.query("durationMs")?.toLongOrNull() ?: 0,
                    waveform = call.query("waveform"), viewOnce = call.query("viewOnce") == "true",
                    expiresAt = if (ttl > 0) it.sentAt + ttl * 1000 else 0,
                )
            }
            if (call.query("hide") == "true") x.hiddenFor += a.id
            messageView(c, x, a.id)
        })
    }
    get("/api/media/{id}") {
        call.me(store)
        val m = store.tx { media[call.path("id")] } ?: fail(404, "Datei nicht gefunden.")
        call.response.headers.append(HttpHeaders.ContentDisposition, "inline; filename=\"${m.name.replace("\"", "")}\"")
        call.respondBytes(m.bytes, mimeType(m.mime))
    }
    patch("/api/messages/{id}") {
        val req = call.body<EditMessageRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val (c, x) = msg(call.path("id"), a.id)
            if (x.m.senderId != a.id || x.m.deleted) fail(403, "Du kannst nur deine eigenen Nachrichten bearbeiten.")
            x.m = x.m.copy(text = req.text.trim().ifEmpty { fail(400, "Die Nachricht ist leer.") }, editedAt = Store.clock())
            updated(c, x)
            messageView(c, x, a.id)
        })
    }
    delete("/api/messages/{id}") {
        val forAll = call.query("forAll")?.toBoolean() ?: runCatching { call.body<DeleteMessageRequest>().forAll }.getOrDefault(false)
        val a = call.me(store)
        store.tx {
            val (c, x) = msg(call.path("id"), a.id)
            if (!forAll) {
                x.hiddenFor += a.id
            } else {
                if (x.m.senderId != a.id && c.members[a.id]?.role != "admin") fail(403, "Du kannst nur deine eigenen Nachrichten für alle löschen.")
                x.m = x.m.copy(deleted = true, text = "", kind = "text", mediaId = null, mediaName = null, mediaMime = null, mediaSize = 0, waveform = null, pollId = null, eventId = null)
                updated(c, x)
                if (c.pinnedMessageId == x.m.id) setPinned(c, null)
            }
        }
        call.respond(ok)
    }
    post("/api/messages/{id}/forward") {
        val req = call.body<ForwardRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val (_, x) = msg(call.path("id"), a.id)
            if (x.m.deleted || x.m.viewOnce) fail(400, "Diese Nachricht lässt sich nicht weiterleiten.")
            val target = conv(req.conversationId, a.id)
            val src = x.m
            messageView(target, post(target, a.id, src.text) {
                it.copy(
                    kind = src.kind, mediaId = src.mediaId, mediaName = src.mediaName, mediaMime = src.mediaMime,
                    mediaSize = src.mediaSize, mediaDurationMs = src.mediaDurationMs, waveform = src.waveform, forwarded = true,
                )
            }, a.id)
        })
    }
    put("/api/messages/{id}/star") {
        val req = call.body<StarRequest>()
        val a = call.me(store)
        store.tx { msg(call.path("id"), a.id).second.starredBy.let { if (req.starred) it += a.id else it -= a.id } }
        call.respond(ok)
    }
    post("/api/messages/{id}/open") {
        val a = call.me(store)
        call.respond(store.tx {
            val (c, x) = msg(call.path("id"), a.id)
            if (!x.m.viewOnce) fail(400, "Das ist keine Einmal-Ansicht.")
            if (x.m.senderId != a.id) {
                if (!x.openedBy.add(a.id)) fail(410, "Schon angesehen.")
                if (x.m.openedAt == 0L) x.m = x.m.copy(openedAt = Store.clock())
                updated(c, x)
            }
            messageView(c, x, a.id).copy(openedAt = x.m.openedAt)
        })
    }
    get("/api/messages/{id}/info") {
        val a = call.me(store)
        call.respond(store.tx {
            val (c, x) = msg(call.path("id"), a.id)
            val others = c.others(x.m.senderId)
            MessageInfo(
                readBy = x.readBy.filterKeys { it in others }.map { (uid, at) -> MessageReader(userView(uid, a.id), at) },
                notYet = (others - x.readBy.keys).map { userView(it, a.id) },
            )
        })
    }
    post("/api/messages/{id}/remind") {
        val req = call.body<ReminderRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val (c, x) = msg(call.path("id"), a.id)
            val r = MessageReminder(Store.id(), x.m.id, c.id, req.at, x.m.text.take(120))
            scheduleReminder(a.id, r.id, c, x, req.at)
            r
        })
    }
    get("/api/search") {
        val a = call.me(store)
        val q = call.query("q")?.trim().orEmpty()
        val filter = call.query("filter")?.takeIf { it.isNotEmpty() }
        call.respond(store.tx {
            convsOf(a.id).flatMap { c ->
                val peer = convView(c, a.id).peer
                visible(c, a.id).filter { x ->
                    val m = x.m
                    !m.deleted && m.kind != "system" && !m.viewOnce && (q.isEmpty() || m.text.contains(q, true) || m.mediaName?.contains(q, true) == true) &&
                        when (filter) {
                            "media" -> m.kind == "image" || m.kind == "video"
                            "file" -> m.kind == "file" || m.kind == "audio"
                            "link" -> link.containsMatchIn(m.text)
                            else -> q.isNotEmpty()
                        }
                }.map { StarredItem(messageView(c, it, a.id), peer) }
            }.sortedByDescending { it.message.sentAt }
        })
    }
    get("/api/starred") {
        val a = call.me(store)
        call.respond(store.tx {
            convsOf(a.id).flatMap { c ->
                val peer = convView(c, a.id).peer
                visible(c, a.id).filter { a.id in it.starredBy && !it.m.deleted }.map { StarredItem(messageView(c, it, a.id), peer) }
            }.sortedByDescending { it.message.sentAt }
        })
    }
    get("/api/tiles/{z}/{x}/{y}") {
        call.me(store)
        val (z, x, y) = listOf("z", "x", "y").map { call.path(it).removeSuffix(".png").toIntOrNull() ?: fail(400, "Ungültige Kachel.") }
        if (z !in 0..19 || x !in 0 until (1 shl z) || y !in 0 until (1 shl z)) fail(404, "Diese Kachel gibt es nicht.")
        call.respondBytes(tile(x, y), io.ktor.http.ContentType.Image.PNG)
    }
    groupRoutes(store)
}

/** A map tile drawn here (there is no map service): a plain land colour with street lines. */
private fun tile(x: Int, y: Int): ByteArray {
    val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = if ((x + y) % 2 == 0) Color(0xEE, 0xEA, 0xE2) else Color(0xE8, 0xE4, 0xDA)
    g.fillRect(0, 0, 256, 256)
    g.color = Color.WHITE
    g.fillRect(0, 120, 256, 14)
    g.fillRect(120, 0, 14, 256)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private fun Route.groupRoutes(store: Store) {
    post("/api/groups") {
        val req = call.body<CreateGroupRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val title = req.title.trim().ifEmpty { fail(400, "Bitte einen Gruppennamen eingeben.") }
            val c = Conv(Store.id(), true, title)
            c.members[a.id] = Member(a.id, "admin", Store.clock())
            req.memberIds.filter { account(it) != null && !blockedBetween(a.id, it) }.forEach { join(c, it) }
            convs[c.id] = c
            systemMessage(c, a.id, "${a.user.displayName} hat die Gruppe „$title“ erstellt.")
            groupChanged(c)
            convView(c, a.id)
        })
    }
    put("/api/groups/{id}/title") {
        val req = call.body<GroupTitleRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val c = admin(conv(call.path("id"), a.id), a.id)
            c.title = req.title.trim().ifEmpty { fail(400, "Bitte einen Gruppennamen eingeben.") }
            groupChanged(c)
            convView(c, a.id)
        })
    }
    post("/api/groups/{id}/members") {
        val req = call.body<GroupMembersRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val c = admin(conv(call.path("id"), a.id), a.id)
            req.userIds.filter { account(it) != null && it !in c.members }.forEach {
                join(c, it)
                systemMessage(c, a.id, "${userView(it).displayName} wurde hinzugefügt.")
            }
            groupChanged(c)
            convView(c, a.id)
        })
    }
    delete("/api/groups/{id}/members/{uid}") {
        val a = call.me(store)
        call.respond(store.tx {
            val c = admin(conv(call.path("id"), a.id), a.id)
            if (call.path("uid") !in c.members) fail(404, "Diese Person ist nicht in der Gruppe.")
            leave(c, call.path("uid"), a.id)
            convView(c, a.id)
        })
    }
    put("/api/groups/{id}/members/{uid}/admin") {
        val req = call.body<GroupAdminRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val c = admin(conv(call.path("id"), a.id), a.id)
            val m = c.members[call.path("uid")] ?: fail(404, "Diese Person ist nicht in der Gruppe.")
            if (!req.admin && c.members.values.count { it.role == "admin" } == 1 && m.role == "admin") fail(409, "Die Gruppe braucht mindestens einen Admin.")
            m.role = if (req.admin) "admin" else "member"
            groupChanged(c)
            convView(c, a.id)
        })
    }
    post("/api/groups/{id}/avatar") {
        val bytes = call.receive<ByteArray>()
        val a = call.me(store)
        call.respond(store.tx {
            val c = admin(conv(call.path("id"), a.id), a.id)
            c.avatarId = storeMedia(a.id, "gruppe", call.request.contentType().withoutParameters().toString(), bytes).id
            groupChanged(c)
            convView(c, a.id)
        })
    }
    post("/api/groups/{id}/leave") {
        val a = call.me(store)
        store.tx {
            val c = conv(call.path("id"), a.id)
            if (!c.isGroup) fail(400, "Das ist keine Gruppe.")
            leave(c, a.id, a.id)
        }
        call.respond(ok)
    }
    post("/api/groups/{id}/invite") {
        val a = call.me(store)
        call.respond(store.tx {
            val c = admin(conv(call.path("id"), a.id), a.id)
            c.inviteToken = Store.token().take(16)
            GroupInvite(c.inviteToken)
        })
    }
    delete("/api/groups/{id}/invite") {
        val a = call.me(store)
        store.tx { admin(conv(call.path("id"), a.id), a.id).inviteToken = null }
        call.respond(ok)
    }
    get("/api/invites/{token}") {
        val a = call.me(store)
        call.respond(store.tx {
            val c = convs.values.firstOrNull { it.inviteToken == call.path("token") } ?: fail(404, "Der Einladungslink ist ungültig oder abgelaufen.")
            InvitePreview(c.id, c.title, c.avatarId, c.members.size, a.id in c.members)
        })
    }
    post("/api/invites/{token}/join") {
        val a = call.me(store)
        call.respond(store.tx {
            val c = convs.values.firstOrNull { it.inviteToken == call.path("token") } ?: fail(404, "Der Einladungslink ist ungültig oder abgelaufen.")
            if (a.id !in c.members) {
                join(c, a.id)
                systemMessage(c, a.id, "${a.user.displayName} ist über den Einladungslink beigetreten.")
                groupChanged(c)
            }
            convView(c, a.id)
        })
    }
    post("/api/conversations/{id}/polls") {
        val req = call.body<PollRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            val question = req.question.trim().ifEmpty { fail(400, "Bitte eine Frage eingeben.") }
            val options = req.options.map { it.trim() }.filter { it.isNotEmpty() }
            if (options.size < 2) fail(400, "Eine Umfrage braucht mindestens zwei Antworten.")
            val p = PollRec(Store.id(), c.id, a.id, question, req.multi, req.anonymous, options.map { Store.id() to it })
            polls[p.id] = p
            post(c, a.id, question) { it.copy(kind = "poll", pollId = p.id) }
            pollView(p, a.id)
        })
    }
    get("/api/polls/{id}") {
        val a = call.me(store)
        call.respond(store.tx { pollView(poll(call.path("id"), a.id), a.id) })
    }
    post("/api/polls/{id}/vote") {
        val req = call.body<VoteRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val p = poll(call.path("id"), a.id)
            if (p.closed) fail(409, "Die Umfrage ist beendet.")
            val ids = req.optionIds.toSet()
            if (!p.options.map { it.first }.containsAll(ids)) fail(400, "Diese Antwort gibt es nicht.")
            if (!p.multi && ids.size > 1) fail(400, "Hier ist nur eine Antwort möglich.")
            if (ids.isEmpty()) p.votes.remove(a.id) else p.votes[a.id] = ids
            pollChanged(p)
            pollView(p, a.id)
        })
    }
    post("/api/polls/{id}/close") {
        val a = call.me(store)
        call.respond(store.tx {
            val p = poll(call.path("id"), a.id)
            if (p.createdBy != a.id) fail(403, "Nur wer die Umfrage gestellt hat, kann sie beenden.")
            p.closed = true
            pollChanged(p)
            pollView(p, a.id)
        })
    }
}

private fun Store.poll(id: String, uid: String): PollRec =
    polls[id]?.takeIf { convs[it.conversationId]?.members?.containsKey(uid) == true } ?: fail(404, "Umfrage nicht gefunden.")

private fun Store.pollChanged(p: PollRec) =
    hub.push(convs[p.conversationId]?.members?.keys.orEmpty(), SocketFrame(type = "poll", conversationId = p.conversationId, messageId = p.id))
