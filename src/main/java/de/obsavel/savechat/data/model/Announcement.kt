/*
 * Serializable announcement value, identified by an id and carrying a numeric creation time.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: String,
    val title: String,
    val text: String,
    val createdAt: Long
)
