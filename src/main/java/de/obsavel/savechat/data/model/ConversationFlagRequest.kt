/*
 * Serializable request body pairing a conversation flag name with the boolean value to set.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConversationFlagRequest(
    val field: String,
    val value: Boolean,
)
