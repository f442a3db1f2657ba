/*
 * Serializable response holding report entries plus a separately supplied openCount integer.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminReportsResponse(
    val reports: List<Report>,
    val openCount: Int
)
