/*
 * Serializable poll with a question, its options, three flags and a voter count; any field with a
 * default may be missing from decoded input.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Poll(
    val id: String,
    val conversationId: String,
    val createdBy: String = "",
    val question: String,
    val multi: Boolean = false,
    val anonymous: Boolean = false,
    val closed: Boolean = false,
    val options: List<PollOption> = emptyList(),
    val voters: Int = 0
)
