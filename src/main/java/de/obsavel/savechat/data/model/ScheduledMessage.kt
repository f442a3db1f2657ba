/*
 * Serializable record of a chat message that is queued to send at sendAt, with an optional
 * replyTo.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduledMessage(
    val id: String,
    val conversationId: String,
    val text: String,
    val replyTo: String? = null,
    val sendAt: Long,
    val createdAt: Long = 0L,
)
