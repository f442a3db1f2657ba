/*
 * Serializable record of one comment attached to an idea.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and text; other fields take defaults.
 */
@Serializable
data class IdeaComment(
    val id: String,
    val author: User? = null,
    val admin: Boolean = false,
    val text: String,
    val createdAt: Long = 0,
    /**
     * Nachrichtenart des Kommentars. Kommentare ohne Kind bleiben Text ("text").
     */
    val kind: String = "text"
)
