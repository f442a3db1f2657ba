/*
 * Records a user who read a message, with the read time as a Long.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageReader(
    val user: User,
    val readAt: Long
)
