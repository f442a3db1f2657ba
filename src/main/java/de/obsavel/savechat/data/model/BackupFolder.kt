package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/** A folder of the server backup with its file count and size. */
@Serializable
data class BackupFolder(
    val name: String,
    val count: Int = 0,
    val totalBytes: Long = 0,
)
