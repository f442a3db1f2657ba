/*
 * Holds serializable storage byte counts, plus a backup protection flag that defaults to false.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StorageInfo(
    val quotaBytes: Long,
    val usedBytes: Long,
    val freeBytes: Long,
    val backupBytes: Long,
    val mediaBytes: Long,
    val backupProtected: Boolean = false
)
