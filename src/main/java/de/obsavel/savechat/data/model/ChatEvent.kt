package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * An event anchored to a conversation. Per-status counts are derived from
 * the attendee RSVP list.
 */
@Serializable
data class ChatEvent(
    val id: String,
    val conversationId: String,
    val conversationTitle: String = "",
    val isGroup: Boolean = false,
    val createdBy: String = "",
    val title: String,
    val description: String = "",
    val location: String = "",
    val startsAt: Long,
    val endsAt: Long = 0,
    val allDay: Boolean = false,
    val deleted: Boolean = false,
    val rsvps: List<EventRsvp> = emptyList(),
    /** the current user's own RSVP status, if any */
    val myStatus: String? = null
) {
    /**
     * Counts RSVPs whose status string matches exactly, case-sensitive; an unknown status or empty
     * list gives 0, and duplicate entries each count.
     */
    fun count(status: String) = rsvps.count { it.status == status }
}
