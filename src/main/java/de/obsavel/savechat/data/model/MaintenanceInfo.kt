/*
 * Serializable maintenance state whose fields all have defaults, so missing input fields decode as
 * disabled, empty and zero.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MaintenanceInfo(
    val enabled: Boolean = false,
    val message: String = "",
    val until:   Long    = 0L
)
