package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * One file in the server backup. [folder] is the device folder it came from (blank = none),
 * [storedAt] the upload time in epoch ms.
 */
@Serializable
data class BackupItem(
    val key: String,
    val name: String,
    val folder: String = "",
    val mime: String = "application/octet-stream",
    val size: Long = 0,
    val storedAt: Long = 0,
) {
    val isImage: Boolean get() = mime.startsWith("image/")
    val isVideo: Boolean get() = mime.startsWith("video/")
}
