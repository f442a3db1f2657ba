/*
 * Serializable pairing of a User with a free-text RSVP status string.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EventRsvp(
    val user: User,
    val status: String,
)
