package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * Carries a backup password; [current] is optional and left out when null.
 */
@Serializable
data class BackupPasswordRequest(
    val password: String,
    val current: String? = null,
)
