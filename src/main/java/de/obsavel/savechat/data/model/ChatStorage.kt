/*
 * Serializable storage record for one conversation; isGroup, bytes and count fall back to false
 * and zero when omitted.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatStorage(
    val conversationId: String,
    val title: String,
    val isGroup: Boolean = false,
    val bytes: Long = 0,
    val count: Int = 0,
)
