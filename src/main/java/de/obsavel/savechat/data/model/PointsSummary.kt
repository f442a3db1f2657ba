/*
 * Serializable points tally with category, test and rate breakdowns.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only enabled; the other fields default to zero or empty.
 */
@Serializable
data class PointsSummary(
    val enabled: Boolean,
    val total: Double = 0.0,
    val categories: List<PointsLine> = emptyList(),
    val tests: List<PointsTest> = emptyList(),
    val rates: List<PointsRate> = emptyList(),
)
