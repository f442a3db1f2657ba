/*
 * Maps Android Telecom callbacks for one self-managed VoIP call onto the shared call controller,
 * choosing between reject and hang-up by its current state. Answering and removal go through
 * TelecomBridge.
 */
package de.obsavel.savechat.data.call

import android.telecom.Connection
import de.obsavel.savechat.core.ServiceLocator

/**
 * Eine über Telecom registrierte Verbindung zu einem Anruf. Steuert das Telefon-artige
 * Verhalten: Annehmen/Ablehnen/Auflegen/Halten als selbstverwaltete VoIP-Verbindung,
 * und hält [ServiceLocator.calls] synchron.
 */
class SentChatConnection(val callId: String) : Connection() {

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
        audioModeIsVoip = true
    }

    /**
     * The app shows its own incoming-call screen, so Telecom gets nothing here.
     */
    override fun onShowIncomingCallUi() = Unit

    override fun onAnswer() { TelecomBridge.answer(this) }
    override fun onAnswer(videoState: Int) { TelecomBridge.answer(this) }

    /**
     * Only rejects while the call is still incoming, and ignores the request in any other state.
     */
    override fun onReject() { if (ServiceLocator.calls.state.value is CallState.Incoming) ServiceLocator.calls.reject() }

    /**
     * An incoming call is rejected, Idle has nothing to end, and any other state hangs up.
     */
    override fun onDisconnect() {
        when (ServiceLocator.calls.state.value) {
            is CallState.Incoming -> ServiceLocator.calls.reject()
            CallState.Idle -> Unit
            else -> ServiceLocator.calls.hangUp()
        }
    }

    override fun onAbort() = onDisconnect()

    override fun onHold() {
        ServiceLocator.calls.setHeld(true)
        // The controller is updated first, then the Telecom state is made to match.
        setOnHold()
    }

    override fun onUnhold() {
        ServiceLocator.calls.setHeld(false)
        setActive()
    }

    override fun onSilence() { ServiceLocator.calls.silenceRinger() }

    override fun onStateChanged(state: Int) {
        // Only the disconnected state removes the connection from TelecomBridge.
        if (state == STATE_DISCONNECTED) TelecomBridge.removed(this)
    }
}
