/*
 * Holds browser and IP strings plus a Long createdAt, serializable with kotlinx.serialization.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WebLoginInfo(val browser: String, val ip: String, val createdAt: Long)
