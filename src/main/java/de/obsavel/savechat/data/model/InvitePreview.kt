/*
 * Serializable invite summary for a conversation; when decoding, a missing avatar, member count or
 * membership flag falls back to null, zero or false.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InvitePreview(
    val conversationId: String,
    val title: String,
    val avatarUrl: String? = null,
    val memberCount: Int = 0,
    val alreadyMember: Boolean = false
)
