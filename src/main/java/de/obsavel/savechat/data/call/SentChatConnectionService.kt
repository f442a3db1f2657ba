/*
 * Handles Telecom's requests to create incoming and outgoing connections. Each path picks its
 * extras bundle and passes it to one shared builder. The builder reads the call id, display name
 * and video flag, sets the ringing or dialing state, and registers the connection with
 * TelecomBridge before returning it to the system.
 */
package de.obsavel.savechat.data.call

import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile

/** System-Hooks für ausgehende/eingehende Verbindungen über Telecom. */
class SentChatConnectionService : ConnectionService() {

    private fun build(request: ConnectionRequest, extras: Bundle?, incoming: Boolean): Connection {
        // A missing call id returns a failed connection with cause ERROR, so no SentChatConnection
        // is created and TelecomBridge is never told.
        val callId = extras?.getString("de.obsavel.savechat.CALL_ID")
            ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        val conn = SentChatConnection(callId)
        conn.setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
        // Uses "SentChat" as the display name when no name extra is given.
        conn.setCallerDisplayName(extras.getString("de.obsavel.savechat.NAME") ?: "SentChat", TelecomManager.PRESENTATION_ALLOWED)
        // A missing video flag reads as false, which gives an audio-only call.
        conn.videoState = if (extras.getBoolean("de.obsavel.savechat.VIDEO")) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
        if (incoming) conn.setRinging() else conn.setDialing()
        TelecomBridge.created(conn)
        return conn
    }

    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
        // Prefers the nested incoming-call extras and falls back to the top-level extras. If both
        // are null, build returns a failed connection.
        val ex = request.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: request.extras
        return build(request, ex, true)
    }

    override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest): Connection {
        // Same lookup as for incoming calls, but using the outgoing-call extras key.
        val ex = request.extras?.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS) ?: request.extras
        return build(request, ex, false)
    }

    override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) = Unit
    override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) = Unit
}
