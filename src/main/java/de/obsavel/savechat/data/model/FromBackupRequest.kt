/*
 * Wraps one key string in a kotlinx.serialization data class.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FromBackupRequest(val key: String)
