/*
 * Serializable request body that carries only the text of a reply to a story.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StoryReplyRequest(
    val text: String
)
