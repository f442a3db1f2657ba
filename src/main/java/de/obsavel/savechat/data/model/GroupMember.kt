/*
 * Serializable pairing of a User with a role (default "member") and a joinedAt value (default 0).
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
    val user: User,
    val role: String = "member",
    val joinedAt: Long = 0L
)
