/*
 * Serializable payload carrying only comment text, without id, author or timestamp.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class IdeaCommentRequest(
    val text: String
)
