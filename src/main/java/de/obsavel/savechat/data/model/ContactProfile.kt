package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** Profile of a contact together with relationship stats. */
@Serializable
data class ContactProfile(
    val user: User,
    val friendsSince: Long = 0,
    val messageCount: Int = 0,
    val sharedMedia: Int = 0,
    val conversationId: String? = null,
    val badges: List<BadgeView> = emptyList(),
)
