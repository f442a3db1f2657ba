/*
 * Serializable record of backup figures: an entry count, total byte size and lastAt value.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BackupStats(
    val count: Int,
    val totalBytes: Long,
    val lastAt: Long,
)
