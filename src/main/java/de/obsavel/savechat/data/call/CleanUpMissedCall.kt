package de.obsavel.savechat.data.call

import kotlinx.coroutines.delay

internal suspend fun cleanUpMissedCall(manager: CallManager, callId: String, ringUntil: Long, now: Long) {
    delay(ringUntil - now)
    // Marks the call missed only if this same call still rings; a past ringUntil skips the wait.
    val stillRinging = (manager._state.value as? CallState.Incoming)?.callId == callId
    if (stillRinging) manager.cleanUp("verpasst", callId)
}
