// Stand-in chat server for tests and the start (stubs/server): accounts, sessions and the profile.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.AuthConfig
import de.obsavel.savechat.data.model.AuthResponse
import de.obsavel.savechat.data.model.CallAllowRequest
import de.obsavel.savechat.data.model.ChangeEmailRequest
import de.obsavel.savechat.data.model.ChatStorage
import de.obsavel.savechat.data.model.ConnectedDevice
import de.obsavel.savechat.data.model.DeleteAccountRequest
import de.obsavel.savechat.data.model.DeleteAccountResult
import de.obsavel.savechat.data.model.EmailCodeRequest
import de.obsavel.savechat.data.model.FavoriteSong
import de.obsavel.savechat.data.model.FavoriteSongRequest
import de.obsavel.savechat.data.model.ForgotPasswordRequest
import de.obsavel.savechat.data.model.InviteRegenerated
import de.obsavel.savechat.data.model.InviteSettingsRequest
import de.obsavel.savechat.data.model.LoginRequest
import de.obsavel.savechat.data.model.MyEmail
import de.obsavel.savechat.data.model.MyInvites
import de.obsavel.savechat.data.model.RegisterRequest
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.StorageInfo
import de.obsavel.savechat.data.model.UpdateProfileRequest
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.model.WebLoginApprove
import de.obsavel.savechat.data.model.WebLoginInfo
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val usernamePattern = Regex("[A-Za-z0-9_.]{3,32}")
private val birthdayPattern = Regex("(\\d{4}-)?(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])")
private val spotifyTrack = Regex("^https://open\\.spotify\\.com/(?:intl-[a-z]+/)?track/([A-Za-z0-9]{10,40})")

/** Starts a session for [a] on the device that sent [call]. */
fun Store.newSession(a: Account, call: ApplicationCall): String {
    // The app sends no device name; a browser's is its user agent.
    val agent = call.request.header(HttpHeaders.UserAgent).orEmpty()
    val browser = agent.startsWith("Mozilla")
    val name = if (browser) agent else "Android-App"
    val platform = if (browser) "web" else "android"
    val s = Session(Store.token(), a.id, name, platform)
    sessions[s.token] = s
    return s.token
}

fun Store.endSession(token: String, notify: Boolean = true) {
    sessions.remove(token) ?: return
    hub.endSession(token, notify)
}

/** Tells [a]'s devices and contacts that the profile changed. */
fun Store.profileChanged(a: Account) {
    hub.push(a.id, SocketFrame(type = "account", userId = a.id))
    hub.push(contactsOf(a.id), SocketFrame(type = "profile_changed", userId = a.id))
}

fun Store.inviteLink(call: ApplicationCall, code: String) =
    "http://${call.request.header(HttpHeaders.Host) ?: "127.0.0.1"}/invite/$code"

fun Store.myInvites(a: Account, call: ApplicationCall): MyInvites {
    val invited = accounts.values.filter { it.invitedBy == a.id && it.deletedAt == 0L }
    val next = badges.filter { it.invites > invited.size }.minByOrNull { it.invites }
    return MyInvites(
        code = a.inviteCode, link = inviteLink(call, a.inviteCode), count = invited.size,
        invited = invited.map { userView(it.id, a.id) }, nextAt = next?.invites ?: 0, nextBadge = next?.name,
        autoFriend = a.autoFriend,
    )
}

fun Store.storageOf(a: Account): StorageInfo {
    val backupBytes = a.backup.values.sumOf { it.bytes.size.toLong() }
    val mediaBytes = media.values.filter { it.ownerId == a.id }.sumOf { it.bytes.size.toLong() }
    val used = backupBytes + mediaBytes
    return StorageInfo(
        quotaBytes = quotaBytes, usedBytes = used, freeBytes = (quotaBytes - used).coerceAtLeast(0),
        backupBytes = backupBytes, mediaBytes = mediaBytes, backupProtected = a.backupPassword != null,
    )
}

fun Store.storeMedia(ownerId: String, name: String, mime: String, bytes: ByteArray): Media {
    if (bytes.isEmpty()) fail(400, "Die Datei ist leer.")
    val used = storageOf(account(ownerId) ?: fail(404, "Konto nicht gefunden.")).usedBytes
    if (used + bytes.size > quotaBytes) fail(413, "Dein Speicherplatz ist voll.")
    return Media(Store.id(), ownerId, name, mime, bytes).also { media[it.id] = it }
}

private fun Store.register(req: RegisterRequest, call: ApplicationCall): AuthResponse {
    if (registration == "closed") fail(403, "Die Registrierung ist zurzeit geschlossen.")
    if (!req.acceptedTerms) fail(400, "Bitte bestätige die Nutzungsbedingungen und die Datenschutzerklärung.")
    if (!usernamePattern.matches(req.username)) {
        fail(400, "Der Benutzername braucht 3 bis 32 Zeichen: Buchstaben, Ziffern, Punkt oder Unterstrich.")
    }
    val email = req.email.trim().lowercase()
    if (!email.contains("@")) fail(400, "Bitte eine gültige E-Mail-Adresse eingeben.")
    if (req.password.length < 8) fail(400, "Das Passwort braucht mindestens 8 Zeichen.")
    if (accounts.values.any { it.user.username.equals(req.username, true) }) {
        fail(409, "Dieser Benutzername ist schon vergeben.")
    }
    if (accounts.values.any { it.email == email && it.deletedAt == 0L }) fail(409, "Diese E-Mail-Adresse ist schon registriert.")
    val inviter = when {
        !req.inviteCode.isNullOrBlank() -> accounts.values.firstOrNull {
            it.deletedAt == 0L && it.inviteCode.equals(req.inviteCode.trim(), true)
        } ?: fail(400, "Der Einladungscode ist ungültig.")
        !req.invitedBy.isNullOrBlank() && friendInvites -> byLogin(req.invitedBy.trim().removePrefix("@").lowercase())
            ?: fail(400, "„${req.invitedBy}“ wurde nicht gefunden.")
        else -> null
    }
    if (registration == "invite" && inviter == null) fail(403, "Die Registrierung ist nur mit Einladung möglich.")
    val id = Store.id()
    val a = Account(id, User(id = id, username = req.username, displayName = req.displayName.ifBlank { req.username }), email, req.password)
    a.invitedBy = inviter?.id
    accounts[id] = a
    if (inviter != null) {
        if (inviter.autoFriend) makeFriends(inviter.id, id)
        val count = accounts.values.count { it.invitedBy == inviter.id }
        badges.filter { it.invites in 1..count }.forEach { inviter.badges.putIfAbsent(it.id, Store.clock()) }
        hub.push(inviter.id, SocketFrame(type = "friend_accepted", userId = id))
    }
    return AuthResponse(newSession(a, call), userView(id, id))
}

fun Route.accountRoutes(store: Store) {
    get("/api/auth/config") {
        call.respond(store.tx { AuthConfig(true, registration, maintenance, friendInvites) })
    }
    post("/api/auth/register") {
        val req = call.body<RegisterRequest>()
        call.respond(store.tx { register(req, call) })
    }
    post("/api/auth/login") {
        val req = call.body<LoginRequest>()
        call.respond(store.tx {
            val a = byLogin(req.email.trim().lowercase())?.takeIf { it.password == req.password }
                ?: fail(401, "E-Mail oder Passwort ist falsch.")
            AuthResponse(newSession(a, call), userView(a.id, a.id))
        })
    }
    post("/api/auth/forgot") {
        val req = call.body<ForgotPasswordRequest>()
        store.tx {
            val email = req.email.trim().lowercase()
            if (byLogin(email)?.email == email) Store.digits(6).let { resetCodes[email] = it; mail[email] = it }
        }
        call.respond(ok)
    }
    post("/api/auth/reset") {
        val f = call.fields()
        call.respond(store.tx {
            val email = f.str("email")?.trim()?.lowercase().orEmpty()
            val a = byLogin(email)
            if (a == null || resetCodes[email] == null || resetCodes[email] != f.str("code")?.trim()) {
                fail(400, "Der Code ist falsch oder abgelaufen.")
            }
            val password = f.str("password").orEmpty()
            if (password.length < 8) fail(400, "Das Passwort braucht mindestens 8 Zeichen.")
            resetCodes.remove(email)
            a.password = password
            a.user = a.user.copy(mustChangePassword = false)
            sessions.values.filter { it.userId == a.id }.map { it.token }.forEach { endSession(it) }
            AuthResponse(newSession(a, call), userView(a.id, a.id))
        })
    }
    post("/api/auth/password") {
        val f = call.fields()
        val a = call.me(store)
        call.respond(store.tx {
            if (f.str("current") != a.password) fail(403, "Das aktuelle Passwort ist falsch.")
            val password = f.str("password").orEmpty()
            if (password.length < 8) fail(400, "Das Passwort braucht mindestens 8 Zeichen.")
            a.password = password
            a.user = a.user.copy(mustChangePassword = false)
            // The account's other devices are signed out. This one gets a new session in place of
            // its old one, whose socket closes without chat:ended, so the app stays signed in.
            val own = call.token()
            sessions.values.filter { it.userId == a.id }.map { it.token }.forEach { endSession(it, notify = it != own) }
            AuthResponse(newSession(a, call), userView(a.id, a.id))
        })
    }
    post("/api/auth/logout") {
        val f = call.fields()
        store.tx { endSession(f.str("token") ?: call.token().orEmpty()) }
        call.respond(ok)
    }
    get("/api/me") {
        val a = call.me(store)
        call.respond(store.tx { userView(a.id, a.id) })
    }
    patch("/api/me") {
        val req = call.body<UpdateProfileRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            var u = a.user
            req.displayName?.let { u = u.copy(displayName = it.trim().ifEmpty { fail(400, "Der Name darf nicht leer sein.") }) }
            req.status?.let { u = u.copy(status = it.trim().ifEmpty { null }) }
            req.showLastSeen?.let { u = u.copy(showLastSeen = it) }
            req.dnd?.let { u = u.copy(dnd = it) }
            req.birthday?.let {
                if (it.isNotEmpty() && !birthdayPattern.matches(it)) fail(400, "Ungültiges Geburtsdatum.")
                u = u.copy(birthday = it.ifEmpty { null })
            }
            if (req.moodText != null || req.moodEmoji != null || req.moodHours != null) {
                val text = req.moodText?.trim()?.ifEmpty { null }
                val emoji = req.moodEmoji?.trim()?.ifEmpty { null }
                val hours = req.moodHours ?: 0
                u = u.copy(
                    moodText = text, moodEmoji = emoji,
                    moodUntil = if ((text != null || emoji != null) && hours > 0) System.currentTimeMillis() + hours * 3600_000L else 0,
                )
            }
            val dndChanged = u.dnd != a.user.dnd
            a.user = u
            profileChanged(a)
            if (dndChanged) hub.push(contactsOf(a.id), SocketFrame(type = "presence", userId = a.id, online = hub.isOnline(a.id), dnd = u.dnd))
            userView(a.id, a.id)
        })
    }
    post("/api/me/song/preview") {
        val req = call.body<FavoriteSongRequest>()
        call.me(store)
        call.respond(songOf(req.url))
    }
    put("/api/me/song") {
        val req = call.body<FavoriteSongRequest>()
        val a = call.me(store)
        val song = req.url.trim().takeIf { it.isNotEmpty() }?.let { songOf(it) }
        call.respond(store.tx { a.user = a.user.copy(favoriteSong = song); profileChanged(a); userView(a.id, a.id) })
    }
    post("/api/me/avatar") {
        val bytes = call.receive<ByteArray>()
        val a = call.me(store)
        call.respond(store.tx {
            val m = storeMedia(a.id, call.query("name") ?: "avatar.jpg", call.query("mime") ?: "image/jpeg", bytes)
            a.user = a.user.copy(avatarUrl = m.id)
            profileChanged(a)
            userView(a.id, a.id)
        })
    }
    post("/api/me/cover") {
        val bytes = call.receive<ByteArray>()
        val a = call.me(store)
        call.respond(store.tx {
            a.user = a.user.copy(coverUrl = storeMedia(a.id, "cover.jpg", "image/jpeg", bytes).id)
            profileChanged(a)
            userView(a.id, a.id)
        })
    }
    delete("/api/me/cover") {
        val a = call.me(store)
        call.respond(store.tx { a.user = a.user.copy(coverUrl = null); profileChanged(a); userView(a.id, a.id) })
    }
    get("/api/me/email") {
        val a = call.me(store)
        call.respond(MyEmail(a.email, canVerify = true))
    }
    post("/api/me/email/code") {
        val req = call.body<EmailCodeRequest>()
        val a = call.me(store)
        store.tx {
            val email = req.email.trim().lowercase()
            if (!email.contains("@")) fail(400, "Bitte eine gültige E-Mail-Adresse eingeben.")
            if (accounts.values.any { it.email == email && it.id != a.id }) fail(409, "Diese E-Mail-Adresse ist schon registriert.")
            val code = Store.digits(6)
            emailCodes[a.id] = email to code
            mail[email] = code
        }
        call.respond(ok)
    }
    put("/api/me/email") {
        val req = call.body<ChangeEmailRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            if (req.password != a.password) fail(403, "Das Passwort ist falsch.")
            val email = req.email.trim().lowercase()
            if (email.isEmpty()) {
                a.email = null
            } else {
                if (emailCodes[a.id] != (email to req.code?.trim())) fail(400, "Der Code ist falsch oder abgelaufen.")
                emailCodes.remove(a.id)
                a.email = email
                a.user = a.user.copy(verified = true)
            }
            MyEmail(a.email, canVerify = true)
        })
    }
    get("/api/me/devices") {
        val a = call.me(store)
        call.respond(store.tx { devices(a, call.token()) })
    }
    delete("/api/me/devices/{id}") {
        val a = call.me(store)
        call.respond(store.tx {
            val s = sessions.values.firstOrNull { it.userId == a.id && it.id == call.path("id") }
                ?: fail(404, "Gerät nicht gefunden.")
            endSession(s.token)
            devices(a, call.token())
        })
    }
    post("/api/me/delete") {
        val req = call.body<DeleteAccountRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            if (req.password != a.password) fail(403, "Das Passwort ist falsch.")
            a.deletedAt = System.currentTimeMillis()
            sessions.values.filter { it.userId == a.id }.map { it.token }.forEach { endSession(it) }
            hub.push(contactsOf(a.id), SocketFrame(type = "profile_changed", userId = a.id))
            DeleteAccountResult(a.deletedAt + 30L * 24 * 3600_000L)
        })
    }
    get("/api/me/export") {
        val a = call.me(store)
        val zip = store.tx { export(a, call.query("files") == "true") }
        call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"sentchat-daten.zip\"")
        call.respondBytes(zip, ContentType.parse("application/zip"))
    }
    get("/api/me/badges") {
        val a = call.me(store)
        call.respond(store.tx { a.badges.mapNotNull { (id, at) -> badges.firstOrNull { it.id == id }?.let { badgeView(it, at) } } })
    }
    post("/api/badges/redeem") {
        val code = call.fields().str("code")?.trim().orEmpty()
        val a = call.me(store)
        call.respond(store.tx {
            val b = badges.firstOrNull { it.code != null && it.code.equals(code, true) } ?: fail(404, "Diesen Code gibt es nicht.")
            if (b.id in a.badges) fail(409, "Dieses Abzeichen hast du schon.")
            a.badges[b.id] = Store.clock()
            badgeView(b, a.badges.getValue(b.id))
        })
    }
    get("/api/me/invites") {
        val a = call.me(store)
        call.respond(store.tx { myInvites(a, call) })
    }
    post("/api/me/invites/renew") {
        val a = call.me(store)
        call.respond(store.tx { a.inviteCode = Store.code(8); InviteRegenerated(a.inviteCode, inviteLink(call, a.inviteCode)) })
    }
    put("/api/me/invites") {
        val req = call.body<InviteSettingsRequest>()
        val a = call.me(store)
        call.respond(store.tx { a.autoFriend = req.autoFriend; myInvites(a, call) })
    }
    get("/api/me/call-allow") {
        val a = call.me(store)
        call.respond(store.tx { a.callAllow.toList() })
    }
    put("/api/me/call-allow") {
        val req = call.body<CallAllowRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            if (req.allowed) a.callAllow += req.userId else a.callAllow -= req.userId
            a.callAllow.toList()
        })
    }
    get("/api/me/storage") {
        val a = call.me(store)
        call.respond(store.tx { storageOf(a) })
    }
    get("/api/me/storage/chats") {
        val a = call.me(store)
        call.respond(store.tx {
            convsOf(a.id).map { c ->
                val files = visible(c, a.id).mapNotNull { x -> x.m.mediaId?.let { media[it] } }.filter { it.ownerId == a.id }
                ChatStorage(c.id, convTitle(c, a.id), c.isGroup, files.sumOf { it.bytes.size.toLong() }, files.size)
            }.filter { it.count > 0 }.sortedByDescending { it.bytes }
        })
    }
    post("/api/push") {
        val token = call.fields().str("token") ?: fail(400, "Kein Token.")
        call.me(store)
        store.tx { sessions[call.token()]?.pushTokens?.add(token) }
        call.respond(ok)
    }
    delete("/api/push") {
        val token = call.fields().str("token") ?: call.query("token")
        call.me(store)
        store.tx { sessions.values.forEach { it.pushTokens.remove(token) } }
        call.respond(ok)
    }
    // Web login by QR: the browser asks for a code (shown as the QR), the phone approves it, and
    // the browser then picks up its session token.
    post("/api/weblogin") {
        call.respond(store.tx {
            val w = WebLoginRec(Store.token(), call.request.header(HttpHeaders.UserAgent) ?: "Browser", call.request.origin.remoteHost)
            webLogins[w.code] = w
            buildJsonObject { put("code", w.code) }
        })
    }
    get("/api/weblogin/{code}") {
        call.me(store)
        call.respond(store.tx {
            val w = webLogins[call.path("code")]?.takeIf { it.token == null } ?: fail(404, "Der QR-Code ist ungültig oder abgelaufen.")
            WebLoginInfo(w.browser, w.ip, w.createdAt)
        })
    }
    post("/api/weblogin/approve") {
        val req = call.body<WebLoginApprove>()
        val a = call.me(store)
        call.respond(store.tx {
            val w = webLogins[req.code]?.takeIf { it.token == null } ?: fail(404, "Der QR-Code ist ungültig oder abgelaufen.")
            val s = Session(Store.token(), a.id, w.browser, "web")
            sessions[s.token] = s
            w.token = s.token
            ok
        })
    }
    get("/api/weblogin/{code}/session") {
        call.respond(store.tx {
            val w = webLogins[call.path("code")] ?: fail(404, "Der QR-Code ist ungültig oder abgelaufen.")
            val token = w.token ?: fail(409, "Noch nicht bestätigt.")
            webLogins.remove(w.code)
            AuthResponse(token, userView(sessions.getValue(token).userId, sessions.getValue(token).userId))
        })
    }
    get("/legal/{page}") {
        val title = store.tx { legal[call.path("page")] } ?: fail(404, "Seite nicht gefunden.")
        call.respondText("<!doctype html><html lang=\"de\"><meta charset=\"utf-8\"><title>$title</title><h1>$title</h1></html>", ContentType.Text.Html)
    }
}

private fun Store.devices(a: Account, current: String?) = sessions.values.filter { it.userId == a.id }.map {
    ConnectedDevice(it.id, it.name, it.platform, it.signedInAt, it.lastSeenAt, it.token == current)
}

/** The track id comes from the link; without the music service here, the id is the title too. */
private fun songOf(url: String): FavoriteSong {
    val id = spotifyTrack.find(url.trim())?.groupValues?.get(1) ?: fail(400, "Das ist kein Spotify-Link zu einem Titel.")
    return FavoriteSong(trackId = id, title = id)
}

private fun Store.export(a: Account, withFiles: Boolean): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        fun put(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        put("konto.json", wire.encodeToString(User.serializer(), userView(a.id, a.id)).toByteArray())
        put("freunde.json", wire.encodeToString(ListSerializer(User.serializer()), friendIds(a.id).map { userView(it, a.id) }).toByteArray())
        convsOf(a.id).forEach { c ->
            val msgs = visible(c, a.id).map { messageView(c, it, a.id) }
            put("chats/${c.id}.json", wire.encodeToString(ListSerializer(de.obsavel.savechat.data.model.Message.serializer()), msgs).toByteArray())
        }
        if (withFiles) media.values.filter { it.ownerId == a.id }.forEach { put("dateien/${it.id}-${it.name}", it.bytes) }
    }
    return out.toByteArray()
}
