/*
 * Serializable labelled points value with an optional note that is null when omitted.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PointsRate(
    val label: String,
    val points: Double,
    val note: String? = null
)
