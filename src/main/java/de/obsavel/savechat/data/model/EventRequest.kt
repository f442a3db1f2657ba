/*
 * Serializable event payload; when decoding, only title and startsAt must be present, and the
 * other fields fall back to their defaults.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EventRequest(
    val title: String,
    val description: String = "",
    val location: String = "",
    val startsAt: Long,
    val endsAt: Long = 0,
    val allDay: Boolean = false
)
