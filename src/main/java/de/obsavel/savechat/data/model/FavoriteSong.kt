/*
 * Serializable favorite track record: trackId and title are required, while the other fields
 * default to null.
 */
package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteSong(
    val trackId: String,
    val title: String,
    val artist: String? = null,
    val durationMs: Long? = null,
    val coverUrl: String? = null
)
