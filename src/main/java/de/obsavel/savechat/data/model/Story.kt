/*
 * One user's story with optional media and its mime type, text on a background color, timestamps
 * and view state.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * Fields that have defaults may be left out of the input when decoding.
 */
@Serializable
data class Story(
    val id: String,
    val userId: String,
    val mediaId: String? = null,
    val mime: String? = null,
    val text: String = "",
    val background: String = "#3b82f6",
    val createdAt: Long,
    val expiresAt: Long,
    val viewed: Boolean = false,
    val viewCount: Int = 0,
)
