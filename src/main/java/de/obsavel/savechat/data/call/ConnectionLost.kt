package de.obsavel.savechat.data.call

/**
 * Ends the given call at once with reason "verbindung_weg".
 */
internal suspend fun connectionLost(manager: CallManager, callId: String) {
    manager.cleanUp("verbindung_weg", callId)
}
