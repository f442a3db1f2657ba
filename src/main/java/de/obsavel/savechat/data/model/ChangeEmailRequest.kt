/*
 * Serializable email-change payload; code defaults to null, so callers may omit it.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChangeEmailRequest(val email: String, val password: String, val code: String? = null)
