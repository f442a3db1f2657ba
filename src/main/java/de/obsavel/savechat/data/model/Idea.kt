/*
 * Holds one idea as an immutable record: author, title, body, status, timestamps, comment count,
 * and viewer-specific read and reply state.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only id and title are required; any other missing field falls back to its
 * default, such as status "open".
 */
@Serializable
data class Idea(
    val id: String,
    val author: User? = null,
    val title: String,
    val body: String = "",
    val status: String = "open",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val comments: Int = 0,
    val mine: Boolean = false,
    val answered: Boolean = false,
    val unread: Int = 0,
    val lastText: String? = null,
    val lastFromTeam: Boolean = false,
)
