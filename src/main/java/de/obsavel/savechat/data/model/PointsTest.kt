/*
 * Serializable record of one test's points and whether it is done.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PointsTest(
    val key: String,
    val label: String,
    val points: Double,
    val done: Boolean,
)
