package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** Registration of a new account; the invite fields are null when not given. */
@Serializable
data class RegisterRequest(
    val username: String,
    val displayName: String,
    val email: String,
    val password: String,
    val inviteCode: String? = null,
    val acceptedTerms: Boolean = false,
    val invitedBy: String? = null,
)
