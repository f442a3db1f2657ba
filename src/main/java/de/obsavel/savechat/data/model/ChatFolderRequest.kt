/*
 * Serializable folder payload: a name plus conversation ids, empty by default.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatFolderRequest(
    val name: String,
    val conversationIds: List<String> = emptyList()
)
