/*
 * Kotlinx-serializable settings; every field has a default, so decoding tolerates missing keys.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthConfig(
    val passwordReset: Boolean = false,
    val registration: String = "open",
    val maintenance: MaintenanceInfo = MaintenanceInfo(),
    val friendInvites: Boolean = false
)
