/*
 * Serializable request body that carries only the password string sent to unlock.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable data class UnlockRequest(val password: String)
