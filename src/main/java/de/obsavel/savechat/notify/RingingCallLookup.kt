/*
 * Matches a call id against the direct and group call states, and lets a caller wait briefly until
 * that call is ringing.
 */
@file:JvmName("CallActionReceiverKt")

package de.obsavel.savechat.notify

import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.call.CallState
import de.obsavel.savechat.data.call.GroupCallState
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A direct incoming call is checked before a ringing group call; a state for any other id gives
 * null.
 */
fun ringingCall(
    callId: String,
    direct: CallState,
    group: GroupCallState,
): RingingCall? = when {
    direct is CallState.Incoming && direct.callId == callId ->
        RingingCall(video = direct.video, group = false)
    group is GroupCallState.Ringing && group.callId == callId ->
        RingingCall(video = group.video, group = true)
    else -> null
}

/**
 * Returns the first combined state in which the call rings, or null after 8 s; combine emits only
 * once both state flows have a value.
 */
suspend fun awaitRingingCall(callId: String): RingingCall? =
    withTimeoutOrNull(8_000) {
        combine(
            ServiceLocator.calls.state,
            ServiceLocator.groupCalls.state,
        ) { direct, group -> ringingCall(callId, direct, group) }
            .filterNotNull()
            .first()
    }
