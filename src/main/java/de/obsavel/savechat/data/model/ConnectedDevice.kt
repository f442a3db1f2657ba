/*
 * Serializable device record holding platform, sign-in and last-seen Long timestamps and a current
 * flag, with no defaults.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectedDevice(
    val id: String,
    val name: String,
    val platform: String,
    val signedInAt: Long,
    val lastSeenAt: Long,
    val current: Boolean,
)
