/*
 * Serializable description of an app release; because every field has a default, decoding still
 * succeeds when keys are missing.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val versionCode: Int = 0,
    val versionName: String = "",
    val changelog: String = "",
    val mandatory: Boolean = false,
    val sizeBytes: Long = 0L
)
