/*
 * Serializable payload marking whether calls are allowed for the given userId.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallAllowRequest(
    val userId: String,
    val allowed: Boolean
)
