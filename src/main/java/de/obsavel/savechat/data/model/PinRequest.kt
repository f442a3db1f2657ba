/*
 * Serializable holder for an optional message id, which defaults to null when the field is absent.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PinRequest(
    val messageId: String? = null
)
