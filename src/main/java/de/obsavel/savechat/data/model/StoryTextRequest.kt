/*
 * Serializable payload that pairs a story's text with a required background string.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StoryTextRequest(
    val text: String,
    val background: String
)
