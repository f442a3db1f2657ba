/*
 * Serializable token-and-User pair; both fields are required when decoding.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: User
)
