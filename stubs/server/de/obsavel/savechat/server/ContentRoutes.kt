// Stand-in chat server for tests and the start (stubs/server): events, stories, ideas, announcements,
// admin reports, link previews, the app version with its update file, TURN credentials, call history and points.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.AdminReportsResponse
import de.obsavel.savechat.data.model.AdminRequest
import de.obsavel.savechat.data.model.Announcement
import de.obsavel.savechat.data.model.AppVersion
import de.obsavel.savechat.data.model.CallEntry
import de.obsavel.savechat.data.model.EventRequest
import de.obsavel.savechat.data.model.IdeaCommentRequest
import de.obsavel.savechat.data.model.LinkPreview
import de.obsavel.savechat.data.model.PointsSummary
import de.obsavel.savechat.data.model.Report
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.StoryGroup
import de.obsavel.savechat.data.model.StoryReplyRequest
import de.obsavel.savechat.data.model.StoryTextRequest
import de.obsavel.savechat.data.model.StoryView
import de.obsavel.savechat.data.model.TurnCredentials
import io.ktor.http.ContentType
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** What an operator does, for tests and the start: post an announcement to everyone. */
fun Store.announce(title: String, text: String): String = tx {
    val a = AnnouncementRec(Store.id(), title, text)
    announcements += a
    hub.pushAll(SocketFrame(type = "announcement", messageId = a.id))
    a.id
}

/** What an operator does: switch the maintenance note; every open app refreshes it. */
fun Store.setMaintenance(info: de.obsavel.savechat.data.model.MaintenanceInfo) = tx {
    maintenance = info
    hub.pushAll(SocketFrame(type = "maintenance"))
}

/** What an operator does: set a user's points tally; that user's app reloads its points card. */
fun Store.setPoints(userId: String, summary: PointsSummary) = tx {
    points[userId] = summary
    hub.push(userId, SocketFrame(type = "points"))
}

/** What an operator does: publish a version and its APK file for the in-app update. */
fun Store.publish(version: AppVersion, file: ByteArray) = tx {
    appVersion = version.copy(sizeBytes = file.size.toLong())
    apk = file
}

private fun Store.event(id: String, uid: String): EventRec =
    events[id]?.takeIf { convs[it.conversationId]?.members?.containsKey(uid) == true } ?: fail(404, "Termin nicht gefunden.")

private fun Store.eventChanged(e: EventRec) =
    hub.push(convs[e.conversationId]?.members?.keys.orEmpty(), SocketFrame(type = "event", conversationId = e.conversationId, messageId = e.id))

private fun EventRec.fill(req: EventRequest) {
    title = req.title.trim().ifEmpty { fail(400, "Bitte einen Titel eingeben.") }
    if (req.endsAt != 0L && req.endsAt < req.startsAt) fail(400, "Das Ende liegt vor dem Beginn.")
    description = req.description.trim(); location = req.location.trim()
    startsAt = req.startsAt; endsAt = req.endsAt; allDay = req.allDay
}

private fun Store.mayChange(e: EventRec, uid: String) {
    if (e.createdBy != uid && convs[e.conversationId]?.members?.get(uid)?.role != "admin") {
        fail(403, "Nur wer den Termin angelegt hat, kann ihn ändern.")
    }
}

/** Friends see each other's stories; [uid]'s own come first. */
private fun Store.storyAudience(uid: String) = friendIds(uid) + uid

private fun Store.story(id: String, uid: String): StoryRec =
    stories.firstOrNull { it.id == id && it.expiresAt > System.currentTimeMillis() && (it.userId == uid || areFriends(it.userId, uid)) }
        ?: fail(404, "Diese Story gibt es nicht mehr.")

private fun Store.idea(id: String, a: Account): IdeaRec =
    ideas[id]?.takeIf { it.authorId == a.id || a.admin } ?: fail(404, "Diese Idee gibt es nicht.")

private fun Store.ideaChanged(i: IdeaRec) =
    hub.push(accounts.values.filter { it.admin }.map { it.id } + i.authorId, SocketFrame(type = "idea", messageId = i.id))

private fun Store.adminCheck(password: String?) {
    if (password != adminPassword) fail(403, "Das Admin-Passwort ist falsch.")
}

private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NORMAL).build()
private val previews = java.util.concurrent.ConcurrentHashMap<String, Triple<LinkPreview, String?, String?>>()

private fun meta(html: String, key: String): String? =
    Regex("<meta[^>]+(?:property|name)=[\"']$key[\"'][^>]*content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)
        ?: Regex("<meta[^>]+content=[\"']([^\"']*)[\"'][^>]*(?:property|name)=[\"']$key[\"']", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)

/** Fetches the page once and reads its title, description, image and icon. */
private fun preview(url: String): Triple<LinkPreview, String?, String?> = previews.getOrPut(url) {
    val uri = runCatching { URI(url) }.getOrNull()?.takeIf { it.scheme == "http" || it.scheme == "https" } ?: fail(400, "Ungültiger Link.")
    val html = runCatching {
        http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString()).body()
    }.getOrNull() ?: fail(502, "Die Seite ist nicht erreichbar.")
    val title = meta(html, "og:title") ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()
    val image = meta(html, "og:image")?.let { uri.resolve(it).toString() }
    val icon = Regex("<link[^>]+rel=[\"'][^\"']*icon[^\"']*[\"'][^>]*href=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).find(html)
        ?.groupValues?.get(1)?.let { uri.resolve(it).toString() }
    Triple(
        LinkPreview(
            url = url, title = title, description = meta(html, "og:description") ?: meta(html, "description"),
            hasImage = image != null, site = meta(html, "og:site_name"), hasIcon = icon != null, domain = uri.host?.removePrefix("www."),
        ),
        image, icon,
    )
}

private fun fetchBytes(url: String?): Pair<ByteArray, String> {
    url ?: fail(404, "Kein Bild.")
    val r = runCatching {
        http.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofByteArray())
    }.getOrNull()?.takeIf { it.statusCode() in 200..299 } ?: fail(502, "Das Bild ist nicht erreichbar.")
    return r.body() to r.headers().firstValue("Content-Type").orElse("image/png")
}

fun Route.contentRoutes(store: Store) {
    post("/api/conversations/{id}/events") {
        val req = call.body<EventRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val c = conv(call.path("id"), a.id)
            val e = EventRec(Store.id(), c.id, a.id).apply { fill(req); rsvps[a.id] = "yes" }
            events[e.id] = e
            post(c, a.id, e.title) { it.copy(kind = "event", eventId = e.id) }
            eventView(e, a.id)
        })
    }
    get("/api/events") {
        val a = call.me(store)
        call.respond(store.tx {
            events.values.filter { !it.deleted && convs[it.conversationId]?.members?.containsKey(a.id) == true }
                .sortedBy { it.startsAt }.map { eventView(it, a.id) }
        })
    }
    get("/api/events/{id}") {
        val a = call.me(store)
        call.respond(store.tx { eventView(event(call.path("id"), a.id), a.id) })
    }
    put("/api/events/{id}") {
        val req = call.body<EventRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val e = event(call.path("id"), a.id)
            mayChange(e, a.id)
            if (e.deleted) fail(409, "Der Termin ist abgesagt.")
            e.fill(req)
            eventChanged(e)
            eventView(e, a.id)
        })
    }
    delete("/api/events/{id}") {
        val a = call.me(store)
        call.respond(store.tx {
            val e = event(call.path("id"), a.id)
            mayChange(e, a.id)
            e.deleted = true
            eventChanged(e)
            eventView(e, a.id)
        })
    }
    post("/api/events/{id}/rsvp") {
        val status = call.fields().str("status")
        val a = call.me(store)
        call.respond(store.tx {
            val e = event(call.path("id"), a.id)
            if (status !in setOf("yes", "maybe", "no")) fail(400, "Bitte zu-, vielleicht oder absagen.")
            if (e.deleted) fail(409, "Der Termin ist abgesagt.")
            e.rsvps[a.id] = status!!
            eventChanged(e)
            eventView(e, a.id)
        })
    }
    get("/api/me/points") {
        val a = call.me(store)
        call.respond(store.tx { points[a.id] ?: PointsSummary(enabled = false) })
    }
    get("/api/stories") {
        val a = call.me(store)
        call.respond(store.tx {
            val now = System.currentTimeMillis()
            storyAudience(a.id).mapNotNull { uid ->
                val own = stories.filter { it.userId == uid && it.expiresAt > now }
                if (own.isEmpty() || account(uid) == null) null else StoryGroup(userView(uid, a.id), own.map { storyView(it, a.id) })
            }.sortedWith(compareByDescending<StoryGroup> { it.user.id == a.id }.thenByDescending { g -> g.stories.maxOf { it.createdAt } })
        })
    }
    post("/api/stories/text") {
        val req = call.body<StoryTextRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val text = req.text.trim().ifEmpty { fail(400, "Die Story ist leer.") }
            val s = StoryRec(Store.id(), a.id, null, null, text, req.background)
            stories += s
            hub.push(storyAudience(a.id), SocketFrame(type = "stories", userId = a.id))
            storyView(s, a.id)
        })
    }
    post("/api/stories/media") {
        val bytes = call.receive<ByteArray>()
        val a = call.me(store)
        call.respond(store.tx {
            val mime = call.query("mime") ?: call.request.contentType().withoutParameters().toString()
            if (!mime.startsWith("image/") && !mime.startsWith("video/")) fail(400, "Eine Story braucht ein Bild oder Video.")
            val m = storeMedia(a.id, call.query("name") ?: "story", mime, bytes)
            val s = StoryRec(Store.id(), a.id, m.id, mime, call.query("text")?.trim().orEmpty(), "#0f172a")
            stories += s
            hub.push(storyAudience(a.id), SocketFrame(type = "stories", userId = a.id))
            storyView(s, a.id)
        })
    }
    post("/api/stories/{id}/view") {
        val a = call.me(store)
        store.tx { story(call.path("id"), a.id).let { if (it.userId != a.id) it.views.putIfAbsent(a.id, Store.clock()) } }
        call.respond(ok)
    }
    get("/api/stories/{id}/views") {
        val a = call.me(store)
        call.respond(store.tx {
            val s = story(call.path("id"), a.id)
            if (s.userId != a.id) fail(403, "Nur deine eigenen Stories zeigen, wer sie gesehen hat.")
            s.views.map { (uid, at) -> StoryView(userView(uid, a.id), at) }.sortedByDescending { it.viewedAt }
        })
    }
    post("/api/stories/{id}/reply") {
        val req = call.body<StoryReplyRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val s = story(call.path("id"), a.id)
            if (s.userId == a.id) fail(400, "Auf deine eigene Story kannst du nicht antworten.")
            val text = req.text.trim().ifEmpty { fail(400, "Die Nachricht ist leer.") }
            val c = dm(a.id, s.userId) ?: Conv(Store.id(), false, "").also {
                it.members[a.id] = Member(a.id, "member", Store.clock())
                it.members[s.userId] = Member(s.userId, "member", Store.clock())
                convs[it.id] = it
            }
            val x = post(c, a.id, text) {
                it.copy(storyId = s.id, storyMediaId = s.mediaId, storyMime = s.mime, storyText = s.text, storyBackground = s.background)
            }
            messageView(c, x, a.id)
        })
    }
    delete("/api/stories/{id}") {
        val a = call.me(store)
        store.tx {
            val s = story(call.path("id"), a.id)
            if (s.userId != a.id) fail(403, "Das ist nicht deine Story.")
            stories.remove(s)
            hub.push(storyAudience(a.id), SocketFrame(type = "stories", userId = a.id))
        }
        call.respond(ok)
    }
    get("/api/ideas") {
        val a = call.me(store)
        call.respond(store.tx {
            ideas.values.filter { it.authorId == a.id || a.admin }.sortedByDescending { it.updatedAt }.map { ideaView(it, a.id) }
        })
    }
    post("/api/ideas") {
        val f = call.fields()
        val a = call.me(store)
        call.respond(store.tx {
            val title = f.str("title")?.trim().orEmpty().ifEmpty { fail(400, "Bitte einen Titel eingeben.") }
            val i = IdeaRec(Store.id(), a.id, title, f.str("body")?.trim().orEmpty())
            ideas[i.id] = i
            ideaChanged(i)
            ideaDetail(i, a.id)
        })
    }
    get("/api/ideas/{id}") {
        val a = call.me(store)
        call.respond(store.tx {
            val i = idea(call.path("id"), a)
            val detail = ideaDetail(i, a.id)
            if (i.authorId == a.id) i.authorReadAt = Store.clock()
            detail
        })
    }
    post("/api/ideas/{id}/comments") {
        val req = call.body<IdeaCommentRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val i = idea(call.path("id"), a)
            if (i.status == "withdrawn") fail(409, "Die Idee wurde zurückgezogen.")
            i.comments += CommentRec(Store.id(), a.id, a.admin, req.text.trim().ifEmpty { fail(400, "Der Kommentar ist leer.") })
            i.updatedAt = Store.clock()
            if (i.authorId == a.id) i.authorReadAt = i.updatedAt
            ideaChanged(i)
            ideaDetail(i, a.id)
        })
    }
    delete("/api/ideas/comments/{id}") {
        val a = call.me(store)
        store.tx {
            val i = ideas.values.firstOrNull { i -> i.comments.any { it.id == call.path("id") } } ?: fail(404, "Kommentar nicht gefunden.")
            val c = i.comments.first { it.id == call.path("id") }
            if (c.authorId != a.id && !a.admin) fail(403, "Du kannst nur deine eigenen Kommentare löschen.")
            i.comments.remove(c)
            ideaChanged(i)
        }
        call.respond(ok)
    }
    delete("/api/ideas/{id}") {
        val a = call.me(store)
        store.tx {
            val i = idea(call.path("id"), a)
            if (i.authorId != a.id) fail(403, "Nur wer die Idee eingereicht hat, kann sie zurückziehen.")
            ideas.remove(i.id)
            ideaChanged(i)
        }
        call.respond(ok)
    }
    get("/api/announcements/unseen") {
        val a = call.me(store)
        call.respond(store.tx {
            announcements.filter { a.id !in it.seenBy && it.createdAt >= a.createdAt }.map { Announcement(it.id, it.title, it.text, it.createdAt) }
        })
    }
    post("/api/announcements/{id}/seen") {
        val a = call.me(store)
        store.tx { announcements.firstOrNull { it.id == call.path("id") }?.seenBy?.add(a.id) }
        call.respond(ok)
    }
    post("/api/admin/reports") {
        val req = call.body<AdminRequest>()
        call.me(store)
        call.respond(store.tx {
            adminCheck(req.password)
            val list = reports.sortedWith(compareBy<ReportRec> { it.handled }.thenByDescending { it.createdAt }).map {
                Report(it.id, userView(it.reporterId), userView(it.targetId), it.reason, it.note, it.createdAt, it.handled)
            }
            AdminReportsResponse(list, reports.count { !it.handled })
        })
    }
    post("/api/admin/reports/{id}") {
        val f = call.fields()
        call.me(store)
        store.tx {
            adminCheck(f.str("password"))
            val r = reports.firstOrNull { it.id == call.path("id") } ?: fail(404, "Meldung nicht gefunden.")
            r.handled = f.bool("handled") ?: true
        }
        call.respond(ok)
    }
    get("/api/app/version") {
        call.respond(store.tx { appVersion })
    }
    get("/api/app/apk") {
        val file = store.tx { apk } ?: fail(404, "Es liegt keine Update-Datei bereit.")
        call.respondBytes(file, ContentType.parse("application/vnd.android.package-archive"))
    }
    get("/api/turn") {
        val a = call.me(store)
        // TURN REST credentials: username "<expiry>:<user>", password HMAC-SHA1 of it with the shared secret.
        val ttl = 24 * 3600L
        val username = "${System.currentTimeMillis() / 1000 + ttl}:${a.id}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(store.turnSecret.toByteArray(), "HmacSHA1")) }
        val host = call.request.local.serverHost
        call.respond(
            TurnCredentials(
                urls = listOf("turn:$host:3478?transport=udp", "turn:$host:3478?transport=tcp"),
                username = username, credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())), ttlSeconds = ttl,
            ),
        )
    }
    get("/api/calls") {
        val a = call.me(store)
        call.respond(store.tx {
            calls.filter { it.callerId == a.id || it.calleeId == a.id }.sortedByDescending { it.startedAt }.map {
                val incoming = it.calleeId == a.id
                CallEntry(
                    it.callId, userView(if (incoming) it.callerId else it.calleeId, a.id), incoming, it.video, it.status,
                    it.startedAt, if (it.answeredAt > 0 && it.endedAt > 0) it.endedAt - it.answeredAt else 0,
                )
            }
        })
    }
    get("/api/link-preview") {
        call.me(store)
        call.respond(preview(call.query("url") ?: fail(400, "Kein Link.")).first)
    }
    get("/api/link-preview/{what}") {
        call.me(store)
        val p = preview(call.query("url") ?: fail(400, "Kein Link."))
        val (bytes, type) = fetchBytes(if (call.path("what") == "icon") p.third else p.second)
        call.respondBytes(bytes, mimeType(type))
    }
}
