/*
 * Holds three serializable message lists (media, files, links), each of which becomes empty when
 * it is missing from decoded input.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConversationOverview(
    val media: List<Message> = emptyList(),
    val files: List<Message> = emptyList(),
    val links: List<Message> = emptyList(),
)
