package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * One chat in the list: a direct chat with [peer], or a group, for which [peer] stands for the group
 * itself (its title as displayName, its avatar as avatarUrl). Only id and peer are required when
 * decoding; the flags and counters are the current user's view of the chat.
 */
@Serializable
data class Conversation(
    val id: String,
    val peer: User,
    val isGroup: Boolean = false,
    val members: List<GroupMember> = emptyList(),
    val lastMessage: Message? = null,
    val pinnedMessage: Message? = null,
    val unreadCount: Int = 0,
    val unreadMentions: Int = 0,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val muted: Boolean = false,
    /** Whether the current user is an admin of this group. */
    val amAdmin: Boolean = false,
    val screenshotsBlocked: Boolean = false,
) {
    /** Display name of a member (or of the peer), "Unbekannt" when the id is not in this chat. */
    fun memberName(userId: String): String =
        members.firstOrNull { it.user.id == userId }?.user?.displayName
            ?: peer.displayName.takeIf { !isGroup && peer.id == userId }
            ?: "Unbekannt"
}
