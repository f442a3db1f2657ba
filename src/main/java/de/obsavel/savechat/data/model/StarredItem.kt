/*
 * Pairs a message with an optional peer user, which defaults to null.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarredItem(
    val message: Message,
    val peer: User? = null
)
