/*
 * Serializable payload of message text plus an optional replyTo, null unless given.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val text: String,
    val replyTo: String? = null
)
