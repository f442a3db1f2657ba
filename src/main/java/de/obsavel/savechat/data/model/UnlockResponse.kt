/*
 * Serializable unlock reply that pairs a token string with a Boolean admin flag.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable data class UnlockResponse(val token: String, val admin: Boolean)
