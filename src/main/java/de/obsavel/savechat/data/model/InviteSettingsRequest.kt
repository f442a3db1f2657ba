/*
 * Holds one autoFriend flag, made serializable through kotlinx.serialization.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InviteSettingsRequest(
    val autoFriend: Boolean
)
