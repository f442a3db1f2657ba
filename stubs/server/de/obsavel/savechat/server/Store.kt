// Stand-in chat server for tests and the start (stubs/server): the in-memory state behind its routes.
// The real chat server is not part of this repository; this replacement keeps everything in memory.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.AppVersion
import de.obsavel.savechat.data.model.MaintenanceInfo
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.User
import java.security.SecureRandom
import java.util.UUID

/** An error answered as `{"error": message}` with [status]; the app shows the message as it is. */
class Fail(val status: Int, message: String) : Exception(message)

fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

class Account(
    val id: String,
    var user: User,
    var email: String?,
    var password: String,
) {
    val createdAt = Store.clock()
    var lastSeen = 0L
    var deletedAt = 0L
    var admin = false
    var inviteCode = Store.code(8)
    var autoFriend = true
    var invitedBy: String? = null
    val blocked = LinkedHashSet<String>()
    val callAllow = LinkedHashSet<String>()
    val badges = LinkedHashMap<String, Long>()
    var backupPassword: String? = null
    val backup = LinkedHashMap<String, BackupFile>()
}

class Session(val token: String, val userId: String, val name: String, val platform: String) {
    val id = UUID.randomUUID().toString()
    val signedInAt = Store.clock()
    var lastSeenAt = signedInAt
    val pushTokens = LinkedHashSet<String>()
}

class Member(val userId: String, var role: String, val joinedAt: Long) {
    var pinned = false
    var muted = false
    var archived = false
}

class Conv(val id: String, val isGroup: Boolean, var title: String) {
    var avatarId: String? = null
    val members = LinkedHashMap<String, Member>()
    val messages = ArrayList<Msg>()
    var screenshotsBlocked = false
    var pinnedMessageId: String? = null
    var inviteToken: String? = null
}

/** A stored message: [m] holds the shared fields; read, delivered and starred are per viewer. */
class Msg(var m: Message) {
    val hiddenFor = HashSet<String>()
    val readBy = LinkedHashMap<String, Long>()
    val deliveredTo = HashSet<String>()
    val starredBy = HashSet<String>()
    val openedBy = HashSet<String>()
}

class Media(val id: String, val ownerId: String, val name: String, val mime: String, val bytes: ByteArray)

class BackupFile(val key: String, val name: String, val folder: String, val mime: String, val bytes: ByteArray, val takenAt: Long) {
    val storedAt = Store.clock()
}

class FriendReq(val id: String, val from: String, val to: String, val createdAt: Long)

class PollRec(
    val id: String, val conversationId: String, val createdBy: String, val question: String,
    val multi: Boolean, val anonymous: Boolean, val options: List<Pair<String, String>>,
) {
    var closed = false
    val votes = LinkedHashMap<String, Set<String>>()
}

class EventRec(val id: String, val conversationId: String, val createdBy: String) {
    var title = ""
    var description = ""
    var location = ""
    var startsAt = 0L
    var endsAt = 0L
    var allDay = false
    var deleted = false
    val rsvps = LinkedHashMap<String, String>()
}

class StoryRec(
    val id: String, val userId: String, val mediaId: String?, val mime: String?,
    val text: String, val background: String,
) {
    val createdAt = Store.clock()
    val expiresAt = createdAt + 24 * 3600_000L
    val views = LinkedHashMap<String, Long>()
}

class IdeaRec(val id: String, val authorId: String, val title: String, val body: String) {
    val createdAt = Store.clock()
    var updatedAt = createdAt
    var status = "open"
    val comments = ArrayList<CommentRec>()
    var authorReadAt = createdAt
}

class CommentRec(val id: String, val authorId: String, val admin: Boolean, val text: String) {
    val createdAt = Store.clock()
}

class ReportRec(val id: String, val reporterId: String, val targetId: String, val reason: String, val note: String) {
    val createdAt = Store.clock()
    var handled = false
}

class AnnouncementRec(val id: String, val title: String, val text: String) {
    val createdAt = Store.clock()
    val seenBy = HashSet<String>()
}

class WebLoginRec(val code: String, val browser: String, val ip: String) {
    val createdAt = Store.clock()
    var token: String? = null
}

class CallRec(val callId: String, val callerId: String, val calleeId: String, val video: Boolean) {
    val startedAt = Store.clock()
    var answeredAt = 0L
    var endedAt = 0L
    var status = "verpasst"
    /** The first offer, sent again when the callee's socket comes up while it still rings. */
    var offer: de.obsavel.savechat.data.model.SocketFrame? = null
}

class GroupCallRec(val callId: String, val conversationId: String, val video: Boolean, val startedBy: String) {
    val startedAt = Store.clock()
    val participants = LinkedHashSet<String>()
    val ringing = LinkedHashSet<String>()
    var ring: de.obsavel.savechat.data.model.SocketFrame? = null
}

/** A badge that can be redeemed with [code] or is given at [invites] invited people. */
class BadgeRec(
    val id: String, val name: String, val description: String = "",
    val iconMediaId: String? = null, val code: String? = null, val invites: Int = 0,
)

/** A push the server would hand to the push service; tests deliver it to the app themselves. */
data class Push(val pushToken: String, val data: Map<String, String>)

/**
 * The whole state. Every route and socket frame works on it under [lock], so one request sees
 * and leaves a consistent state. Tests read [mail] (codes that a real server would e-mail) and
 * [pushes], and set [maintenance], [registration], announcements, the app version and the like.
 */
class Store {
    val lock = Any()
    val hub = Hub()
    val accounts = LinkedHashMap<String, Account>()
    val sessions = LinkedHashMap<String, Session>()
    val friends = HashMap<String, LinkedHashMap<String, Long>>()
    val requests = ArrayList<FriendReq>()
    val convs = LinkedHashMap<String, Conv>()
    val media = HashMap<String, Media>()
    val polls = HashMap<String, PollRec>()
    val events = LinkedHashMap<String, EventRec>()
    val stories = ArrayList<StoryRec>()
    val ideas = LinkedHashMap<String, IdeaRec>()
    val reports = ArrayList<ReportRec>()
    val announcements = ArrayList<AnnouncementRec>()
    val webLogins = HashMap<String, WebLoginRec>()
    val calls = ArrayList<CallRec>()
    val groupCalls = HashMap<String, GroupCallRec>()
    val badges = ArrayList<BadgeRec>()
    val backupTokens = HashMap<String, String>()
    val resetCodes = HashMap<String, String>()
    val emailCodes = HashMap<String, Pair<String, String>>()
    /** Points tally per user, as an operator set it. */
    val points = HashMap<String, de.obsavel.savechat.data.model.PointsSummary>()

    /** Last code per address that a real server would have sent by e-mail. */
    val mail = LinkedHashMap<String, String>()
    val pushes = ArrayList<Push>()

    var registration = "open"
    var friendInvites = true
    var maintenance = MaintenanceInfo()
    var adminPassword: String = code(12)
    var appVersion = AppVersion()
    var apk: ByteArray? = null
    var quotaBytes = 5L * 1024 * 1024 * 1024
    val turnSecret = code(24)
    val legal = linkedMapOf(
        "impressum" to "Impressum",
        "datenschutz" to "Datenschutzerklärung",
        "nutzungsbedingungen" to "Nutzungsbedingungen",
    )

    fun <T> tx(block: Store.() -> T): T = synchronized(lock) { block() }

    fun account(id: String?): Account? = accounts[id]?.takeIf { it.deletedAt == 0L }
    fun accountOf(token: String?): Account? = sessions[token]?.let { account(it.userId) }
    fun byLogin(login: String): Account? = accounts.values.firstOrNull {
        it.deletedAt == 0L && (it.email == login || it.user.username.lowercase() == login)
    }

    fun areFriends(a: String, b: String) = friends[a]?.containsKey(b) == true
    fun friendIds(id: String): Set<String> = friends[id]?.keys.orEmpty()

    fun makeFriends(a: String, b: String) {
        val at = clock()
        friends.getOrPut(a) { LinkedHashMap() }[b] = at
        friends.getOrPut(b) { LinkedHashMap() }[a] = at
        requests.removeAll { (it.from == a && it.to == b) || (it.from == b && it.to == a) }
    }

    fun convsOf(userId: String): List<Conv> = convs.values.filter { userId in it.members }
    fun conv(id: String?, userId: String): Conv =
        convs[id]?.takeIf { userId in it.members } ?: fail(404, "Chat nicht gefunden.")

    fun dm(a: String, b: String): Conv? =
        convs.values.firstOrNull { !it.isGroup && it.members.keys == setOf(a, b) }

    fun msg(id: String?, userId: String): Pair<Conv, Msg> {
        for (c in convs.values) {
            if (userId !in c.members) continue
            c.messages.firstOrNull { it.m.id == id && userId !in it.hiddenFor }?.let { return c to it }
        }
        fail(404, "Nachricht nicht gefunden.")
    }

    /** People who see [userId]'s presence and profile: friends and everyone sharing a chat. */
    fun contactsOf(userId: String): Set<String> =
        friendIds(userId) + convsOf(userId).flatMap { it.members.keys } - userId

    fun blockedBetween(a: String, b: String) =
        account(a)?.blocked?.contains(b) == true || account(b)?.blocked?.contains(a) == true

    companion object {
        private var last = 0L
        private val random = SecureRandom()

        /** Epoch milliseconds, strictly rising, so ordering by time is ordering by arrival. */
        @Synchronized
        fun clock(): Long {
            last = maxOf(System.currentTimeMillis(), last + 1)
            return last
        }

        fun id(): String = UUID.randomUUID().toString()
        fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun code(length: Int): String {
            val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            return (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        }
        fun digits(length: Int): String = (1..length).map { random.nextInt(10) }.joinToString("")
    }
}
