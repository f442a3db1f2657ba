/*
 * Serializable record of a call in a conversation, where only callId and conversationId are
 * required and the other fields fall back to their defaults when missing from decoded input.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupCallInfo(
    val callId: String,
    val conversationId: String,
    val video: Boolean = false,
    val startedBy: String = "",
    val startedAt: Long = 0,
    val participants: List<String> = emptyList()
)
