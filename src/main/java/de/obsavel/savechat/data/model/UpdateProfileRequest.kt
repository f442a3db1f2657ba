/*
 * Serializable request body for profile edits; each field is nullable and defaults to null, so a
 * caller can fill in only the fields being changed.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val displayName: String? = null,
    val status: String? = null,
    val showLastSeen: Boolean? = null,
    val dnd: Boolean? = null,
    val birthday: String? = null,
    val moodText: String? = null,
    val moodEmoji: String? = null,
    val moodHours: Int? = null
)
