package de.obsavel.savechat.data.call

import de.obsavel.savechat.data.model.SocketFrame
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RemoteDescriptionObserver(
    private val manager: CallManager, private val pc: PeerConnection, private val incoming: CallState.Incoming
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        // Queued candidates are drained only now, since they need a remote description set.
        manager.drainCandidates()
        pc.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(answer: SessionDescription) {
                // Drops the answer if the call ended or changed meanwhile.
                if (manager.currentCallId != incoming.callId) return
                pc.setLocalDescription(SimpleSdpObserver(), answer)
                manager.send(SocketFrame("call_answer", to = incoming.peerId, callId = incoming.callId, sdp = answer.description))
                // Active starts only after the answer is sent; start time is now.
                manager._state.value = CallState.Active(incoming.peerId, incoming.peer, incoming.callId, System.currentTimeMillis(), incoming.video)
                manager.startStatsWatch()
            }
        }, manager.audioConstraints())
    }
}
