/*
 * Serializable keyed, labelled points amount; count defaults to zero when the field is absent.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PointsLine(
    val key: String,
    val label: String,
    val points: Double,
    val count: Int = 0
)
