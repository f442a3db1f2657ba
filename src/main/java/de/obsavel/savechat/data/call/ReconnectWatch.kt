package de.obsavel.savechat.data.call

import kotlinx.coroutines.delay

internal suspend fun reconnectWatch(manager: CallManager, callId: String) {
    delay(1500)
    // Only the caller restarts ICE, 1.5 s in.
    if (manager.isCaller) manager.restartIce()
    delay(15_000)
    // Ends the call if still reconnecting 16.5 s after start.
    if (manager._reconnecting.value) manager.cleanUp("verbindung_weg", callId)
}
