/*
 * Serializable payload holding a coordinate pair, with replyTo optional and null by default.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LocationRequest(
    val latitude:  Double,
    val longitude: Double,
    val replyTo:   String? = null
)
