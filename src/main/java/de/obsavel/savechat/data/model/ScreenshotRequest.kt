/*
 * Serializable payload holding one blocked flag for kotlinx.serialization to encode.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScreenshotRequest(val blocked: Boolean)
