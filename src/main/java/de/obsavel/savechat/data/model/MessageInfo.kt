/*
 * Holds who has read a message and who hasn't; absent lists decode as empty.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageInfo(
    val readBy: List<MessageReader> = emptyList(),
    val notYet: List<User> = emptyList()
)
