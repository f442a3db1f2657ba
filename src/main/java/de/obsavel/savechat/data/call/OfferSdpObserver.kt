package de.obsavel.savechat.data.call

import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.User
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * SdpObserver for the caller side: sends the local offer once SDP creation
 * succeeds and then applies it as the local description.
 */
internal class OfferSdpObserver(
    private val manager: CallManager,
    private val callId: String,
    private val peer: User,
    private val video: Boolean,
    private val pc: PeerConnection,
) : SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        manager.scope.launch {
            // Drops the offer if this call ended or another call replaced it before SDP creation
            // finished.
            if (manager.currentCallId != callId) return@launch
            val sent = manager.socket.send(
                SocketFrame(
                    type = "call_offer",
                    callId = callId,
                    to = peer.id,
                    sdp = description.description,
                    video = video,
                ),
            )
            // A failed send ends this call instead of keeping it open with no offer delivered.
            if (!sent) {
                manager.cleanUp("nicht_erreichbar", callId)
                return@launch
            }
            // The call may have ended while the offer was being sent.
            if (manager.currentCallId == callId) {
                pc.setLocalDescription(SimpleSdpObserver(), description)
            }
        }
    }

    /**
     * Failing to create an offer ends this call.
     */
    override fun onCreateFailure(error: String?) = manager.cleanUp("technischer_fehler", callId)
}
