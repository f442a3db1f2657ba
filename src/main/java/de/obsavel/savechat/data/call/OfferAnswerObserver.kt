package de.obsavel.savechat.data.call

import de.obsavel.savechat.data.model.SocketFrame
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class OfferAnswerObserver(
    private val pc: PeerConnection,
    private val manager: CallManager,
    private val from: String,
    private val callId: String,
    private val frame: SocketFrame,
    private val turnsVideoOn: Boolean
) : SimpleSdpObserver() {
    override fun onCreateSuccess(answer: SessionDescription) {
        pc.setLocalDescription(SimpleSdpObserver(), answer)
        manager.send(SocketFrame("call_answer", to = from, callId = callId, sdp = answer.description))
        // The answer is sent even without an active call; then state stays unchanged.
        val active = manager._state.value as? CallState.Active ?: return
        // Video only turns on here: an audio-only offer keeps existing video.
        manager._state.value = active.copy(video = active.video || frame.video == true)
        // Starting video moves audio off the earpiece to the speaker.
        if (turnsVideoOn && manager._route.value == AudioRoute.EARPIECE) {
            manager.selectRoute(AudioRoute.SPEAKER)
        }
        manager.offerAgainIfNeeded()
    }
}
