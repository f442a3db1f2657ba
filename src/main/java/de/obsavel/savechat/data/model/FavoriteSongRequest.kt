/*
 * Serializable payload with one url string, which is required because it has no default.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteSongRequest(
    val url: String
)
