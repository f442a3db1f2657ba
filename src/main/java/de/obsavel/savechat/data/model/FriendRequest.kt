/*
 * Pairs an id and sender User with a Long creation time; serializing it needs User to be
 * serializable too.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequest(
    val id: String,
    val from: User,
    val createdAt: Long
)
