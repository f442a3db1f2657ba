package de.obsavel.savechat.data.call

/**
 * Group-call state: ringing or in a call.
 */
sealed interface GroupCallState {
    /** No group call ringing or active. */
    data object Idle : GroupCallState

    /**
     * Callers must supply ringUntil; unlike CallState.Incoming, there is no default deadline.
     */
    data class Ringing(
        val conversationId: String,
        val callId: String,
        val callerName: String,
        val video: Boolean,
        val ringUntil: Long,
    ) : GroupCallState

    /**
     * Joined group call, running since [since].
     */
    data class InCall(
        val conversationId: String,
        val callId: String,
        val video: Boolean,
        val since: Long,
    ) : GroupCallState
}
