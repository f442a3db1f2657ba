package de.obsavel.savechat.data.call

/**
 * Like connectionLost: ends the call at once, no retry here.
 */
internal suspend fun connectionLostRetry(manager: CallManager, callId: String) {
    manager.cleanUp("verbindung_weg", callId)
}
