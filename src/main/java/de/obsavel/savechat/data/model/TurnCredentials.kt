package de.obsavel.savechat.data.model

import kotlinx.serialization.Serializable

/**
 * TURN relay credentials: the relay URLs plus the username and credential to authenticate with.
 */
@Serializable
data class TurnCredentials(
    /** TURN server URLs, e.g. "turn:relay.example.org:3478?transport=udp". */
    val urls: List<String>,
    val username: String,
    val credential: String,
    /** Lifetime in seconds; defaults to 0 when not provided. */
    val ttlSeconds: Long = 0L,
)
