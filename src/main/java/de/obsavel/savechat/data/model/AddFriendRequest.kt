/*
 * Serializable payload carrying only the username of the friend to add.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AddFriendRequest(
    val username: String
)
