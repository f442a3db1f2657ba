/*
 * Runs one-to-one voice and video calls. Offers, answers and ICE candidates travel as SocketFrame
 * messages over ChatSocket, while media flows over a WebRTC PeerConnection built here. Each call
 * moves the state flow from Idle through Outgoing or Incoming to Active, and cleanUp, the single
 * teardown path, brings it back to Idle and resets most per-call fields. currentCallId and
 * currentPeerId tie the pieces together: handlers, SDP callbacks and coroutines compare them with
 * the call they belong to and drop work for a call that has since ended. Around the connection the
 * class also manages the audio session and output route, the proximity wake lock, the camera, and
 * a once-per-second stats poll that feeds audioHealth and remoteVideoActive.
 */
package de.obsavel.savechat.data.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.Toast
import de.obsavel.savechat.core.ServiceLocator
import de.obsavel.savechat.data.local.AppPreferences
import de.obsavel.savechat.data.model.SocketFrame
import de.obsavel.savechat.data.model.User
import de.obsavel.savechat.data.remote.ChatSocket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Verwaltet den 1:1-Anruf per WebRTC. Der Server vermittelt NUR die Signalisierung
 * (Angebot, Antwort, Netzwerkdaten) – die Sprache selbst fließt Ende-zu-Ende
 * zwischen den Telefonen, verschlüsselt und mit Echo-Unterdrückung.
 */
class CallManager(
    private val context: Context,
    private val socket: ChatSocket,
    private val prefs: AppPreferences,
    private val scope: CoroutineScope,
    private val lookupUser: (String) -> User?
) {

    private companion object { const val TAG = "CallManager" }

    /**
     * Idle, Outgoing, Incoming or Active. Every transition happens inside this class, and cleanUp
     * is the only place that sets it back to Idle.
     */
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * Mirrors the user's mute choice. The local track stays disabled while either this or the hold
     * flag is set, and cleanUp resets it to false.
     */
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()

    /**
     * True exactly when the selected route is SPEAKER, because selectRoute writes both. cleanUp
     * clears it without touching route.
     */
    private val _speaker = MutableStateFlow(false)
    val speaker: StateFlow<Boolean> = _speaker.asStateFlow()

    /** Warnung (z. B. ein anderer Anruf läuft) – in der Anruf-Oberfläche zeigen. */
    private val _warning = MutableStateFlow<String?>(null)
    /**
     * Written by camera failures, audio device errors and hold. cleanUp and clearWarning clear it.
     */
    val warning: StateFlow<String?> = _warning.asStateFlow()

    /** Warum der letzte Anruf endete. */
    private val _lastEndReason = MutableStateFlow<String?>(null)
    /**
     * Set only by cleanUp, to the reason string it was given, such as beendet, abgelehnt or
     * verpasst. startCall and clearEndReason clear it.
     */
    val lastEndReason: StateFlow<String?> = _lastEndReason.asStateFlow()

    /** Eigenes Kamerabild / Gegenseite (null = kein Video). */
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    /**
     * Non-null from the moment startCamera succeeds until cleanUp, even while the camera is
     * switched off. hasCamera and toggleCamera rely on that.
     */
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()
    /**
     * The track received from the peer, set by acceptRemoteVideo. Having a track does not mean
     * frames arrive; remoteVideoActive reports that.
     */
    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()
    /**
     * Whether local capture is running and the track is enabled. Each change made through
     * startCamera or setCameraEnabled is sent to the peer as a call_media frame.
     */
    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn.asStateFlow()
    /**
     * Updated when the camera opens and after each switch; reset to true by cleanUp.
     */
    private val _frontCamera = MutableStateFlow(true)
    val frontCamera: StateFlow<Boolean> = _frontCamera.asStateFlow()
    /** Bild kommt gerade an (ist decodiert) → wirklich zeigen. */
    private val _remoteVideoActive = MutableStateFlow(false)
    /**
     * Driven by the stats poll from framesDecoded. It is also set directly when the peer's offer
     * turns video on, and forced false when the peer reports its camera off.
     */
    val remoteVideoActive: StateFlow<Boolean> = _remoteVideoActive.asStateFlow()

    /** Gegenseite hat ihre Kamera bewusst aus. */
    private val _remoteCameraOff = MutableStateFlow(false)
    /**
     * Set from call_media frames: video=false sets it, while true or a missing value clears it.
     */
    val remoteCameraOff: StateFlow<Boolean> = _remoteCameraOff.asStateFlow()
    /**
     * Highest framesDecoded seen for the current remote track. -1 means nothing has been counted
     * yet, and it is reset whenever a different remote track arrives.
     */
    private var lastFramesDecoded = -1L
    /**
     * Wall-clock time of the last rise in framesDecoded. The stream counts as live for 2500 ms
     * after it.
     */
    private var lastFrameAt = 0L
    /**
     * Once-per-second stats loop of the active call. It is restarted by startStatsWatch and
     * cancelled by cleanUp.
     */
    private var statsJob: kotlinx.coroutines.Job? = null
    /**
     * Camera objects created by startCamera. cleanUp nulls them at once and disposes of them after
     * a delay.
     */
    private var capturer: VideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    /**
     * Read by createConnection to decide whether the new connection starts the camera. It comes
     * from the caller's choice or from the incoming offer.
     */
    private var wantVideo = false

    /** Eine EglBase für Renderer und Encoder – beide teilen denselben OpenGL-Kontext. */
    val eglBase: EglBase by lazy { EglBase.create() }

    val hasCamera: Boolean get() = _localVideo.value != null

    // ---- aktueller Anruf ----
    private var currentPeerId: String? = null   // 1:1-Gegenseite
    /**
     * Volatile because it is read from WebRTC callback threads. It is null between calls, and
     * changing it makes pending callbacks of an older call bail out.
     */
    @Volatile private var currentCallId: String? = null
    /** Wer den Anruf ANGEFANGEN hat – behält bei gleichzeitigen Angeboten sein eigenes (Glare-Schutz). */
    private var isCaller: Boolean = false

    /** Laufende Wiederverbindung nach einem Verbindungsabbruch. */
    private var reconnectJob: kotlinx.coroutines.Job? = null

    /** Ende des Klingelns bei einem eingehenden Ruf. */
    private var ringTimeout: kotlinx.coroutines.Job? = null

    /**
     * Built once by ensureFactory and kept across calls; cleanUp does not release it.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * The live connection. It is set only at the end of createConnection, so the stats poll and
     * the public actions see null until setup has finished.
     */
    private var connection: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    /**
     * Kept so cleanUp can dispose of it after the delay.
     */
    private var audioSource: AudioSource? = null
    /**
     * The peer's audio track, held so setHeld can turn its volume to zero.
     */
    private var remoteAudio: AudioTrack? = null
    /**
     * The incoming offer waiting for accept. accept takes it exactly once, so a second accept for
     * the same call does nothing.
     */
    private var pendingOffer: org.webrtc.SessionDescription? = null
    /**
     * ICE candidates that arrived before any remote description was applied. Its own monitor
     * guards it together with remoteDescriptionSet.
     */
    private val pendingCandidates = ArrayList<IceCandidate>()
    /**
     * Stays true for the rest of the call after the first drain; cleanUp resets it.
     */
    @Volatile private var remoteDescriptionSet = false  // erst dann gehen Kandidaten direkt rein

    /** Eigene neue Absicht (z. B. Video aktiv) wurde stumm geschluckt – nach dem Aushandeln nachziehen. */
    @Volatile private var offerAgain = false

    private val ringer by lazy { Ringer(context) }
    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Audio mode saved by prepareAudioSession and restored by releaseAudioSession.
     */
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    /**
     * Focus request of the current call, kept so the same object can be abandoned later.
     */
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Routes offered to the UI. refreshRoutes replaces the list at every call start, and earpiece
     * plus speaker is the default.
     */
    private val _routes = MutableStateFlow(listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER))
    val routes: StateFlow<List<AudioRoute>> = _routes.asStateFlow()

    /**
     * The currently chosen output; selectRoute is its only writer.
     */
    private val _route = MutableStateFlow(AudioRoute.EARPIECE)
    val route: StateFlow<AudioRoute> = _route.asStateFlow()

    /**
     * True from a DISCONNECTED or FAILED report during an active call until CONNECTED returns or
     * cleanUp runs.
     */
    private val _reconnecting = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = _reconnecting.asStateFlow()

    /**
     * Latest stats snapshot; cleanUp resets it to an empty AudioHealth.
     */
    private val _audioHealth = MutableStateFlow(AudioHealth())
    val audioHealth: StateFlow<AudioHealth> = _audioHealth.asStateFlow()

    /**
     * Starts two collectors in the given scope that live as long as the scope does. Every socket
     * frame goes to handle, whatever its type, and the proximity lock follows state and route.
     */
    init {
        // Eingehende Anruf-Signale verarbeiten – unabhängig vom geöffneten Chat.
        scope.launch { socket.frames.collect { handle(it) } }

        // Näherungssensor nur im laufenden Gespräch über die Ohrmuschel.
        scope.launch {
            // Example: Active on EARPIECE gives true and takes the lock. Switching to SPEAKER, or
            // leaving Active, gives false and releases it.
            combine(_state, _route) { s, r -> s is CallState.Active && r == AudioRoute.EARPIECE }
                .collect { setProximity(it) }
        }
    }

    /**
     * Builds the list of routes the device can use now and publishes it. On API 31 and later only
     * devices reported as communication devices count. Earlier versions always list earpiece and
     * speaker, then add Bluetooth SCO or wired outputs. If the query throws partway through, the
     * entries added so far are kept; if nothing was added, earpiece and speaker are the fallback.
     */
    private fun refreshRoutes(): List<AudioRoute> {
        val list = mutableListOf<AudioRoute>()
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                val dev = audioManager.availableCommunicationDevices.map { it.type }.toSet()
                if (AudioDeviceInfo.TYPE_BUILTIN_EARPIECE in dev) list.add(AudioRoute.EARPIECE)
                if (AudioDeviceInfo.TYPE_BUILTIN_SPEAKER in dev) list.add(AudioRoute.SPEAKER)
                // BLE headsets map to BLUETOOTH as well, matching the device types applyRoute
                // searches for.
                if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO in dev
                    || AudioDeviceInfo.TYPE_BLE_HEADSET in dev) list.add(AudioRoute.BLUETOOTH)
                if (AudioDeviceInfo.TYPE_WIRED_HEADSET in dev
                    || AudioDeviceInfo.TYPE_USB_HEADSET in dev
                    || AudioDeviceInfo.TYPE_WIRED_HEADPHONES in dev) list.add(AudioRoute.HEADSET)
            } else {
                // Without the communication-device API, the built-in pair is assumed to be
                // present.
                list.add(AudioRoute.EARPIECE); list.add(AudioRoute.SPEAKER)
                val out = audioManager.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)
                    .map { it.type }.toSet()
                if (AudioDeviceInfo.TYPE_BLUETOOTH_SCO in out) list.add(AudioRoute.BLUETOOTH)
                if (AudioDeviceInfo.TYPE_WIRED_HEADSET in out
                    || AudioDeviceInfo.TYPE_WIRED_HEADPHONES in out) list.add(AudioRoute.HEADSET)
            }
        }
        if (list.isEmpty()) list.addAll(listOf(AudioRoute.EARPIECE, AudioRoute.SPEAKER))
        _routes.value = list
        return list
    }

    /** Display aus, sobald das Telefon am Ohr liegt (Näherungssensor). */
    private var proximityLock: PowerManager.WakeLock? = null
    /**
     * Acquires a screen-off-when-near wake lock while on is true and releases it otherwise.
     * Repeated true calls keep the lock already held, and devices without this wake-lock level get
     * none. Each return inside runCatching leaves the whole method, because the lambda is inline.
     */
    @Suppress("DEPRECATION")
    private fun setProximity(on: Boolean) {
        runCatching {
            if (on) {
                if (proximityLock?.isHeld == true) return
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
                // The timeout releases the lock on its own after three hours (10,800,000 ms), even
                // if a false never arrives.
                proximityLock = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SentChat:call"
                ).apply { acquire(3 * 60 * 60 * 1000L) }   // Obergrenze: 3 h, nie für immer
            } else {
                // Releasing only a held lock avoids the exception that release throws on an unheld
                // one.
                proximityLock?.let { if (it.isHeld) it.release() }
                proximityLock = null
            }
        }
    }

    // ---------- Anruf starten (du rufst jemanden an) ----------

    /** `video` = direkt mit Kamera. Der Nutzer muss vorher die Kamera-Berechtigung erteilt haben. */
    fun startCall(peer: User, video: Boolean = false) {
        // Starts an outgoing call. It records the peer and a fresh call id and shows Outgoing at
        // once. A coroutine then waits for the socket, sets up audio and the connection, creates
        // an offer, sends it, and only then applies it locally. isCaller true makes this side keep
        // its offer on glare and makes it the side that restarts ICE after a drop. Only the Idle
        // state can start a call.
        if (_state.value !is CallState.Idle) return
        // The random id tags every frame of this call, so late frames of earlier calls can be told
        // apart.
        val callId = UUID.randomUUID().toString()
        currentPeerId = peer.id
        currentCallId = callId
        wantVideo = video
        isCaller = true   // wir fangen den Anruf an → wir behalten bei Glare unser Angebot
        _lastEndReason.value = null
        _state.value = CallState.Outgoing(peer.id, peer, callId, video)
        // Höchstens 6 s warten – sonst gilt die Gegenseite als nicht erreichbar.
        scope.launch {
            // socket.connected is a flow, and first { it } suspends until it is true. Null after
            // 6000 ms means the socket never came up, and the call ends as nicht_erreichbar.
            withTimeoutOrNull(6_000) {
                socket.connected.first { it }
            } ?: run { cleanUp("nicht_erreichbar", callId); return@launch }
            if (currentCallId != callId) return@launch   // inzwischen aufgelegt
            prepareAudioSession(video)
            // createConnection returns null if the call id changed during the ICE server lookup,
            // or if the factory could not build a connection.
            val pc = createConnection() ?: run { cleanUp("technischer_fehler", callId); return@launch }
            pc.createOffer(object : SimpleSdpObserver() {
                override fun onCreateSuccess(sdp: org.webrtc.SessionDescription) {
                    scope.launch {
                        if (currentCallId != callId) return@launch
                        // A failed send ends only this call, through the id check in cleanUp. The
                        // local description is applied after the send, so ICE gathering, which
                        // starts with it, produces candidates only once the offer frame has gone
                        // out.
                        if (!socket.send(SocketFrame(type = "call_offer", to = peer.id, callId = callId,
                                sdp = sdp.description, video = video))) {
                            cleanUp("nicht_erreichbar", callId)
                            return@launch
                        }
                        // The call may have ended while the offer was being sent.
                        if (currentCallId == callId) pc.setLocalDescription(SimpleSdpObserver(), sdp)
                    }
                }

                // A failed offer creation ends only this call, through the id-checked cleanUp.
                override fun onCreateFailure(error: String?) = cleanUp("technischer_fehler", callId)
            }, audioConstraints())
        }
    }

    // ---------- Eingehenden Anruf annehmen (auf Wunsch der Oberfläche) ----------

    @Synchronized
    fun accept(expectedCallId: String? = null) {
        // Answers the ringing call: only in Incoming, only for the expected id when one is given,
        // and only once, because the stored offer is taken. Ringing and its timeout stop right
        // away. The coroutine then prepares audio, builds the connection, applies the offer,
        // flushes queued candidates, creates and sends the answer, and switches to Active.
        // @Synchronized shares a monitor with cleanUp, so these checks do not interleave with a
        // teardown.
        val incoming = _state.value as? CallState.Incoming ?: return
        // Example: accept("A") while call B rings does nothing, while accept() with no id takes
        // whatever call is ringing.
        if (expectedCallId != null && incoming.callId != expectedCallId) return
        val offer = pendingOffer ?: return
        pendingOffer = null
        ringTimeout?.cancel(); ringTimeout = null
        ringer.stop()
        // Copied before createConnection so the camera starts for a video offer.
        wantVideo = incoming.video
        scope.launch {
            prepareAudioSession(incoming.video)
            val pc = createConnection() ?: run { cleanUp("technischer_fehler", incoming.callId); return@launch }
            pc.setRemoteDescription(object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    // Candidates that came with or before the offer are added only now, once the
                    // remote description is in place.
                    drainCandidates()
                    pc.createAnswer(object : SimpleSdpObserver() {
                        override fun onCreateSuccess(answer: org.webrtc.SessionDescription) {
                            // Stops here if the call was hung up while the answer was being
                            // created. Without this check, a stale answer would be sent and a
                            // finished call would turn Active.
                            if (currentCallId != incoming.callId) return
                            pc.setLocalDescription(SimpleSdpObserver(), answer)
                            send(SocketFrame(type = "call_answer", to = incoming.peerId,
                                callId = incoming.callId, sdp = answer.description))
                            // The timestamp stored in Active is taken when the answer is sent, not
                            // when media connects. The stats poll starts at the same moment.
                            _state.value = CallState.Active(incoming.peerId, incoming.peer,
                                incoming.callId, System.currentTimeMillis(), incoming.video)
                            startStatsWatch()
                        }
                    }, audioConstraints())
                }
            }, offer)
        }
    }

    /** Laufenden Anruf auf Bild schalten. */
    fun upgradeToVideo() {
        // Turns an active call into a video call. It starts the camera if none exists or
        // re-enables a switched-off one, marks the state as video immediately, moves audio from
        // the earpiece to the speaker, and sends a new offer. It needs an active state, a
        // connection and a factory; otherwise nothing happens.
        val active = _state.value as? CallState.Active ?: return
        val pc = connection ?: return
        val factory = factory ?: return
        if (_localVideo.value == null) {
            wantVideo = true
            // Kamera starten → der Track landet in der noch offenen PeerConnection
            startCamera(factory, pc)
        } else if (!_cameraOn.value) {
            setCameraEnabled(true)
        }
        // Anzeige sofort umstellen
        _state.value = active.copy(video = true)
        // Video calls move audio off the earpiece to the speaker.
        if (_route.value == AudioRoute.EARPIECE) selectRoute(AudioRoute.SPEAKER)
        // If another negotiation is still open, renegotiate defers this offer through offerAgain
        // instead of sending it.
        renegotiate(active.peerId, active.callId, true)
    }

    /** Neues Angebot mit Stummschutz: verhandle nur im Ruhezustand, sonst nachziehen. */
    private fun renegotiate(peerId: String, callId: String, video: Boolean) {
        // Sends a fresh offer on the existing connection. Offers are created only in STABLE; in
        // any other signaling state the wish is recorded in offerAgain, and offerAgainIfNeeded
        // repeats it once the running exchange finishes. The video flag travels in the frame so
        // the peer can tell a video upgrade from an audio-only update.
        val pc = connection ?: return
        if (pc.signalingState() != PeerConnection.SignalingState.STABLE) {
            offerAgain = true           // wird nach dem Aushandeln nachgeholt
            return
        }
        pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(offer: org.webrtc.SessionDescription) {
                // The offer is applied locally before it is sent, which leaves HAVE_LOCAL_OFFER.
                // onAnswer requires that state, and onOffer treats it as glare.
                pc.setLocalDescription(object : SimpleSdpObserver() {}, offer)
                send(SocketFrame(type = "call_offer", to = peerId,
                    callId = callId, sdp = offer.description, video = video))
            }
        }, audioConstraints())
    }

    /**
     * Declines the ringing call: only in Incoming, and only for the matching id when one is given.
     * The peer gets a call_reject frame, and this side ends with abgelehnt.
     */
    fun reject(expectedCallId: String? = null) {
        val incoming = _state.value as? CallState.Incoming ?: return
        if (expectedCallId != null && incoming.callId != expectedCallId) return
        ringer.stop()
        send(SocketFrame(type = "call_reject", to = incoming.peerId, callId = incoming.callId))
        // No id is passed, so cleanUp clears whatever call is current; the Incoming check above
        // has already tied it to this call.
        cleanUp("abgelehnt")
    }

    /** Jeden offenen Anruf beenden (eigenen oder eingehenden). */
    fun hangUp() {
        // Ends any call state. Without a peer there is nobody to tell, but cleanUp still runs to
        // reset local state. With a peer, a call_end frame carrying the call id goes out first.
        val peer = currentPeerId
        if (peer == null) { cleanUp("beendet"); return }
        send(SocketFrame(type = "call_end", to = peer, callId = currentCallId))
        cleanUp("beendet")
    }

    /**
     * Example: muting while on hold keeps the mic off, and unmuting while held also keeps it off
     * until setHeld(false).
     */
    fun toggleMute() {
        _muted.value = !_muted.value
        localAudio?.setEnabled(!_muted.value && !onHold)
    }

    /**
     * Set by setHeld and read by toggleMute, so unmuting does not reopen the mic during a hold;
     * reset by cleanUp.
     */
    private var onHold = false

    fun toggleSpeaker() {
        // Flips only between SPEAKER and EARPIECE, so from Bluetooth or a headset the first toggle
        // goes to SPEAKER.
        val next = if (_route.value == AudioRoute.SPEAKER) AudioRoute.EARPIECE else AudioRoute.SPEAKER
        selectRoute(next)
    }

    fun clearEndReason() { _lastEndReason.value = null }

    /** Gehalten: Mikrofon zu UND alle Lautsprecher der Verbindung ab. */
    fun setHeld(held: Boolean) {
        // Hold does not touch the connection. It disables the mic track and sets the peer's audio
        // volume to zero, and held false brings both back.
        onHold = held
        runCatching { localAudio?.setEnabled(!held && !_muted.value) }
        runCatching { remoteAudio?.setVolume(if (held) 0.0 else 1.0) }
        // Unholding clears the warning, including any unrelated warning shown at the time.
        _warning.value = if (held) "Gehalten – ein anderer Anruf läuft" else null
    }

    /** Klingeln verstummen lassen. */
    fun silenceRinger() { ringer.stop() }

    fun clearWarning() { _warning.value = null }

    /**
     * Updates both flows before applying the route, so the UI shows the choice even if the audio
     * system rejects it; applyRoute only logs such failures.
     */
    fun selectRoute(route: AudioRoute) {
        _route.value = route
        _speaker.value = route == AudioRoute.SPEAKER
        applyRoute(route)
    }

    // ---------- Signale von außen ----------

    private fun handle(f: SocketFrame) {
        // Dispatches call frames by type and ignores all other types. call_reject needs both the
        // call id and the sender to match. call_end accepts a frame without an id from the current
        // peer and uses its reason, falling back to beendet.
        when (f.type) {
            "call_offer" -> onOffer(f)
            "call_answer" -> onAnswer(f)
            "call_ice" -> onRemoteCandidate(f)
            "call_reject" -> if (f.callId == currentCallId && f.userId == currentPeerId) cleanUp("abgelehnt")
            "call_dismiss" -> {
                // nur den passenden eingehenden Ruf beenden
                val incoming = _state.value as? CallState.Incoming
                // A dismiss ends only a still-ringing incoming call with the same id; once the
                // call is accepted, a dismiss leaves it alone.
                if (incoming?.callId == f.callId) cleanUp("beendet")
            }
            "call_end" -> if (f.userId == currentPeerId
                && (f.callId == null || f.callId == currentCallId)) cleanUp(f.reason ?: "beendet")
            "call_media" -> if (f.userId == currentPeerId) {
                // Only frames from the current peer count. video=false marks the camera as off;
                // any other value, including a missing one, clears the mark.
                _remoteCameraOff.value = f.video == false
                // Kamera aus → sofort keinen Bildkanal mehr vortäuschen
                if (f.video == false) _remoteVideoActive.value = false
            }
        }
    }

    /**
     * Handles an offer from the socket in three cases. A renegotiation from the peer of the active
     * call is answered on the existing connection. A new call while busy is refused, and a new
     * call while idle starts ringing. Frames lacking a sender, an id or an SDP are dropped.
     */
    private fun onOffer(f: SocketFrame) {
        val from = f.userId ?: return
        val callId = f.callId ?: return
        val sdp = f.sdp ?: return

        // Gleichen Ruf nicht doppelt annehmen
        val incoming = _state.value as? CallState.Incoming
        // A repeated offer for the call already ringing is ignored, so the ring timer and stored
        // offer are not reset.
        if (incoming?.callId == callId) return

        // MITTEN IM GESPRÄCH: Neuverhandlung der Gegenseite – KEIN Neuanruf!
        val active = _state.value as? CallState.Active
        // Any offer from the current peer during an active call is treated as a renegotiation,
        // whatever id it carries.
        if (active != null && from == currentPeerId) {
            val pc = connection ?: return

            // GLARE: wir haben GERADE selbst ein Angebot verschickt und bekommen jetzt
            // auch eins der Gegenseite. Auf der Seite, die nicht angerufen hat,
            // rollen wir uns zurück und nehmen ihres an.
            if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                // Glare example: both sides send an offer at once. The caller drops the incoming
                // offer and waits for the answer to its own. The callee rolls back, answers the
                // caller's offer, and later sends its own offer again.
                if (isCaller) return    // wir sind der Anrufer und behalten unser Angebot
                pc.setLocalDescription(SimpleSdpObserver(),
                    org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ROLLBACK, ""))
                // This flag is consumed by offerAgainIfNeeded once the answer to the peer's offer
                // has been sent.
                offerAgain = true       // unser Angebot danach nochmal rausschicken
            }

            // Computed from the state before applying. A video=true offer on an audio call
            // therefore counts as turning video on, and one on a video call does not.
            val turnsVideoOn = !active.video && f.video == true
            pc.setRemoteDescription(object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    drainCandidates()

                    pc.createAnswer(object : SimpleSdpObserver() {
                        override fun onCreateSuccess(answer: org.webrtc.SessionDescription) {
                            pc.setLocalDescription(SimpleSdpObserver(), answer)
                            send(SocketFrame(type = "call_answer", to = from, callId = callId,
                                sdp = answer.description))
                            // The remote video is marked live right away instead of waiting for
                            // the stats poll to see decoded frames.
                            if (turnsVideoOn) _remoteVideoActive.value = true
                            // If the call ended meanwhile, the state is no longer Active and the
                            // rest is skipped.
                            val now = _state.value as? CallState.Active ?: return
                            // Video is only ever switched on here, never off, so an audio-only
                            // offer on a video call keeps video true.
                            _state.value = now.copy(video = now.video || f.video == true)
                            if (turnsVideoOn && _route.value == AudioRoute.EARPIECE) selectRoute(AudioRoute.SPEAKER)
                            // Sends the rolled-back offer, if there is one, now that the
                            // connection is STABLE again.
                            offerAgainIfNeeded()
                        }
                    }, audioConstraints())
                }
            }, org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.OFFER, sdp))
            return
        }

        // Besetzt (eigener Anruf oder Gruppenanruf) → klare Ablehnung, sonst klingelt es bei uns.
        val inGroupCall = ServiceLocator.groupCalls.state.value != GroupCallState.Idle
        if (_state.value !is CallState.Idle || inGroupCall) {
            send(SocketFrame(type = "call_reject", to = from, callId = callId,
                reason = "besetzt"))
            return
        }
        // Klingelfrist der Gegenseite übernehmen, höchstens 45 s
        val now = System.currentTimeMillis()
        // Takes the peer's deadline but caps it at 45 s from now. Example: ringUntil = now + 60 s
        // becomes now + 45 s, and a missing value gives now + 45 s. A deadline already past makes
        // the next check drop the offer without a reply.
        val ringUntil = (f.ringUntil ?: (now + 45_000)).coerceAtMost(now + 45_000)

        if (ringUntil <= now) return

        // From here this side is the callee. isCaller false means it yields on glare and does not
        // restart ICE.
        currentPeerId = from
        currentCallId = callId
        isCaller = false
        // Kept until accept; no connection exists while the phone rings.
        pendingOffer = org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.OFFER, sdp)
        // lookupUser may return null, so Incoming can carry no user object.
        _state.value = CallState.Incoming(from, lookupUser(from), callId, video = f.video == true,
            ringUntil = ringUntil)
        ringer.start()

        // Klingeln endet mit der Frist des Rufs.
        ringTimeout?.cancel()
        // Any previous ring timer is cancelled first. The new one sleeps until the deadline and
        // ends the call as verpasst if the same call is still ringing; an accepted or replaced
        // call is left alone.
        ringTimeout = scope.launch {
            val remaining = ringUntil - System.currentTimeMillis()
            if (remaining > 0) kotlinx.coroutines.delay(remaining)
            val stillThis = (_state.value as? CallState.Incoming)?.callId == callId
            if (stillThis) cleanUp("verpasst", callId)
        }
    }

    /**
     * Applies an answer to the current call. During an active call it completes a renegotiation,
     * but only while a local offer is pending, so a late or duplicate answer is dropped; a
     * deferred offer may follow afterwards. For an outgoing call it flushes the candidates and
     * switches to Active.
     */
    private fun onAnswer(f: SocketFrame) {
        // Ein Antwort-Signal gilt NUR, wenn es zur aktuellen Gegenseite UND zum
        // aktuellen Anruf gehört.
        if (f.userId != currentPeerId || f.callId != currentCallId) return
        val sdp = f.sdp ?: return

        // Bild-Nachverhandlung im laufenden Gespräch
        if (_state.value is CallState.Active) {
            val pc = connection ?: return
            // In any state other than HAVE_LOCAL_OFFER, WebRTC rejects a remote answer, so such
            // answers are skipped here.
            if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
            pc.setRemoteDescription(object : SimpleSdpObserver() {
                override fun onSetSuccess() { offerAgainIfNeeded() }
            }, org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, sdp))
            return
        }

        val outgoing = _state.value as? CallState.Outgoing ?: return
        val pc = connection ?: return
        pc.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() {
                // Guards against a hang-up between the socket frame and this callback.
                if (currentCallId != outgoing.callId) return
                // NUR jetzt sind Kandidaten erlaubt!
                drainCandidates()
                // On the caller's side, Active starts here, when the answer is applied, not when
                // media connects.
                _state.value = CallState.Active(outgoing.peerId, outgoing.peer, outgoing.callId,
                    System.currentTimeMillis(), outgoing.video)
                startStatsWatch()
            }
        }, org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * Accepts ICE candidates for the current call only. A missing sdpMid becomes an empty string
     * and a missing line index becomes zero, and a frame without candidate text is dropped.
     * Because this method and drainCandidates lock the same list, a candidate is either queued
     * before the drain or added directly after it, never lost in between.
     */
    private fun onRemoteCandidate(f: SocketFrame) {
        // Kandidaten NUR vom aktuellen Anruf annehmen – verspätete Pakete dürfen
        // eine neue Verhandlung nicht stören.
        if (f.callId != currentCallId || f.userId != currentPeerId) return
        val cand = IceCandidate(f.sdpMid ?: "", f.sdpMLineIndex ?: 0, f.candidate ?: return)
        synchronized(pendingCandidates) {
            if (remoteDescriptionSet) connection?.addIceCandidate(cand)
            else pendingCandidates.add(cand)   // zu früh angekommen → aufbewahren
        }
    }

    /** Ein zurückgestelltes eigenes Angebot kurz nach dem Aushandeln nachholen. */
    private fun offerAgainIfNeeded() {
        // Does nothing unless an offer was deferred and the call is still Active. The flag is
        // cleared before launching, so the next call of this method does nothing unless
        // renegotiate sets the flag again. After 200 ms renegotiate runs, which checks for STABLE
        // again and may defer once more.
        if (!offerAgain) return
        val active = _state.value as? CallState.Active ?: return
        offerAgain = false
        scope.launch {
            delay(200)
            // Uses the video flag from the state captured when the offer was scheduled.
            renegotiate(active.peerId, active.callId, active.video)
        }
    }

    /**
     * Makes a received video track the remote video, and never shows a track with the local
     * track's id. A new track resets the frame counter and marks the picture inactive until the
     * stats poll sees frames. When onAddTrack and onTrack both deliver the same track, the second
     * delivery only re-enables it.
     */
    private fun acceptRemoteVideo(track: VideoTrack?) {
        if (track == null) return
        // das eigene Kamerabild nie als Gegenseite zeigen
        if (track.id() == _localVideo.value?.id()) return
        runCatching { track.setEnabled(true) }
        if (_remoteVideo.value !== track) {
            lastFramesDecoded = -1L
            _remoteVideoActive.value = false
        }
        _remoteVideo.value = track
    }

    /**
     * Requests new ICE credentials and sends the resulting offer through renegotiate. Its only
     * caller, the reconnect job, runs it on the caller side, so both sides do not offer at once.
     */
    private fun restartIce() {
        val active = _state.value as? CallState.Active ?: return
        val pc = connection ?: return
        runCatching { pc.restartIce() }
        renegotiate(active.peerId, active.callId, active.video)
    }

    /**
     * Marks the remote description as applied and adds every queued candidate; from then on
     * onRemoteCandidate adds candidates directly. The SDP success callbacks call it after
     * setRemoteDescription.
     */
    private fun drainCandidates() {
        synchronized(pendingCandidates) {
            remoteDescriptionSet = true
            for (cand in pendingCandidates) connection?.addIceCandidate(cand)
            pendingCandidates.clear()
        }
    }

    // ---------- WebRTC ----------

    private suspend fun createConnection(): PeerConnection? {
        // Builds the PeerConnection for the current call. It reads the call id and peer first,
        // fetches ICE servers, which may suspend on a network call, then checks the id again. The
        // observer forwards local candidates and track events and drives reconnection, all guarded
        // by the captured call id. It returns null if there is no current call, if the call
        // changed during the lookup, or if the factory returns null.
        val callId = currentCallId ?: return null
        val target = currentPeerId ?: return null
        val factory = ensureFactory()
        val config = PeerConnection.RTCConfiguration(iceServers()).apply {
            // Unified plan reports remote media per transceiver through onTrack. Continual
            // gathering keeps finding candidates after the first round, for example when the
            // network changes.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // während der Serverabfrage aufgelegt?
        if (currentCallId != callId) return null
        val pc = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                if (currentCallId != callId) return
                send(SocketFrame(type = "call_ice", to = target, callId = callId,
                    candidate = candidate.sdp, sdpMid = candidate.sdpMid,
                    sdpMLineIndex = candidate.sdpMLineIndex))
            }

            // Reconnect example: at DISCONNECTED during Active, reconnecting turns on, and 1.5 s
            // later the caller restarts ICE. If CONNECTED has not cancelled the job 15 s after
            // that, the call ends as verbindung_weg. A second drop while the job runs starts no
            // new job. Before Active, only FAILED ends the call, as technischer_fehler.
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                if (currentCallId != callId) return
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        reconnectJob?.cancel()
                        _reconnecting.value = false
                    }
                    PeerConnection.PeerConnectionState.DISCONNECTED,
                    PeerConnection.PeerConnectionState.FAILED -> {
                        if (_state.value is CallState.Active) {
                            _reconnecting.value = true
                            if (reconnectJob?.isActive == true) return
                            reconnectJob = scope.launch {
                                delay(1500)
                                if (isCaller && currentCallId == callId) restartIce()
                                delay(15_000)
                                if (_reconnecting.value) cleanUp("verbindung_weg", callId)
                            }
                        } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                            scope.launch { cleanUp("technischer_fehler", callId) }
                        }
                    }
                    PeerConnection.PeerConnectionState.CLOSED -> {
                        // A closed connection launches cleanUp for this call id. If the call was
                        // already torn down, the id check in cleanUp turns that launch into
                        // nothing.
                        scope.launch { cleanUp("beendet", callId) }
                    }
                    else -> {}
                }
            }

            // Both track callbacks feed the same two handlers. Each handler ignores a track of the
            // other kind, because the cast yields null.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                acceptRemoteVideo(receiver?.track() as? VideoTrack)
                acceptRemoteAudio(receiver?.track() as? AudioTrack)
            }

            override fun onTrack(transceiver: RtpTransceiver?) {
                acceptRemoteVideo(transceiver?.receiver?.track() as? VideoTrack)
                acceptRemoteAudio(transceiver?.receiver?.track() as? AudioTrack)
            }

            override fun onAddStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onRenegotiationNeeded() {}
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        }) ?: return null
        // The audio source gets the same echo, noise and gain constraints as the offer and answer
        // calls.
        val source = factory.createAudioSource(audioConstraints())
        audioSource = source
        val track = factory.createAudioTrack("savechat-audio", source)
        // The audio track and any later video track share one stream id.
        pc.addTrack(track, listOf("savechat-stream"))
        localAudio = track
        // The camera track is added before the connection is published and before any offer or
        // answer is created, so it is part of the first negotiation.
        if (wantVideo) startCamera(factory, pc)
        connection = pc
        return pc
    }

    // ---------- Kamera (Video) ----------

    private fun startCamera(pcFactory: PeerConnectionFactory, pc: PeerConnection) {
        // Opens a camera and adds its track to the connection, preferring the front camera and
        // otherwise the first one listed. Capture runs at 1280×720 and 30 fps. Having no camera,
        // or an unusable one, throws inside runCatching, and any failure becomes a warning with
        // cameraOn false while the call goes on without picture. On success the local track is
        // published, cameraOn is set, and the peer is told through call_media.
        runCatching {
            val enumerator = Camera2Enumerator(context)
            // Frontkamera bevorzugt, sonst die erste vorhandene
            val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
                ?: error("Keine Kamera gefunden")
            val cam = enumerator.createCapturer(name, null) ?: error("Kamera nicht nutzbar")
            // The capture surface uses the shared EGL context, the same one the encoder and
            // decoder factories are built with.
            val helper = SurfaceTextureHelper.create("SaveChatCapture", eglBase.eglBaseContext)
            val source = pcFactory.createVideoSource(cam.isScreencast)
            videoSource = source
            _frontCamera.value = enumerator.isFrontFacing(name)
            cam.initialize(helper, context, source.capturerObserver)
            cam.startCapture(1280, 720, 30)
            val track = pcFactory.createVideoTrack("savechat-video", source)
            track.setEnabled(true)
            pc.addTrack(track, listOf("savechat-stream"))
            // flüssiges Bild vor Auflösung
            runCatching {
                // Sender tuning sits in its own runCatching, so a rejected parameter set does not
                // abort the camera. MAINTAIN_FRAMERATE lowers resolution rather than frame rate
                // under load. Each encoding is capped at 30 fps and kept between 300 kbit/s and
                // 2.5 Mbit/s.
                val sender = pc.senders.firstOrNull { it.track()?.kind() == "video" }
                val params = sender?.parameters
                if (sender != null && params != null) {
                    params.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                    for (encoding in params.encodings) {
                        encoding.maxFramerate = 30
                        encoding.maxBitrateBps = 2_500_000
                        encoding.minBitrateBps = 300_000
                    }
                    sender.setParameters(params)
                }
            }
            // The capturer and surface helper are stored only after every step above has
            // succeeded.
            capturer = cam
            surfaceHelper = helper
            _localVideo.value = track
            _cameraOn.value = true
            sendCameraState(true)
        }.onFailure {
            _warning.value = "Kamera nicht verfügbar – der Anruf läuft ohne Bild weiter."
            _cameraOn.value = false
        }
    }

    /**
     * Switches between cameras if the capturer supports it, and does nothing if it does not. The
     * new facing arrives later, in the handler.
     */
    fun switchCamera() {
        (capturer as? CameraVideoCapturer)?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                _frontCamera.value = isFrontCamera
            }

            override fun onCameraSwitchError(error: String?) {
                _warning.value = "Kamera ließ sich nicht wechseln."
            }
        })
    }

    /**
     * With no local track yet, this upgrades the call to video. Otherwise it flips capture on or
     * off without renegotiating.
     */
    fun toggleCamera() {
        if (_localVideo.value == null) {
            upgradeToVideo()
            return
        }
        setCameraEnabled(!_cameraOn.value)
    }

    /**
     * Both disables the track and stops capture, so off means that no frames are sent and the
     * camera does not run. Turning it on restarts capture at 1280×720 and 30 fps. Each step is
     * wrapped separately, so a capture error still leaves the flag set and the peer informed.
     */
    private fun setCameraEnabled(on: Boolean) {
        val track = _localVideo.value ?: return
        _cameraOn.value = on
        runCatching { track.setEnabled(on) }
        runCatching { if (on) capturer?.startCapture(1280, 720, 30) else capturer?.stopCapture() }
        sendCameraState(on)
    }

    /**
     * Tells the current peer whether the camera is on, and sends nothing when there is no peer.
     * The peer's handle turns video=false into remoteCameraOff.
     */
    private fun sendCameraState(on: Boolean) {
        val peer = currentPeerId ?: return
        send(SocketFrame(type = "call_media", to = peer, callId = currentCallId, video = on))
    }

    /** Fabrik einmalig aufbauen – mit eigenem Audiomodul und Video-Codecs auf dem gemeinsamen EGL-Kontext. */
    internal fun ensureFactory(): PeerConnectionFactory {
        // Returns the cached factory, so only the first call runs initialize and the builder. The
        // instance is reused for every later call and is not disposed of in this class.
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions()
        )
        val f = PeerConnectionFactory.builder()
            .setAudioDeviceModule(buildAudioDevice())
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        return f
    }

    /**
     * Always starts with two public STUN servers. TURN comes from api.turnCredentials when it
     * returns a value, one entry per URL sharing one username and credential; otherwise it comes
     * from the stored preferences. The stored values are read in every case. Example: fetched
     * credentials with two URLs give four servers, while a failed fetch and an empty stored user
     * give only the two STUN entries.
     */
    internal suspend fun iceServers(): List<PeerConnection.IceServer> {
        val servers = mutableListOf<PeerConnection.IceServer>()
        // Öffentliche STUN-Server
        servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        servers.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer())
        // TURN-Zugangsdaten vom Server; ohne sie der fest eingetragene TURN-Server
        val turnUrl = prefs.turnUrl.first().ifBlank { "turn:203.0.113.10:3478" }
        val turnUsername = prefs.turnUser.first()
        val turnPassword = prefs.turnPassword.first()
        val fetched = ServiceLocator.api.turnCredentials()
        if (fetched != null) {
            for (url in fetched.urls) {
                servers.add(
                    PeerConnection.IceServer.builder(url)
                        .setUsername(fetched.username).setPassword(fetched.credential)
                        .createIceServer()
                )
            }
        } else if (turnUrl.isNotBlank() && turnUsername.isNotBlank()) {
            servers.add(PeerConnection.IceServer.builder(turnUrl)
                .setUsername(turnUsername).setPassword(turnPassword)
                .createIceServer())
        }
        return servers
    }

    /**
     * Configures the Java audio device module for calls. It records mono 16-bit PCM from the
     * voice-communication microphone source and tags playback as voice-communication speech. The
     * hardware echo canceller and noise suppressor are used only where the device reports them as
     * available. State callbacks only log, except that the start of playback re-applies the route;
     * error callbacks go through fail.
     */
    private fun buildAudioDevice(): org.webrtc.audio.JavaAudioDeviceModule {
        val echo = org.webrtc.audio.JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()
        val noise = org.webrtc.audio.JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()
        Log.i(TAG, "Audiomodul: HW-Echo=$echo HW-Rauschen=$noise")

        return org.webrtc.audio.JavaAudioDeviceModule.builder(context)
            .setAudioSource(android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(android.media.AudioFormat.ENCODING_PCM_16BIT)
            .setUseHardwareAcousticEchoCanceler(echo)
            .setUseHardwareNoiseSuppressor(noise)
            .setUseStereoInput(false)
            .setUseStereoOutput(false)
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // Dauermeldungen landen im Log – so sehen wir, ob das Mikro wirklich
            // aufnimmt und die Gegenseite wirklich wiedergibt.
            .setAudioRecordStateCallback(object : org.webrtc.audio.JavaAudioDeviceModule.AudioRecordStateCallback {
                override fun onWebRtcAudioRecordStart() { Log.i(TAG, "Aufnahme laeuft") }
                override fun onWebRtcAudioRecordStop() { Log.i(TAG, "Aufnahme gestoppt") }
            })
            .setAudioTrackStateCallback(object : org.webrtc.audio.JavaAudioDeviceModule.AudioTrackStateCallback {
                override fun onWebRtcAudioTrackStart() {
                    Log.i(TAG, "Wiedergabe laeuft")
                    // Ausgabeweg nach dem Start der Wiedergabe nochmal durchsetzen.
                    applyAudioRoute(_speaker.value)
                }
                override fun onWebRtcAudioTrackStop() { Log.i(TAG, "Wiedergabe gestoppt") }
            })
            .setAudioRecordErrorCallback(object : org.webrtc.audio.JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(msg: String) = fail("Mikrofon-Start", msg)
                override fun onWebRtcAudioRecordStartError(code: org.webrtc.audio.JavaAudioDeviceModule.AudioRecordStartErrorCode, msg: String) = fail("Mikrofon-Start ($code)", msg)
                override fun onWebRtcAudioRecordError(msg: String) = fail("Mikrofon", msg)
            })
            .setAudioTrackErrorCallback(object : org.webrtc.audio.JavaAudioDeviceModule.AudioTrackErrorCallback {
                override fun onWebRtcAudioTrackInitError(msg: String) = fail("Wiedergabe-Start", msg)
                override fun onWebRtcAudioTrackStartError(code: org.webrtc.audio.JavaAudioDeviceModule.AudioTrackStartErrorCode, msg: String) = fail("Wiedergabe-Start ($code)", msg)
                override fun onWebRtcAudioTrackError(msg: String) = fail("Wiedergabe", msg)
            })
            .createAudioDeviceModule()
    }

    /**
     * Writes the full message to the log but shows only the short location in the warning, for
     * example Tonproblem (Mikrofon).
     */
    private fun fail(where: String, message: String) {
        Log.e(TAG, "$where: $message")
        _warning.value = "Tonproblem ($where)"
    }

    /**
     * Used for the audio source and for every createOffer and createAnswer in this class.
     */
    internal fun audioConstraints(): MediaConstraints = MediaConstraints().apply {
        // Echo-, Rausch- und Pegelregelung von WebRTC einschalten.
        mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
    }

    /**
     * Keeps the peer's audio track for hold and enables it at full volume, 1.0. A null track, as
     * comes from video receivers, is ignored.
     */
    private fun acceptRemoteAudio(track: AudioTrack?) {
        if (track == null) return
        remoteAudio = track
        runCatching {
            track.setEnabled(true)
            track.setVolume(1.0)  // volle Lautstärke der Gegenseite
        }
    }

    /**
     * Sets up the platform side of a call before the connection exists. It saves the current audio
     * mode for later, takes transient voice-communication focus, switches to communication mode,
     * clears a system-wide microphone mute, refreshes the routes and picks one. Any exception
     * aborts the remaining steps and is only logged.
     */
    internal fun prepareAudioSession(video: Boolean) {
        runCatching {
            previousAudioMode = audioManager.mode
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .build()
            audioManager.requestAudioFocus(focusRequest!!)
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            if (audioManager.isMicrophoneMute) audioManager.isMicrophoneMute = false
            val available = refreshRoutes()
            // Bluetooth vor Kabel, sonst Lautsprecher bei Video und Ohrmuschel bei Sprache.
            selectRoute(when {
                // Example: Bluetooth and a wired headset both present gives BLUETOOTH. With
                // neither present, video gets SPEAKER and voice gets EARPIECE.
                AudioRoute.BLUETOOTH in available -> AudioRoute.BLUETOOTH
                AudioRoute.HEADSET in available -> AudioRoute.HEADSET
                video -> AudioRoute.SPEAKER
                else -> AudioRoute.EARPIECE
            })
            ensureAudibleVolume()
        }.onFailure { Log.w(TAG, "Audio-Sitzung nicht vorbereitet", it) }
    }

    // Gesprächslautstärke anheben: liegt sie unter 60 % des Maximums,
    // wird sie auf 85 % gesetzt.
    private fun ensureAudibleVolume() {
        // Example: a maximum of 15 gives a threshold of 9 and a target of 12; a maximum of 7 gives
        // a threshold of 4 and a target of 5. Flag 0 changes the volume without showing the system
        // volume UI.
        runCatching {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            val cur = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            Log.i(TAG, "Gespraechslautstaerke $cur von $max")
            if (cur < (max * 0.6).toInt()) {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    (max * 0.85).toInt().coerceAtLeast(1), 0)
            }
        }
    }

    /**
     * Maps the speaker flag to a route: true means SPEAKER. False turns a selected SPEAKER into
     * EARPIECE and otherwise keeps the selected route, so Bluetooth or a headset stays. It runs
     * when playback starts.
     */
    private fun applyAudioRoute(speaker: Boolean) = applyRoute(
        when {
            speaker -> AudioRoute.SPEAKER                       // expliziter Lautsprecher
            _route.value == AudioRoute.SPEAKER -> AudioRoute.EARPIECE
            else -> _route.value                                // Bluetooth/Kabel bleibt
        }
    )

    /**
     * Routes call audio to the chosen output. On API S and later it sets the first communication
     * device of the matching type; if none matches, it uses the first available device, so the
     * actual output may differ from the route shown. Older versions switch the speakerphone and
     * Bluetooth SCO flags directly. Errors are logged, not thrown.
     */
    private fun applyRoute(route: AudioRoute) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                val target = devices.firstOrNull { d ->
                    when (route) {
                        AudioRoute.BLUETOOTH -> d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || d.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        AudioRoute.HEADSET -> d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || d.type == AudioDeviceInfo.TYPE_USB_HEADSET
                            || d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        AudioRoute.SPEAKER -> d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        AudioRoute.EARPIECE -> d.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                    }
                } ?: devices.firstOrNull()
                if (target != null) audioManager.setCommunicationDevice(target)
            } else {
                // Leaving Bluetooth stops SCO first, so audio does not stay on the headset when
                // the speaker or earpiece is chosen.
                when (route) {
                    AudioRoute.BLUETOOTH -> {
                        audioManager.isSpeakerphoneOn = false
                        @Suppress("DEPRECATION")
                        audioManager.startBluetoothSco()
                        audioManager.isBluetoothScoOn = true
                    }
                    else -> {
                        if (audioManager.isBluetoothScoOn) {
                            @Suppress("DEPRECATION")
                            audioManager.stopBluetoothSco()
                            audioManager.isBluetoothScoOn = false
                        }
                        audioManager.isSpeakerphoneOn = route == AudioRoute.SPEAKER
                    }
                }
            }
        }.onFailure { Log.w(TAG, "Ausgabegeraet nicht gesetzt", it) }
    }

    private fun applyAudioRouteLegacy(speaker: Boolean) {
        runCatching {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val devices = audioManager.availableCommunicationDevices
                // angeschlossenes Headset hat Vorrang, sonst Lautsprecher bzw. Ohrmuschel
                val target = devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                } ?: devices.firstOrNull {
                    if (speaker) it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    else it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                } ?: devices.firstOrNull()
                target?.let { audioManager.setCommunicationDevice(it) }
            } else {
                audioManager.isSpeakerphoneOn = speaker
            }
        }.onFailure { Log.w(TAG, "Ausgabegeraet nicht gesetzt", it) }
    }

    /**
     * Undoes prepareAudioSession. It clears the communication device on API S and later, or routes
     * back to the earpiece before that. It then restores the saved mode and abandons focus.
     * cleanUp calls it.
     */
    internal fun releaseAudioSession() {
        runCatching {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                applyRoute(AudioRoute.EARPIECE)
            }
            audioManager.mode = previousAudioMode
            focusRequest?.let(audioManager::abandonAudioFocusRequest)
            focusRequest = null
        }
    }

    /** Jede Sekunde Ton- und Bildstatistik der Verbindung auswerten. */
    private fun startStatsWatch() {
        // Polls the connection's stats every second, starting one second in, and stops once the
        // connection is gone. Any previous poll is cancelled first. startedAt measures the time
        // before warnings may appear.
        statsJob?.cancel()
        val startedAt = System.currentTimeMillis()
        statsJob = scope.launch {
            delay(1_000)
            while (true) {
                val pc = connection ?: return@launch
                pc.getStats { report ->
                    var received = 0L
                    var sent = 0L
                    var speakerLevel = 0f
                    var micLevel = 0f
                    var lost = 0L
                    var rttMs = 0
                    var urgent: String? = null
                    var framesDecoded = -1L  // framesDecoded → echt ankommendes Bild
                    // Collects only what is needed: audio packets sent, received and lost, the
                    // speaker and microphone levels, decoded video frames, and the round trip of
                    // the nominated candidate pair. If a report has several entries of one kind,
                    // the last one read wins.
                    for (stat in report.statsMap.values) {
                        val m = stat.members
                        when (stat.type) {
                            "outbound-rtp" -> if (m["kind"] == "audio") {
                                sent = (m["packetsSent"] as? Number)?.toLong() ?: sent
                            }
                            "inbound-rtp" -> if (m["kind"] == "audio") {
                                speakerLevel = (m["audioLevel"] as? Number)?.toFloat() ?: speakerLevel
                                received = (m["packetsReceived"] as? Number)?.toLong() ?: received
                                lost = (m["packetsLost"] as? Number)?.toLong() ?: lost
                            } else if (m["kind"] == "video") {
                                framesDecoded = (m["framesDecoded"] as? Number)?.toLong() ?: framesDecoded
                            }
                            "media-source" -> if (m["kind"] == "audio") {
                                micLevel = (m["audioLevel"] as? Number)?.toFloat() ?: micLevel
                            }
                            "candidate-pair" -> if (m["nominated"] == true) {
                                val seconds = (m["currentRoundTripTime"] as? Number)?.toDouble() ?: 0.0
                                // currentRoundTripTime is in seconds, so 0.042 becomes 42 ms. A
                                // missing or zero value leaves 0.
                                if (seconds > 0.0) rttMs = (seconds * 1000).toInt()
                            }
                        }
                    }
                    // Kommen Bilder wirklich an? framesDecoded muss steigen UND zuletzt vor < 2,5 s
                    val now = System.currentTimeMillis()
                    // Example: the counter rises from 100 to 120, so lastFrameAt becomes now and
                    // the picture counts as live. If it stays at 120 for 2500 ms, or the peer
                    // reports its camera off, the picture turns inactive. The flow is written only
                    // when the value changes.
                    if (framesDecoded >= 0) {
                        if (framesDecoded > lastFramesDecoded) { lastFramesDecoded = framesDecoded; lastFrameAt = now }
                        val active = lastFramesDecoded > 0 && now - lastFrameAt < 2500 && !_remoteCameraOff.value
                        if (_remoteVideoActive.value != active) _remoteVideoActive.value = active
                    }
                    val elapsed = System.currentTimeMillis() - startedAt
                    val total = received + lost
                    // Loss is a fraction: 5 lost out of 100 in total gives 0.05, and no packets at
                    // all gives 0.
                    val loss = if (total > 0) lost.toFloat() / total else 0f
                    // No warning appears before 6 s after the poll began. The first matching case
                    // wins, and a silent microphone is reported only after 10 s.
                    if (elapsed >= 6_000) when {
                        received == 0L && sent == 0L -> urgent = "Keine Tonverbindung – Netz oder TURN-Server prüfen."
                        received == 0L -> urgent = "Es kommt kein Ton an. Vermutlich blockiert ein Netz die Verbindung."
                        sent == 0L -> urgent = "Es geht kein Ton raus – Mikrofonfreigabe prüfen."
                        elapsed > 10_000 && micLevel <= 0.0001f -> urgent = "Das Mikrofon nimmt nichts auf."
                    }
                    // urgent stays null when no case matched, so the snapshot also clears an
                    // earlier warning.
                    _audioHealth.value = AudioHealth(micLevel, speakerLevel, received, sent, rttMs, loss, urgent)
                    // Etwa alle 5 s ins Protokoll
                    if (elapsed.toInt() % 5000 < 1100) {
                        // This is reached when elapsed falls in the first 1100 ms of each 5000 ms
                        // window; with one poll per second, that is usually one log line every
                        // five seconds.
                        Log.i(TAG, "Ton: rein=$received raus=$sent mic=$micLevel " +
                            "lautsprecher=$speakerLevel rtt=${rttMs}ms")
                    }
                }
                // getStats reports through its callback, so this delay paces the loop at about one
                // poll per second.
                delay(1_000)
            }
        }
    }

    private fun send(frame: SocketFrame) {
        // Eigener Job, damit das Senden den Aufrufer nie blockiert; Fehlschläge landen im Log.
        scope.launch {
            if (!socket.send(frame)) Log.w(TAG, "Anruf-Frame nicht gesendet: ${frame.type}")
        }
    }

    /**
     * Ends the current call with the given reason and returns the per-call fields to their start
     * values. With an expected id it acts only if that call is still current, so delayed timers
     * and callbacks of an old call cannot end a new one. Ringing, its timer and the warning stop
     * in every case. If the state is already Idle with no connection, it stops there and keeps the
     * last end reason.
     */
    @Synchronized
    private fun cleanUp(reason: String, expectedCallId: String? = null) {
        if (expectedCallId != null && currentCallId != expectedCallId) return
        ringTimeout?.cancel(); ringTimeout = null
        ringer.stop()
        _warning.value = null
        if (_state.value is CallState.Idle && connection == null) return
        runCatching { capturer?.stopCapture() }
        // The old objects are copied into locals before the fields are cleared, so the delayed
        // block disposes of exactly this call's objects even if a new call has filled the fields
        // by then.
        val oldCapturer = capturer; val oldSurface = surfaceHelper
        val oldTrack = _localVideo.value; val oldAudio = localAudio
        val oldVideoSource = videoSource; val oldAudioSource = audioSource
        val oldConnection = connection
        capturer = null; surfaceHelper = null; videoSource = null; audioSource = null
        _localVideo.value = null; _remoteVideo.value = null; _remoteVideoActive.value = false; _remoteCameraOff.value = false; _frontCamera.value = true; lastFramesDecoded = -1L; _cameraOn.value = false; wantVideo = false
        offerAgain = false
        // close stops the connection now, while dispose waits 800 ms on the main looper.
        runCatching { oldConnection?.close() }
        connection = null; localAudio = null
        // Die Signalisierung ist sofort abgeschlossen. Native WebRTC-Objekte dürfen
        // noch in ihrem internen Thread arbeiten; deshalb erst verzögert freigeben.
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching { oldConnection?.dispose() }
            runCatching { oldTrack?.dispose() }; runCatching { oldAudio?.dispose() }
            runCatching { oldVideoSource?.dispose() }; runCatching { oldAudioSource?.dispose() }
            runCatching { oldCapturer?.dispose() }; runCatching { oldSurface?.dispose() }
        }, 800)
        // The candidate queue and flag are reset, so the next call queues candidates until its own
        // remote description is applied. isCaller is not reset, because startCall and onOffer set
        // it for each call.
        pendingOffer = null; pendingCandidates.clear(); remoteDescriptionSet = false
        currentPeerId = null; currentCallId = null; _muted.value = false; _speaker.value = false; onHold = false
        remoteAudio = null
        statsJob?.cancel(); statsJob = null; _audioHealth.value = AudioHealth()
        reconnectJob?.cancel(); reconnectJob = null; _reconnecting.value = false
        setProximity(false)
        releaseAudioSession()
        // The end reason is published before the state flips to Idle, so a collector reacting to
        // Idle can already read it.
        _lastEndReason.value = reason
        _state.value = CallState.Idle
        // Bei "Nicht stören" der Gegenseite eine Erklärung zeigen
        if (reason == "nicht_stoeren") Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "Nicht stören ist an – es klingelt dort nicht.",
                Toast.LENGTH_LONG).show()
        }
    }
}
