/*
 * Serializable result pairing a status string with the affected User object.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AddFriendResult(
    val status: String,
    val user: User
)
