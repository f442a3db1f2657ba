package de.obsavel.savechat.testing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.obsavel.savechat.data.model.SocketFrame
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The second user's phone in a call: [Peer]'s socket plus one PeerConnection (org.webrtc
 * stand-in) per other user. It reads all of the peer's frames: answers and ICE candidates, offers
 * inside a running call (renegotiation, ICE restart) and group signals are handled as a phone does,
 * a joined group call (gcall_state) is offered to everyone already in it, and every frame but ICE
 * and group signals then waits in [await] for the test (a new call's offer waits for [accept]).
 * 1:1 frames carry the other user in `to`, group signals in `target`.
 */
class PeerCall(val peer: Peer) : Closeable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inbox = Channel<SocketFrame>(Channel.UNLIMITED)
    /** Open connections by the other user's id. */
    val connections = ConcurrentHashMap<String, PeerConnection>()
    private val early = ConcurrentHashMap<String, MutableList<IceCandidate>>()
    private var callId: String? = null
    private var groupCallId: String? = null
    private var video = false

    init {
        scope.launch { for (f in peer.frames) runCatching { handle(f) }.onFailure { it.printStackTrace() } }
    }

    /** The next frame of [type] that the phone leaves to the user (see the class text). */
    suspend fun await(type: String, timeoutMs: Long = 8_000, match: (SocketFrame) -> Boolean = { true }): SocketFrame =
        withTimeout(timeoutMs) {
            var f = inbox.receive()
            while (f.type != type || !match(f)) f = inbox.receive()
            f
        }

    /** Calls [to]; the answer is applied when it comes. Returns the call id. */
    suspend fun call(to: String, video: Boolean = false): String {
        val id = UUID.randomUUID().toString()
        callId = id
        this.video = video
        val pc = connect(to)
        val offer = pc.create(offer = true)
        pc.set(local = true, offer)
        peer.send(SocketFrame(type = "call_offer", to = to, callId = id, sdp = offer.description, video = video))
        return id
    }

    /** Answers the ringing call of [offer] (a `call_offer` from [await]). */
    suspend fun accept(offer: SocketFrame) {
        callId = offer.callId
        video = offer.video == true
        answer(offer.userId!!, offer.sdp!!, group = false) { peer.send(SocketFrame(type = "call_answer", to = offer.userId, callId = offer.callId, sdp = it)) }
    }

    /** The phone loses its connection to [other]: its PeerConnection is gone without a word. */
    fun drop(other: String) { connections.remove(other)?.close() }

    suspend fun send(frame: SocketFrame) = peer.send(frame)

    private suspend fun handle(f: SocketFrame) {
        val from = f.userId
        when {
            f.type == "call_ice" && from != null -> return addIce(from, IceCandidate(f.sdpMid, f.sdpMLineIndex ?: 0, f.candidate))
            f.type == "gcall_signal" && from != null -> return when (f.reason) {
                "offer" -> answer(from, f.sdp!!, group = true) { signal(from, "answer", sdp = it) }
                "answer" -> connections[from]?.set(local = false, SessionDescription(SessionDescription.Type.ANSWER, f.sdp)) ?: Unit
                else -> addIce(from, IceCandidate(f.sdpMid, f.sdpMLineIndex ?: 0, f.candidate))
            }
            f.type == "call_offer" && from != null && f.callId == callId ->
                answer(from, f.sdp!!, group = false) { peer.send(SocketFrame(type = "call_answer", to = from, callId = f.callId, sdp = it)) }
            f.type == "call_answer" && from != null -> connections[from]?.set(local = false, SessionDescription(SessionDescription.Type.ANSWER, f.sdp))
            // In a group call the newcomer offers to everyone already there.
            f.type == "gcall_state" -> {
                groupCallId = f.callId
                video = f.video == true
                f.participants.orEmpty().forEach { other ->
                    val pc = connect(other, group = true)
                    val offer = pc.create(offer = true)
                    pc.set(local = true, offer)
                    signal(other, "offer", sdp = offer.description)
                }
            }
            f.type == "call_end" || f.type == "call_reject" || f.type == "gcall_ended" -> {
                connections.values.forEach { it.close() }
                connections.clear()
            }
        }
        inbox.send(f)
    }

    private suspend fun answer(from: String, sdp: String, group: Boolean, send: suspend (String) -> Unit) {
        val pc = connections[from] ?: connect(from, group)
        pc.set(local = false, SessionDescription(SessionDescription.Type.OFFER, sdp))
        early.remove(from)?.forEach { pc.addIceCandidate(it) }
        val answer = pc.create(offer = false)
        pc.set(local = true, answer)
        send(answer.description)
    }

    private fun addIce(from: String, candidate: IceCandidate) {
        val pc = connections[from]
        if (pc == null || !pc.addIceCandidate(candidate)) early.getOrPut(from) { mutableListOf() }.add(candidate)
    }

    private suspend fun signal(target: String, kind: String, sdp: String? = null, candidate: IceCandidate? = null) =
        peer.send(SocketFrame(type = "gcall_signal", target = target, callId = groupCallId, sdp = sdp, reason = kind,
            candidate = candidate?.sdp, sdpMid = candidate?.sdpMid, sdpMLineIndex = candidate?.sdpMLineIndex))

    private fun connect(other: String, group: Boolean = false): PeerConnection {
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), IceObserver { candidate ->
            scope.launch {
                if (group) signal(other, "ice", candidate = candidate)
                else peer.send(SocketFrame(type = "call_ice", to = other, callId = callId, candidate = candidate.sdp,
                    sdpMid = candidate.sdpMid, sdpMLineIndex = candidate.sdpMLineIndex))
            }
        })
        pc.addTrack(factory.createAudioTrack("peer-audio-" + UUID.randomUUID(), factory.createAudioSource(MediaConstraints())), listOf("peer"))
        if (video) pc.addTrack(factory.createVideoTrack("peer-video-" + UUID.randomUUID(), factory.createVideoSource(false)), listOf("peer"))
        connections[other] = pc
        return pc
    }

    override fun close() {
        connections.values.forEach { it.close() }
        scope.cancel()
    }

    companion object {
        val factory: PeerConnectionFactory by lazy {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ApplicationProvider.getApplicationContext<Context>()).createInitializationOptions(),
            )
            PeerConnectionFactory.builder().createPeerConnectionFactory()
        }

        private suspend fun PeerConnection.create(offer: Boolean): SessionDescription = suspendCancellableCoroutine { c ->
            val o = object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) = c.resume(sdp)
                override fun onCreateFailure(error: String) = c.resumeWithException(AssertionError(error))
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String) {}
            }
            if (offer) createOffer(o, MediaConstraints()) else createAnswer(o, MediaConstraints())
        }

        private suspend fun PeerConnection.set(local: Boolean, desc: SessionDescription) = suspendCancellableCoroutine { c ->
            val o = object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {}
                override fun onCreateFailure(error: String) {}
                override fun onSetSuccess() = c.resume(Unit)
                override fun onSetFailure(error: String) = c.resumeWithException(AssertionError(error))
            }
            if (local) setLocalDescription(o, desc) else setRemoteDescription(o, desc)
        }
    }
}

/** A phone's PeerConnection observer in tests: it hands each ICE candidate to [send] and ignores the rest. */
class IceObserver(private val send: (IceCandidate) -> Unit) : PeerConnection.Observer {
    override fun onIceCandidate(candidate: IceCandidate) = send(candidate)
    override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(dataChannel: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
}
