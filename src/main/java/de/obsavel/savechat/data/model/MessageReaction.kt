/*
 * Pairs one emoji string with the id of the user who reacted.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageReaction(
    val emoji: String,
    val userId: String
)
