/*
 * Serializable request body carrying only an email address, encoded under key email.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterCodeRequest(val email: String)
