package de.obsavel.savechat.data.call

import de.obsavel.savechat.data.model.User

/**
 * State of a one-to-one call.
 */
sealed interface CallState {
    /** No call in progress. */
    data object Idle : CallState

    /** Outgoing call, waiting for the peer. */
    data class Outgoing(
        val peerId: String,
        val peer: User?,
        val callId: String,
        val video: Boolean = false,
    ) : CallState

    /** Incoming call, ringing until [ringUntil]. */
    data class Incoming(
        val peerId: String,
        val peer: User?,
        val callId: String,
        val video: Boolean = false,
        val ringUntil: Long = System.currentTimeMillis() + 45_000L,
    ) : CallState

    /** Call in progress since [since]. */
    data class Active(
        val peerId: String,
        val peer: User?,
        val callId: String,
        val since: Long,
        val video: Boolean = false,
    ) : CallState
}
