package de.obsavel.savechat.data.call

import de.obsavel.savechat.data.model.SocketFrame
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RenegotiateObserver(
    private val pc: PeerConnection,
    private val manager: CallManager,
    private val peerId: String,
    private val callId: String,
    private val video: Boolean
) : SimpleSdpObserver() {
    /**
     * Sets the new offer locally, then sends it as call_offer with the video flag.
     */
    override fun onCreateSuccess(offer: SessionDescription) {
        pc.setLocalDescription(SimpleSdpObserver(), offer)
        manager.send(
            SocketFrame("call_offer", to = peerId, callId = callId, sdp = offer.description, video = video)
        )
    }
}
