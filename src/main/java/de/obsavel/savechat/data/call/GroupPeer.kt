package de.obsavel.savechat.data.call

import de.obsavel.savechat.data.model.User
import org.webrtc.VideoTrack

/** Ein Teilnehmer im Gruppenanruf, mit Sprechaktivität und Gegenvideo. */
data class GroupPeer(
    val userId: String,
    val user: User? = null,        // Name/Avatar, falls bekannt
    val video: VideoTrack? = null, // Gegenkamera
    val level: Float = 0f,         // Sprechaktivität
    val connected: Boolean = false,
)
