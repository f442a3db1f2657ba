/*
 * Serializable payload holding one starred flag for kotlinx.serialization to encode.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarRequest(val starred: Boolean)
