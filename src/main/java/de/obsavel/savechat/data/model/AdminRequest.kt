/*
 * Serializable request body whose only field is a password string.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminRequest(
    val password: String
)
