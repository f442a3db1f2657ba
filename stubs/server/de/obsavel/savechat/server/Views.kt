// Stand-in chat server for tests and the start (stubs/server): the state as one user sees it, in
// the app's own wire models (data/model), so both sides share one JSON format.
package de.obsavel.savechat.server

import de.obsavel.savechat.data.model.BadgeView
import de.obsavel.savechat.data.model.ChatEvent
import de.obsavel.savechat.data.model.Conversation
import de.obsavel.savechat.data.model.EventRsvp
import de.obsavel.savechat.data.model.GroupMember
import de.obsavel.savechat.data.model.Idea
import de.obsavel.savechat.data.model.IdeaComment
import de.obsavel.savechat.data.model.IdeaDetail
import de.obsavel.savechat.data.model.Message
import de.obsavel.savechat.data.model.Poll
import de.obsavel.savechat.data.model.PollOption
import de.obsavel.savechat.data.model.Story
import de.obsavel.savechat.data.model.User

fun Store.userView(id: String, viewer: String? = null): User {
    val a = accounts[id] ?: return User(id = id, username = "", displayName = "Gelöschtes Konto")
    val now = System.currentTimeMillis()
    var u = a.user.copy(online = hub.isOnline(id), lastSeen = if (a.user.showLastSeen || viewer == id) a.lastSeen else 0)
    if (u.moodUntil in 1 until now) u = u.copy(moodText = null, moodEmoji = null, moodUntil = 0)
    return if (a.deletedAt != 0L) User(id = id, username = "", displayName = "Gelöschtes Konto") else u
}

/** Readers of a message: everyone in the chat but its sender. */
fun Conv.others(senderId: String) = members.keys - senderId

fun Store.messageView(c: Conv, x: Msg, viewer: String): Message {
    val others = c.others(x.m.senderId)
    val own = x.m.senderId == viewer
    return x.m.copy(
        read = if (own) others.isNotEmpty() && x.readBy.keys.containsAll(others) else viewer in x.readBy,
        delivered = if (own) others.isNotEmpty() && x.deliveredTo.containsAll(others) else true,
        starred = viewer in x.starredBy,
        openedAt = if (own || viewer in x.openedBy) x.m.openedAt else 0,
    )
}

fun Store.visible(c: Conv, viewer: String) = c.messages.filter { viewer !in it.hiddenFor }

fun Store.convView(c: Conv, viewer: String): Conversation {
    val me = c.members.getValue(viewer)
    val peer = if (c.isGroup) {
        User(id = c.id, username = c.id, displayName = c.title, avatarUrl = c.avatarId)
    } else {
        userView(c.members.keys.firstOrNull { it != viewer } ?: viewer, viewer)
    }
    val shown = visible(c, viewer)
    val unread = shown.filter { it.m.senderId != viewer && it.m.kind != "system" && viewer !in it.readBy }
    return Conversation(
        id = c.id,
        peer = peer,
        isGroup = c.isGroup,
        members = c.members.values.map { GroupMember(userView(it.userId, viewer), it.role, it.joinedAt) },
        unreadCount = unread.size,
        unreadMentions = unread.count { viewer in it.m.mentions },
        lastMessage = shown.lastOrNull()?.let { messageView(c, it, viewer) },
        pinnedMessage = c.messages.firstOrNull { it.m.id == c.pinnedMessageId }?.let { messageView(c, it, viewer) },
        pinned = me.pinned,
        muted = me.muted,
        archived = me.archived,
        amAdmin = me.role == "admin",
        screenshotsBlocked = c.screenshotsBlocked,
    )
}

/** The chat's name as [viewer] sees it: the group title or the other person's name. */
fun Store.convTitle(c: Conv, viewer: String) = if (c.isGroup) c.title else convView(c, viewer).peer.displayName

fun Store.pollView(p: PollRec, viewer: String) = Poll(
    id = p.id,
    conversationId = p.conversationId,
    createdBy = p.createdBy,
    question = p.question,
    multi = p.multi,
    anonymous = p.anonymous,
    closed = p.closed,
    options = p.options.map { (id, text) ->
        val voters = p.votes.filterValues { id in it }.keys
        PollOption(
            id = id, text = text, votes = voters.size, mine = viewer in voters,
            voters = if (p.anonymous) emptyList() else voters.map { userView(it, viewer) },
        )
    },
    voters = p.votes.count { it.value.isNotEmpty() },
)

fun Store.eventView(e: EventRec, viewer: String): ChatEvent {
    val c = convs[e.conversationId]
    return ChatEvent(
        id = e.id, conversationId = e.conversationId,
        conversationTitle = c?.takeIf { viewer in it.members }?.let { convTitle(it, viewer) }.orEmpty(),
        isGroup = c?.isGroup == true, createdBy = e.createdBy, title = e.title, description = e.description,
        location = e.location, startsAt = e.startsAt, endsAt = e.endsAt, allDay = e.allDay, deleted = e.deleted,
        rsvps = e.rsvps.map { (uid, status) -> EventRsvp(userView(uid, viewer), status) },
        myStatus = e.rsvps[viewer],
    )
}

fun Store.storyView(s: StoryRec, viewer: String) = Story(
    id = s.id, userId = s.userId, mediaId = s.mediaId, mime = s.mime, text = s.text, background = s.background,
    createdAt = s.createdAt, expiresAt = s.expiresAt, viewed = viewer in s.views, viewCount = s.views.size,
)

fun Store.badgeView(b: BadgeRec, redeemedAt: Long = 0) =
    BadgeView(id = b.id, name = b.name, description = b.description, iconMediaId = b.iconMediaId, redeemedAt = redeemedAt)

fun Store.commentView(c: CommentRec, viewer: String) = IdeaComment(
    id = c.id, author = userView(c.authorId, viewer), admin = c.admin, text = c.text, createdAt = c.createdAt,
)

fun Store.ideaView(i: IdeaRec, viewer: String): Idea {
    val last = i.comments.lastOrNull()
    return Idea(
        id = i.id, author = userView(i.authorId, viewer), title = i.title, body = i.body, status = i.status,
        createdAt = i.createdAt, updatedAt = i.updatedAt, comments = i.comments.size, mine = i.authorId == viewer,
        answered = i.comments.any { it.admin },
        unread = if (i.authorId == viewer) i.comments.count { it.authorId != viewer && it.createdAt > i.authorReadAt } else 0,
        lastText = last?.text, lastFromTeam = last?.admin == true,
    )
}

fun Store.ideaDetail(i: IdeaRec, viewer: String) =
    IdeaDetail(idea = ideaView(i, viewer), comments = i.comments.map { commentView(it, viewer) })
