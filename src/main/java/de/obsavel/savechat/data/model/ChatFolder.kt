/*
 * Serializable folder holding conversation ids and a position, both defaulting when absent.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatFolder(
    val id: String,
    val name: String,
    val conversationIds: List<String> = emptyList(),
    val position: Int = 0
)
