// Stand-in chat server for tests and the start (stubs/server): people, friends, blocks and reports.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.AddFriendRequest
import de.obsavel.savechat.data.model.AddFriendResult
import de.obsavel.savechat.data.model.ContactProfile
import de.obsavel.savechat.data.model.FriendRequest
import de.obsavel.savechat.data.model.SocketFrame
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post

fun Route.peopleRoutes(store: Store) {
    get("/api/friends") {
        val a = call.me(store)
        call.respond(store.tx { friendIds(a.id).filter { account(it) != null }.map { userView(it, a.id) } })
    }
    get("/api/friends/requests") {
        val a = call.me(store)
        call.respond(store.tx {
            requests.filter { it.to == a.id && account(it.from) != null }.map { FriendRequest(it.id, userView(it.from, a.id), it.createdAt) }
        })
    }
    post("/api/friends/requests") {
        val req = call.body<AddFriendRequest>()
        val a = call.me(store)
        call.respond(store.tx {
            val name = req.username.trim().removePrefix("@").lowercase()
            val other = byLogin(name) ?: fail(404, "Niemand heißt „${req.username}“.")
            if (other.id == a.id) fail(400, "Du kannst dich nicht selbst hinzufügen.")
            if (blockedBetween(a.id, other.id)) fail(403, "Du kannst dieser Person keine Anfrage schicken.")
            val status = when {
                areFriends(a.id, other.id) -> "friends"
                requests.any { it.from == other.id && it.to == a.id } -> {
                    makeFriends(a.id, other.id)
                    hub.push(other.id, SocketFrame(type = "friend_accepted", userId = a.id))
                    "accepted"
                }
                requests.any { it.from == a.id && it.to == other.id } -> "pending"
                else -> {
                    requests += FriendReq(Store.id(), a.id, other.id, Store.clock())
                    hub.push(other.id, SocketFrame(type = "friend_request", userId = a.id))
                    "sent"
                }
            }
            AddFriendResult(status, userView(other.id, a.id))
        })
    }
    post("/api/friends/requests/{id}/{action}") {
        val a = call.me(store)
        store.tx {
            val r = requests.firstOrNull { it.id == call.path("id") && it.to == a.id } ?: fail(404, "Die Anfrage gibt es nicht mehr.")
            when (call.path("action")) {
                "accept" -> {
                    makeFriends(r.from, a.id)
                    hub.push(r.from, SocketFrame(type = "friend_accepted", userId = a.id))
                    hub.push(a.id, SocketFrame(type = "friend_accepted", userId = r.from))
                }
                "decline" -> requests.remove(r)
                else -> fail(404, "Unbekannte Aktion.")
            }
        }
        call.respond(ok)
    }
    get("/api/users/search") {
        val a = call.me(store)
        val q = call.query("q")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
        if (q.length < 2) fail(400, "Bitte mindestens 2 Zeichen eingeben.")
        call.respond(store.tx {
            accounts.values.filter {
                it.id != a.id && it.deletedAt == 0L && a.id !in it.blocked &&
                    (q in it.user.username.lowercase() || q in it.user.displayName.lowercase())
            }.take(50).map { userView(it.id, a.id) }
        })
    }
    get("/api/users/{id}/profile") {
        val a = call.me(store)
        call.respond(store.tx {
            val other = account(call.path("id")) ?: fail(404, "Dieses Konto gibt es nicht.")
            val c = dm(a.id, other.id)
            val shown = c?.let { visible(it, a.id) }.orEmpty()
            ContactProfile(
                user = userView(other.id, a.id),
                friendsSince = friends[a.id]?.get(other.id) ?: 0,
                messageCount = shown.count { !it.m.deleted && it.m.kind != "system" },
                sharedMedia = shown.count { it.m.mediaId != null && !it.m.deleted },
                conversationId = c?.id,
                badges = other.badges.mapNotNull { (id, at) -> badges.firstOrNull { it.id == id }?.let { badgeView(it, at) } },
            )
        })
    }
    get("/api/blocks") {
        val a = call.me(store)
        call.respond(store.tx { a.blocked.map { userView(it, a.id) } })
    }
    post("/api/blocks/{id}") {
        val a = call.me(store)
        store.tx {
            val other = account(call.path("id")) ?: fail(404, "Dieses Konto gibt es nicht.")
            if (other.id == a.id) fail(400, "Du kannst dich nicht selbst blockieren.")
            a.blocked += other.id
            requests.removeAll { (it.from == other.id && it.to == a.id) || (it.from == a.id && it.to == other.id) }
        }
        call.respond(ok)
    }
    delete("/api/blocks/{id}") {
        val a = call.me(store)
        store.tx { a.blocked -= call.path("id") }
        call.respond(ok)
    }
    post("/api/users/{id}/report") {
        val f = call.fields()
        val a = call.me(store)
        store.tx {
            val other = account(call.path("id")) ?: fail(404, "Dieses Konto gibt es nicht.")
            val reason = f.str("reason")?.trim().orEmpty().ifEmpty { fail(400, "Bitte einen Grund wählen.") }
            reports += ReportRec(Store.id(), a.id, other.id, reason, f.str("note")?.trim().orEmpty())
        }
        call.respond(ok)
    }
}
