/*
 * Serializable payload carrying a single email string and nothing else.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeRequest(
    val email: String
)
