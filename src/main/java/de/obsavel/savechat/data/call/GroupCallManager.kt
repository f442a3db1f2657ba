/*
 * Runs a group call as a WebRTC mesh, steered by socket frames whose type starts with gcall_,
 * which init collects and hands to handle. The public actions (start, join, accept, decline,
 * leave) change the GroupCallState flow and send frames. A gcall_state reply then sets up local
 * media and sends offers to every listed participant, while participants who join later send
 * offers to us through gcall_signal, which onSignal answers. The maps connections, pendingIce and
 * peersWithRemoteDescription share the pendingIce lock. cleanUp tears everything down and frees
 * native objects 800 ms later on the main looper.
 */
package de.obsavel.savechat.data.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ChatSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Gruppenanruf als WebRTC-Mesh (jeder spricht direkt mit jedem).
 * Eigener Socket-Protokoll-Block (gcall_*); `calls` liefert die CallManager-Dienste
 * (ICE-Server, Factory, Audio-Session).
 */
class GroupCallManager(
    private val context: Context,
    private val socket: ChatSocket,
    private val calls: CallManager,
    private val scope: CoroutineScope,
    private val lookupUser: (String) -> User?,
) {
    /**
     * Lifecycle of the call: Idle, Ringing for an incoming invite, or InCall once the user has
     * started, joined or accepted. busy() reads it together with the one-to-one CallManager state.
     */
    private val _state = MutableStateFlow<GroupCallState>(GroupCallState.Idle)
    val state: StateFlow<GroupCallState> = _state.asStateFlow()

    /**
     * Remote participants keyed by user id. Entries are added by gcall_joined or connectTo,
     * removed by closePeer and cleared by cleanUp, and updatePeer only changes entries that
     * already exist.
     */
    private val _peers = MutableStateFlow<Map<String, GroupPeer>>(emptyMap())
    val peers: StateFlow<Map<String, GroupPeer>> = _peers.asStateFlow()
    /**
     * Group calls running per conversation id, kept up to date by gcall_update and gcall_ended;
     * start and join look calls up here.
     */
    private val _active = MutableStateFlow<Map<String, ActiveGroupCall>>(emptyMap())
    val active: StateFlow<Map<String, ActiveGroupCall>> = _active.asStateFlow()
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()
    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn.asStateFlow()
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()
    /**
     * Level of the local microphone, taken from media-source stats and held at 0 while muted.
     */
    private val _myLevel = MutableStateFlow(0f)
    val myLevel: StateFlow<Float> = _myLevel.asStateFlow()
    /**
     * Message for the user, set when the camera fails or the call is full; only clearWarning
     * resets it.
     */
    private val _warning = MutableStateFlow<String?>(null)
    val warning: StateFlow<String?> = _warning.asStateFlow()

    /**
     * One PeerConnection per remote user id; every write happens under the pendingIce lock.
     */
    private val connections = mutableMapOf<String, PeerConnection>()
    /**
     * Candidates that arrived before the peer's remote description was set; drainIce replays them.
     */
    private val pendingIce = mutableMapOf<String, MutableList<IceCandidate>>()
    /** Remote-Beschreibungen angekommen -> ab hier Kandidaten direkt annehmbar. */
    private val peersWithRemoteDescription = mutableSetOf<String>()
    /**
     * Created on first use, which may be a stop() call from join or cleanUp.
     */
    private val ringer by lazy { Ringer(context) }
    /**
     * Job that sets a still-ringing call back to Idle at its deadline; each new ring cancels and
     * replaces it.
     */
    private var ringTimeout: Job? = null
    private var statsJob: Job? = null
    /**
     * Conversation the user left before gcall_state supplied a callId; the gcall_state branch uses
     * it to send the deferred gcall_leave.
     */
    private var leftConversation: String? = null

    // Lokales Medium, geteilt über alle Peer-Verbindungen.
    private var localAudio: AudioTrack? = null
    /**
     * The capturer, helper and sources are kept only so that cleanUp can stop and dispose them.
     */
    private var capturer: VideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null

    /**
     * runCatching keeps a frame that throws from ending the collection, so later frames are still
     * handled for the lifetime of scope.
     */
    init {
        scope.launch {
            socket.frames.collect { frame ->
                runCatching { handle(frame) }.onFailure { Log.w(TAG, "Frame ${frame.type}", it) }
            }
        }
    }

    // region Aktionen

    fun start(conversationId: String, video: Boolean) {
        // Starting is refused while this manager is ringing or in a call, or while CallManager is
        // not idle.
        if (busy()) return
        // If the conversation already has a running call, the user joins it instead of starting a
        // second one.
        val existing = _active.value[conversationId]
        if (existing != null) {
            join(conversationId)
            return
        }
        // callId stays empty until gcall_state fills it in. Until then leave() defers its leave
        // frame to that reply, and onSignal drops signals carrying a real callId.
        _state.value = GroupCallState.InCall(conversationId, "", video, System.currentTimeMillis())
        // The server is expected to reply with gcall_state, which fills in the callId and triggers
        // the connections.
        send(SocketFrame(type = "gcall_start", conversationId = conversationId, video = video))
    }

    fun join(conversationId: String) {
        // Unlike start, this checks only for InCall, so a join can replace a Ringing state; that
        // is why the ringer is stopped.
        val call = _active.value[conversationId] ?: return
        if (_state.value is GroupCallState.InCall || calls.state.value != CallState.Idle) return
        ringer.stop()
        _state.value =
            GroupCallState.InCall(conversationId, call.callId, call.video, System.currentTimeMillis())
        send(SocketFrame(type = "gcall_join", callId = call.callId))
    }

    /**
     * A non-null expectedCallId makes the accept apply only to that ringing call; with null, any
     * ringing call is accepted.
     */
    fun accept(expectedCallId: String? = null) {
        val ringing = _state.value as? GroupCallState.Ringing ?: return
        if (expectedCallId != null && ringing.callId != expectedCallId) return
        ringer.stop()
        _state.value = GroupCallState.InCall(
            ringing.conversationId, ringing.callId, ringing.video, System.currentTimeMillis()
        )
        send(SocketFrame(type = "gcall_join", callId = ringing.callId))
    }

    /**
     * The same callId guard as accept. The decline frame is sent before the state goes back to
     * Idle.
     */
    fun decline(expectedCallId: String? = null) {
        val ringing = _state.value as? GroupCallState.Ringing ?: return
        if (expectedCallId != null && ringing.callId != expectedCallId) return
        ringer.stop()
        send(SocketFrame(type = "gcall_decline", callId = ringing.callId))
        _state.value = GroupCallState.Idle
    }

    /** Verlässt den Gruppenanruf. */
    fun leave() {
        // Leaving works only from InCall; a ringing call is ended with decline instead.
        val s = _state.value as? GroupCallState.InCall ?: return
        // Ohne gcall_state (callId noch leer) wird das Verlassen beim Eintreffen der Antwort nachgeholt.
        if (s.callId.isNotBlank()) {
            send(SocketFrame(type = "gcall_leave", callId = s.callId))
        } else {
            leftConversation = s.conversationId
        }
        // cleanUp also sets the state to Idle and releases the audio session.
        cleanUp()
    }

    /**
     * The flag flips even when there is no local track yet; setupLocalMedia applies it when it
     * creates the track, and cleanUp resets it to false.
     */
    fun toggleMute() {
        _muted.value = !_muted.value
        localAudio?.setEnabled(!_muted.value)
    }

    /**
     * Does nothing without a local video track. Turning the camera off only disables the track, so
     * the capturer keeps running.
     */
    fun toggleCamera() {
        val track = _localVideo.value ?: return
        _cameraOn.value = !_cameraOn.value
        track.setEnabled(_cameraOn.value)
    }

    /**
     * Works only for camera capturers; the null handler means the result of the switch is not
     * reported.
     */
    fun switchCamera() {
        (capturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    fun clearWarning() {
        _warning.value = null
    }

    // endregion

    private fun busy(): Boolean =
        _state.value != GroupCallState.Idle || calls.state.value != CallState.Idle

    /**
     * Runs on the collecting coroutine, and frame types it does not know are ignored.
     */
    private fun handle(frame: SocketFrame) {
        when (frame.type) {
            "gcall_ring" -> {
                // While busy, an incoming ring is dropped without sending a decline.
                if (busy()) return
                // Klingeln höchstens 45 s ab Empfang.
                val now = System.currentTimeMillis()
                // Example: with no ringUntil the deadline is now+45000; a ringUntil of now+60000
                // is capped to now+45000; a ringUntil in the past gives deadline <= now, so the
                // ring is ignored.
                val deadline = (frame.ringUntil ?: (now + 45_000L)).coerceAtMost(now + 45_000L)
                if (deadline <= now) return
                val conversationId = frame.conversationId ?: return
                val callId = frame.callId ?: return
                val ringing = GroupCallState.Ringing(
                    conversationId = conversationId,
                    callId = callId,
                    callerName = frame.text ?: "Jemand",
                    video = frame.video == true,
                    ringUntil = deadline,
                )
                _state.value = ringing
                ringer.start()
                // A new ring replaces the previous timeout so an old job cannot end this ring
                // early.
                ringTimeout?.cancel()
                ringTimeout = scope.launch {
                    delay(deadline - now)
                    // The reset happens only if the state is still this ringing value; accept,
                    // decline or dismiss have already changed it otherwise.
                    if (_state.value == ringing) {
                        ringer.stop()
                        _state.value = GroupCallState.Idle
                    }
                }
            }

            "gcall_dismiss" -> {
                // A dismiss only ends the ring when its callId matches the ringing call.
                if ((_state.value as? GroupCallState.Ringing)?.callId == frame.callId) {
                    ringer.stop()
                    _state.value = GroupCallState.Idle
                }
            }

            "gcall_update" -> {
                val conversationId = frame.conversationId ?: return
                val participants = frame.participants ?: emptyList()
                // The entry is removed only when there are no participants and no callId. Example:
                // participants [a] with a null callId hits the return inside the else branch, so
                // _active stays unchanged.
                _active.value = if (participants.isEmpty() && frame.callId == null) {
                    _active.value - conversationId
                } else {
                    _active.value + (
                        conversationId to
                            ActiveGroupCall(frame.callId ?: return, conversationId, frame.video == true, participants)
                        )
                }
            }

            "gcall_state" -> {
                // Not in a call: if this reply belongs to a conversation the user left before its
                // callId was known, the deferred gcall_leave is sent now.
                val current = _state.value as? GroupCallState.InCall ?: run {
                    if (frame.conversationId != null && frame.conversationId == leftConversation) {
                        leftConversation = null
                        frame.callId?.let { send(SocketFrame(type = "gcall_leave", callId = it)) }
                    }
                    return
                }
                // A reply for a different conversation is ignored.
                if (current.conversationId != frame.conversationId) return
                val callId = frame.callId ?: return
                // With the real callId stored, onSignal now accepts signals for this call.
                _state.value = current.copy(callId = callId, video = frame.video == true)
                // Als Offerer zu allen gemeldeten Teilnehmern verbinden.
                scope.launch {
                    // Local media is set up before connectTo so that its tracks are added to each
                    // new connection; stats polling starts after the offers.
                    setupLocalMedia(frame.video == true)
                    (frame.participants ?: emptyList()).forEach { connectTo(it, offerer = true) }
                    startStats()
                }
            }

            "gcall_joined" -> {
                // Only records the peer; its connection is created in onSignal once the newcomer's
                // offer arrives.
                val who = frame.userId ?: return
                // Der Neue ist der Offerer, wir antworten in onSignal.
                _peers.value = _peers.value + (who to (_peers.value[who] ?: GroupPeer(who, lookupUser(who))))
            }

            "gcall_left" -> {
                val who = frame.userId ?: return
                // Closes the connection and removes the peer from the map.
                closePeer(who)
            }

            "gcall_ended" -> {
                // The active-call entry is removed whatever the local state is.
                frame.conversationId?.let { _active.value = _active.value - it }
                when (val s = _state.value) {
                    is GroupCallState.Ringing -> if (s.callId == frame.callId) {
                        ringer.stop()
                        _state.value = GroupCallState.Idle
                    }
                    is GroupCallState.InCall -> if (s.callId == frame.callId) cleanUp()
                    GroupCallState.Idle -> Unit
                }
            }

            "gcall_full" -> {
                // The local call is ended straight away, so the user ends up in Idle with this
                // message.
                _warning.value = "Der Anruf ist voll."
                cleanUp()
            }

            "gcall_signal" -> onSignal(frame)
        }
    }

    /**
     * Signals need InCall with a matching callId, so while the callId is still empty, signals
     * carrying a real callId are dropped.
     */
    private fun onSignal(frame: SocketFrame) {
        val from = frame.userId ?: return
        val current = _state.value as? GroupCallState.InCall ?: return
        if (frame.callId != current.callId) return
        when (frame.reason) {
            "offer" -> scope.launch {
                // Runs in a coroutine because connectTo suspends. The flow is: reuse or create a
                // non-offering connection, set the remote offer, mark the peer, replay buffered
                // ICE, then create, set and send the answer.
                val pc = connections[from] ?: connectTo(from, offerer = false) ?: return@launch
                pc.setRemoteDescription(object : SimpleObserver() {
                    override fun onSetSuccess() {
                        // The peer is marked under the lock so that the ice branch and drainIce
                        // agree on whether a candidate goes into the buffer or straight to the
                        // connection.
                        synchronized(pendingIce) { peersWithRemoteDescription.add(from) }
                        drainIce(from)
                        pc.createAnswer(object : SimpleObserver() {
                            override fun onCreateSuccess(desc: SessionDescription) {
                                pc.setLocalDescription(SimpleObserver(), desc)
                                signal(from, "answer", sdp = desc.description)
                            }
                        }, calls.audioConstraints())
                    }
                }, SessionDescription(SessionDescription.Type.OFFER, frame.sdp ?: return@launch))
            }
            "answer" -> connections[from]?.setRemoteDescription(object : SimpleObserver() {
                // This is the answer to our own offer, so it applies only to a connection that
                // already exists; it is followed by the same mark-and-drain as for an offer.
                override fun onSetSuccess() {
                    synchronized(pendingIce) { peersWithRemoteDescription.add(from) }
                    drainIce(from)
                }
            }, SessionDescription(SessionDescription.Type.ANSWER, frame.sdp ?: return))
            "ice" -> {
                // A missing sdpMid becomes an empty string and a missing index becomes 0, but a
                // frame without a candidate string is dropped.
                val ice = IceCandidate(
                    frame.sdpMid ?: "",
                    frame.sdpMLineIndex ?: 0,
                    frame.candidate ?: return,
                )
                // If the mark is added first, the candidate goes straight to the connection.
                // Otherwise it is buffered, and the drainIce that follows the mark picks it up, so
                // no candidate is lost between the two paths.
                val direct = synchronized(pendingIce) {
                    if (!peersWithRemoteDescription.contains(from)) {
                        pendingIce.getOrPut(from) { mutableListOf() }.add(ice)
                        false
                    } else {
                        true
                    }
                }
                // A direct candidate for a peer without a connection is dropped.
                if (direct) connections[from]?.addIceCandidate(ice)
            }
        }
    }

    private fun drainIce(peerId: String) {
        // The connection and buffer are taken together under the lock, and the candidates are
        // added outside it.
        val (pc, buffered) = synchronized(pendingIce) { connections[peerId] to pendingIce.remove(peerId) }
        buffered?.forEach { pc?.addIceCandidate(it) }
    }

    private fun signal(target: String, kind: String, sdp: String? = null, candidate: IceCandidate? = null) {
        // Outgoing signals need InCall and always carry the current callId.
        val current = _state.value as? GroupCallState.InCall ?: return
        send(
            SocketFrame(
                type = "gcall_signal",
                target = target,
                callId = current.callId,
                sdp = sdp,
                candidate = candidate?.sdp,
                sdpMid = candidate?.sdpMid,
                sdpMLineIndex = candidate?.sdpMLineIndex,
                reason = kind,
            )
        )
    }

    // region Medien und PeerConnections

    private suspend fun setupLocalMedia(video: Boolean) {
        // Returns early once audio exists, so the video flag of the first call decides whether a
        // camera is used.
        if (localAudio != null) return
        calls.prepareAudioSession(video)
        val factory = calls.ensureFactory()
        localAudio = factory.createAudioTrack(
            "group-audio", factory.createAudioSource(calls.audioConstraints()).also { audioSource = it }
        ).apply { setEnabled(!_muted.value) }
        // A camera failure becomes a warning and the call carries on with sound only. The front
        // camera is preferred, otherwise the first device is used.
        if (video) {
            runCatching {
                val enumerator = Camera2Enumerator(context)
                val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                    ?: enumerator.deviceNames.firstOrNull()
                    ?: error("Keine Kamera")
                val cap = enumerator.createCapturer(deviceName, null) ?: error("Kamera nicht nutzbar")
                val surfaceHelper = SurfaceTextureHelper.create("GroupCapture", calls.eglBase.eglBaseContext)
                val source = factory.createVideoSource(cap.isScreencast).also { videoSource = it }
                cap.initialize(surfaceHelper, context, source.capturerObserver)
                // Captures at 640x480 and 24 frames per second.
                cap.startCapture(640, 480, 24)
                capturer = cap
                helper = surfaceHelper
                // The new track starts enabled, and cameraOn is set to match.
                _localVideo.value = factory.createVideoTrack("group-video", source).apply {
                    setEnabled(true)
                }
                _cameraOn.value = true
            }.onFailure { _warning.value = "Kamera nicht verfügbar – du bist nur mit Ton dabei." }
        }
    }

    /**
     * Returns an existing connection unchanged. Otherwise it builds a unified-plan connection with
     * continual ICE gathering, or returns null if the factory cannot create one.
     */
    private suspend fun connectTo(peerId: String, offerer: Boolean): PeerConnection? {
        connections[peerId]?.let { return it }
        val factory = calls.ensureFactory()
        val config = PeerConnection.RTCConfiguration(calls.iceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val pc = factory.createPeerConnection(config, object : PeerConnection.Observer {
            // Each local candidate is sent to this peer straight away as an ice signal.
            override fun onIceCandidate(candidate: IceCandidate) = signal(peerId, "ice", candidate = candidate)
            // Both track callbacks lead to acceptTrack, so a track can be reported by either one.
            override fun onTrack(transceiver: RtpTransceiver?) {
                acceptTrack(peerId, (transceiver?.receiver)?.track())
            }
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                acceptTrack(peerId, (receiver?.track()))
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                // connected is true only in CONNECTED; any other state, including CONNECTING, sets
                // it to false.
                updatePeer(peerId) { it.copy(connected = newState == PeerConnection.PeerConnectionState.CONNECTED) }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        }) ?: return null

        // Local tracks are attached before any offer is created, so the offer includes them.
        localAudio?.let { pc.addTrack(it, listOf("group")) }
        _localVideo.value?.let { pc.addTrack(it, listOf("group")) }

        // The connection is stored under the lock so that drainIce and closePeer see a consistent
        // map.
        synchronized(pendingIce) { connections[peerId] = pc }
        // A peer entry is made sure to exist so that the later updatePeer calls from callbacks are
        // not ignored.
        _peers.value = _peers.value + (peerId to (_peers.value[peerId] ?: GroupPeer(peerId, lookupUser(peerId))))
        // Only the offerer creates an offer; the other side waits for one in onSignal.
        if (offerer) {
            pc.createOffer(object : SimpleObserver() {
                override fun onCreateSuccess(desc: SessionDescription) {
                    pc.setLocalDescription(SimpleObserver(), desc)
                    signal(peerId, "offer", sdp = desc.description)
                }
            }, calls.audioConstraints())
        }
        return pc
    }

    /**
     * A video track is stored on the peer for display, an audio track is enabled at full volume,
     * and any other track type is ignored.
     */
    private fun acceptTrack(peerId: String, track: MediaStreamTrack?) {
        when (track) {
            is VideoTrack -> {
                runCatching { track.setEnabled(true) }
                updatePeer(peerId) { it.copy(video = track) }
            }
            is AudioTrack -> runCatching {
                track.setEnabled(true)
                track.setVolume(1.0)
            }
        }
    }

    private fun updatePeer(peerId: String, change: (GroupPeer) -> GroupPeer) {
        // Ignores callbacks for peers that are no longer in the map, e.g. after they left or the
        // call was cleaned up.
        val current = _peers.value[peerId] ?: return
        _peers.value = _peers.value + (peerId to change(current))
    }

    /**
     * State is removed under the lock, the connection is closed at once and disposed 800 ms later
     * on the main looper.
     */
    private fun closePeer(peerId: String) {
        val pc = synchronized(pendingIce) {
            pendingIce.remove(peerId)
            peersWithRemoteDescription.remove(peerId)
            connections.remove(peerId)
        }
        pc?.let { runCatching { it.close() } }
        _peers.value = _peers.value - peerId
        pc?.let { Handler(Looper.getMainLooper()).postDelayed({ runCatching { it.dispose() } }, 800) }
    }

    /**
     * While InCall, it polls a snapshot of the connections every 500 ms, after an initial 500 ms
     * delay.
     */
    private fun startStats() {
        statsJob?.cancel()
        statsJob = scope.launch {
            delay(500)
            while (_state.value is GroupCallState.InCall) {
                for ((id, pc) in connections.toMap()) {
                    pc.getStats { report ->
                        var level = 0f
                        // With several inbound audio stats, the last one wins. mine stays at -1
                        // unless a media-source audio stat exists, so myLevel is only changed when
                        // one is reported.
                        var mine = -1f
                        for (stat in report.statsMap.values) {
                            if (stat.type == "inbound-rtp" && stat.members["kind"] == "audio") {
                                level = (stat.members["audioLevel"] as? Number)?.toFloat() ?: level
                            }
                            if (stat.type == "media-source" && stat.members["kind"] == "audio") {
                                mine = (stat.members["audioLevel"] as? Number)?.toFloat() ?: mine
                            }
                        }
                        updatePeer(id) { it.copy(level = level) }
                        // Each connection's report overwrites myLevel, and while muted the value
                        // written is 0.
                        if (mine >= 0f) _myLevel.value = if (_muted.value) 0f else mine
                    }
                }
                delay(500)
            }
        }
    }

    /**
     * Order of teardown: the maps are snapshotted and cleared under the lock, connections are
     * closed, capture is stopped, the flows are reset, native objects are disposed after a delay,
     * and then the state goes to Idle.
     */
    private fun cleanUp() {
        ringer.stop()
        statsJob?.cancel()
        statsJob = null
        val open = synchronized(pendingIce) {
            connections.values.toList().also {
                connections.clear()
                pendingIce.clear()
                peersWithRemoteDescription.clear()
            }
        }
        open.forEach { runCatching { it.close() } }
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { helper?.dispose() }
        capturer = null
        helper = null
        val video = _localVideo.value
        _localVideo.value = null
        _cameraOn.value = false
        val audio = localAudio
        localAudio = null
        _muted.value = false
        _peers.value = emptyMap()
        _myLevel.value = 0f
        val oldAudioSource = audioSource; val oldVideoSource = videoSource
        audioSource = null
        videoSource = null
        // As in CallManager.cleanUp, the native objects are freed only 800 ms after the close,
        // because WebRTC may still be working on them in its own threads.
        Handler(Looper.getMainLooper()).postDelayed({
            open.forEach { runCatching { it.dispose() } }
            runCatching { audio?.dispose() }
            runCatching { video?.dispose() }
            runCatching { oldAudioSource?.dispose() }
            runCatching { oldVideoSource?.dispose() }
        }, 800)
        // This check must come before the state is set to Idle below, otherwise the audio session
        // would never be released.
        if (_state.value is GroupCallState.InCall) calls.releaseAudioSession()
        _state.value = GroupCallState.Idle
    }

    // endregion

    private fun send(frame: SocketFrame) {
        // Sending is asynchronous; a failed send is only logged and not retried.
        scope.launch {
            if (!socket.send(frame)) Log.w(TAG, "Gruppenanruf-Frame nicht gesendet: ${frame.type}")
        }
    }

    private companion object {
        const val TAG = "GroupCall"
    }

    /**
     * Empty defaults, so callers override only the callbacks they need; create and set failures
     * are only logged.
     */
    private open class SimpleObserver : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {
            Log.w(TAG, "SDP: $error")
        }
        override fun onSetFailure(error: String) {
            Log.w(TAG, "SDP setzen: $error")
        }
    }
}
