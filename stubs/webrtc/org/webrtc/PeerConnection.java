/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * One peer connection without media or a real network: it writes and reads SDP for its transceivers,
 * keeps the offer/answer state machine, announces remote tracks, gathers one host candidate per
 * ICE credential set and counts as connected once both descriptions are set and candidates went
 * both ways to a connection that is still open. It checks that every half second, as ICE consent
 * checks do: once no remote candidate leads to an open connection it is disconnected, until new
 * candidates lead to one again. Every callback runs on the factory's signaling thread, never inside
 * the caller; [close] waits for its own.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            Builder(String url) { this.url = url; }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(Collections.singletonList(url), username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        default void onConnectionChange(PeerConnectionState newState) {}
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** One m-section as read from an SDP. */
    private static final class Section {
        String kind, mid, ufrag, streamId, trackId;
        boolean send = true, recv = true;
    }

    private static final Random random = new Random();
    /** The "network": each gathered host address and the connection that answers on it. */
    private static final Map<String, PeerConnection> network = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicInteger nextPort = new java.util.concurrent.atomic.AtomicInteger(40000);

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private long sessionVersion;
    private SignalingState signaling = SignalingState.STABLE;
    private volatile PeerConnectionState connection = PeerConnectionState.NEW;
    private SessionDescription local, remote, stableLocal, stableRemote;
    private String ufrag = token(8), pwd = token(24), gatheredUfrag, remoteUfrag;
    private boolean negotiated, localCandidateSent;
    private volatile boolean disposed;

    /**
     * The configuration is ignored here: no ICE server is contacted, so only a loopback host
     * candidate is gathered, whereas the real library also gathers server-reflexive and relay
     * candidates from the configured servers.
     */
    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    /**
     * The constraints are ignored here, unlike the real library, which passes them on to its
     * native offer and answer creation.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(events -> {
            String sdp = null;
            synchronized (this) {
                if (signaling != SignalingState.CLOSED) sdp = writeSdp(null);
            }
            if (sdp == null) sdpObserver.onCreateFailure("PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(events -> {
            String sdp = null;
            synchronized (this) {
                if (signaling == SignalingState.HAVE_REMOTE_OFFER) sdp = writeSdp(parse(remote.description));
            }
            if (sdp == null) sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
        post(events -> {
            String error = null;
            synchronized (this) {
                List<Section> sections = desc.type == SessionDescription.Type.ROLLBACK ? new ArrayList<>() : parse(desc.description);
                if (sections == null) error = "Failed to parse SessionDescription.";
                else if (desc.type == SessionDescription.Type.OFFER && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER)) {
                    local = desc;
                    setSignaling(SignalingState.HAVE_LOCAL_OFFER, events);
                } else if (desc.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER) {
                    local = desc;
                    stable(events);
                } else if (desc.type == SessionDescription.Type.ROLLBACK && signaling == SignalingState.HAVE_LOCAL_OFFER) {
                    local = stableLocal;
                    setSignaling(SignalingState.STABLE, events);
                } else error = "Called in wrong state: " + signaling;
                if (error == null && !sections.isEmpty() && !sections.get(0).ufrag.equals(gatheredUfrag)) gather(sections.get(0));
                updateConnection(events);
            }
            String failure = error;
            events.add(() -> {
                if (failure != null) sdpObserver.onSetFailure(failure);
                else sdpObserver.onSetSuccess();
            });
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        post(events -> {
            String error = null;
            synchronized (this) {
                List<Section> sections = desc.type == SessionDescription.Type.ROLLBACK ? new ArrayList<>() : parse(desc.description);
                // Only an offer, an answer or a rollback in the matching state succeeds here, and
                // a provisional answer gets the wrong-state error; the real library accepts one
                // and moves to have-remote-pranswer.
                if (sections == null) error = "Failed to parse SessionDescription.";
                else if (desc.type == SessionDescription.Type.OFFER && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER)) {
                    applyRemote(desc, sections, events);
                    setSignaling(SignalingState.HAVE_REMOTE_OFFER, events);
                } else if (desc.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_LOCAL_OFFER) {
                    applyRemote(desc, sections, events);
                    stable(events);
                } else if (desc.type == SessionDescription.Type.ROLLBACK && signaling == SignalingState.HAVE_REMOTE_OFFER) {
                    remote = stableRemote;
                    setSignaling(SignalingState.STABLE, events);
                } else error = "Called in wrong state: " + signaling;
                updateConnection(events);
            }
            String failure = error;
            events.add(() -> {
                if (failure != null) sdpObserver.onSetFailure(failure);
                else sdpObserver.onSetSuccess();
            });
        });
    }

    /** Takes the remote ICE credentials and pairs each remote m-section with a transceiver. */
    private void applyRemote(SessionDescription desc, List<Section> sections, List<Runnable> events) {
        boolean offer = desc.type == SessionDescription.Type.OFFER;
        String newUfrag = sections.isEmpty() ? null : sections.get(0).ufrag;
        if (remoteUfrag != null && !remoteUfrag.equals(newUfrag)) {
            // ICE restart by the other side: its old candidates are void, and an answer restarts ours too.
            remoteCandidates.clear();
            if (offer) restartIce();
        }
        remoteUfrag = newUfrag;
        for (Section s : sections) {
            RtpTransceiver t = byMid(s.mid);
            if (t == null && offer) {
                for (RtpTransceiver c : transceivers) if (c.mid == null && c.kind.equals(s.kind)) { t = c; break; }
                if (t == null) transceivers.add(t = new RtpTransceiver(s.kind, null));
                t.mid = s.mid;
            }
            if (t == null || !s.send || s.trackId == null || s.trackId.equals(t.remoteTrackId)) continue;
            t.remoteTrackId = s.trackId;
            t.receiver.newTrack(t.kind);
            RtpTransceiver added = t;
            MediaStream[] streams = { new MediaStream(s.streamId) };
            events.add(() -> {
                observer.onAddTrack(added.receiver, streams);
                observer.onTrack(added);
            });
        }
        remote = desc;
    }

    private void stable(List<Runnable> events) {
        stableLocal = local;
        stableRemote = remote;
        negotiated = true;
        setSignaling(SignalingState.STABLE, events);
    }

    /** Gathers the host candidate of the applied local credentials, a moment later as a network would. */
    private void gather(Section first) {
        // No onIceGatheringChange is ever reported here, unlike the real library, which reports
        // GATHERING and then COMPLETE around its candidates.
        String credentials = gatheredUfrag = first.ufrag;
        IceCandidate candidate = new IceCandidate(first.mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
            + nextPort.incrementAndGet() + " typ host generation 0 ufrag " + credentials);
        network.put(address(candidate), this);
        factory.signaling.schedule(() -> post(events -> {
            synchronized (this) {
                if (signaling == SignalingState.CLOSED || !credentials.equals(gatheredUfrag)) return;
                localCandidateSent = true;
                updateConnection(events);
            }
            events.add(0, () -> observer.onIceCandidate(candidate));
        }), 50, TimeUnit.MILLISECONDS);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (signaling == SignalingState.CLOSED || remote == null || candidate.sdp == null
                || !candidate.sdp.startsWith("candidate:")) return false;
            List<Section> sections = parse(remote.description);
            boolean known = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < sections.size();
            for (Section s : sections) known |= s.mid.equals(candidate.sdpMid);
            if (!known) return false;
            remoteCandidates.add(candidate);
            updateConnection(events);
        }
        post(e -> e.addAll(events));
        return true;
    }

    /** The next offer carries new ICE credentials, so both sides gather again. */
    public synchronized void restartIce() {
        // No onRenegotiationNeeded follows here, while the real library fires it so that the app
        // creates the new offer.
        ufrag = token(8);
        pwd = token(24);
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (signaling == SignalingState.CLOSED) throw new IllegalStateException("PeerConnection is closed.");
        // A track that already has a sender can be added again here, while the real library
        // rejects it with an IllegalStateException. The real library also fires
        // onRenegotiationNeeded after a successful add, which never happens in this stub.
        RtpTransceiver t = null;
        for (RtpTransceiver c : transceivers) if (c.sender == null && c.kind.equals(track.kind())) { t = c; break; }
        if (t == null) transceivers.add(t = new RtpTransceiver(track.kind(), null));
        t.sender = new RtpSender(track, streamIds);
        return t.sender;
    }

    public synchronized List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) if (t.sender != null) senders.add(t.sender);
        return senders;
    }

    public synchronized SignalingState signalingState() { return signaling; }
    public synchronized PeerConnectionState connectionState() { return connection; }

    /** Reports the streams that exist; no packet ever moves, so every count is zero. */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(events -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            synchronized (this) {
                for (RtpTransceiver t : transceivers) {
                    boolean audio = t.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
                    if (t.sender != null) {
                        stat(stats, now, "media-source", "S" + t.sender.id(), "kind", t.kind, "trackIdentifier",
                            t.sender.track().id(), "audioLevel", audio ? 0.0 : null);
                        stat(stats, now, "outbound-rtp", "OT" + t.sender.id(), "kind", t.kind, "packetsSent", 0L, "bytesSent", 0L);
                    }
                    MediaStreamTrack track = t.receiver.track();
                    if (track != null) stat(stats, now, "inbound-rtp", "IT" + track.id(), "kind", t.kind, "trackIdentifier",
                        track.id(), "packetsReceived", 0L, "packetsLost", 0L, audio ? "audioLevel" : "framesDecoded", audio ? (Object) 0.0 : (Object) 0L);
                }
                if (connection == PeerConnectionState.CONNECTED) stat(stats, now, "candidate-pair", "CP" + sessionId,
                    "state", "succeeded", "nominated", true);
            }
            events.add(() -> callback.onStatsDelivered(new RTCStatsReport(now, stats)));
        });
    }

    private static void stat(Map<String, RTCStats> stats, long now, String type, String id, Object... members) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) if (members[i + 1] != null) map.put((String) members[i], members[i + 1]);
        stats.put(id, new RTCStats(now, type, id, map));
    }

    /** Closes the connection; as with the real library, its last callbacks have run when it returns. */
    public void close() {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (signaling == SignalingState.CLOSED) return;
            setSignaling(SignalingState.CLOSED, events);
            setConnection(PeerConnectionState.CLOSED, events);
        }
        if (Thread.currentThread().getName().equals("signaling_thread")) { events.forEach(Runnable::run); return; }
        // This waits at most two seconds and then returns, even if callbacks are still pending,
        // whereas the real close blocks until the signaling thread has finished it.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        post(e -> { e.addAll(events); e.add(done::countDown); });
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void dispose() {
        close();
        // This only marks the connection disposed so that later posted work is dropped; the real
        // dispose also disposes its senders, receivers and transceivers and frees the native
        // connection.
        disposed = true;
    }

    // ---- state ----

    private void setSignaling(SignalingState next, List<Runnable> events) {
        if (signaling == next) return;
        signaling = next;
        events.add(() -> observer.onSignalingChange(next));
    }

    private void updateConnection(List<Runnable> events) {
        if (connection == PeerConnectionState.CONNECTED || connection == PeerConnectionState.CLOSED) return;
        if (negotiated && localCandidateSent && reachable()) {
            setConnection(PeerConnectionState.CONNECTED, events);
            factory.signaling.schedule(this::checkConsent, 500, TimeUnit.MILLISECONDS);
        }
        else if (local != null && remote != null && connection != PeerConnectionState.DISCONNECTED) setConnection(PeerConnectionState.CONNECTING, events);
    }

    /** Some remote candidate leads to a connection that is still open. */
    private boolean reachable() {
        for (IceCandidate c : remoteCandidates) {
            PeerConnection other = network.get(address(c));
            if (other != null && other.connection != PeerConnectionState.CLOSED) return true;
        }
        return false;
    }

    private void checkConsent() {
        post(events -> {
            synchronized (this) {
                if (connection != PeerConnectionState.CONNECTED) return;
                if (reachable()) factory.signaling.schedule(this::checkConsent, 500, TimeUnit.MILLISECONDS);
                else setConnection(PeerConnectionState.DISCONNECTED, events);
            }
        });
    }

    /** "address port" of a host candidate. */
    private static String address(IceCandidate candidate) {
        String[] parts = candidate.sdp.split(" ");
        return parts.length > 5 ? parts[4] + " " + parts[5] : candidate.sdp;
    }

    private void setConnection(PeerConnectionState next, List<Runnable> events) {
        if (connection == next) return;
        boolean wasConnected = connection == PeerConnectionState.CONNECTED;
        connection = next;
        // The ICE state here is only derived from the connection state, so COMPLETED and receiving
        // changes are never reported; the real library tracks ICE state on its own.
        IceConnectionState ice = next == PeerConnectionState.CONNECTING ? IceConnectionState.CHECKING
            : IceConnectionState.valueOf(next.name());
        if (factory.audioDeviceModule != null && wasConnected != (next == PeerConnectionState.CONNECTED)) {
            events.add(() -> factory.audioDeviceModule.connectionActive(!wasConnected));
        }
        events.add(() -> {
            observer.onIceConnectionChange(ice);
            observer.onConnectionChange(next);
        });
    }

    /** Runs [work] on the signaling thread; the callbacks it collects run there after the lock is left. */
    private void post(java.util.function.Consumer<List<Runnable>> work) {
        factory.signaling.execute(() -> {
            if (disposed) return;
            List<Runnable> events = new ArrayList<>();
            try {
                work.accept(events);
                for (Runnable event : events) event.run();
            } catch (Throwable e) {
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
            }
        });
    }

    // ---- SDP ----

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid != null && mid.equals(t.mid)) return t;
        return null;
    }

    /** An offer lists every transceiver; an answer follows the remote offer's m-sections. */
    private String writeSdp(List<Section> answerTo) {
        List<RtpTransceiver> order = new ArrayList<>();
        if (answerTo == null) {
            for (RtpTransceiver t : transceivers) {
                for (int n = 0; t.mid == null; n++) if (byMid(String.valueOf(n)) == null) t.mid = String.valueOf(n);
                order.add(t);
            }
        } else for (Section s : answerTo) order.add(byMid(s.mid));
        // The SDP here has one codec per m-section, no DTLS fingerprint and no candidate lines,
        // whereas the real library writes a fingerprint and its full codec list and refuses remote
        // SDP without a fingerprint.
        StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sessionVersion)
            .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (RtpTransceiver t : order) b.append(' ').append(t.mid);
        b.append("\r\n");
        for (int i = 0; i < order.size(); i++) {
            RtpTransceiver t = order.get(i);
            Section r = answerTo == null ? null : answerTo.get(i);
            boolean send = t.sender != null && (r == null || r.recv);
            boolean recv = r == null || r.send;
            boolean audio = t.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
            b.append("m=").append(t.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=setup:").append(r == null ? "actpass" : "active").append("\r\na=mid:").append(t.mid)
                .append("\r\na=").append(send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive")).append("\r\n");
            if (send) {
                String stream = t.sender.streamIds.isEmpty() ? "-" : t.sender.streamIds.get(0);
                b.append("a=msid:").append(stream).append(' ').append(t.sender.track().id()).append("\r\n");
            }
            b.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return b.toString();
    }

    /** The m-sections of an SDP, or null when it is none. */
    private static List<Section> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) return null;
        List<Section> sections = new ArrayList<>();
        Section s = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                sections.add(s = new Section());
                s.kind = parts[0];
            } else if (s == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                s.mid = line.substring(6);
            } else if (line.startsWith("a=ice-ufrag:")) {
                s.ufrag = line.substring(12);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                s.streamId = parts[0];
                s.trackId = parts.length > 1 ? parts[1] : parts[0];
            } else if (line.equals("a=sendonly")) {
                s.recv = false;
            } else if (line.equals("a=recvonly")) {
                s.send = false;
            } else if (line.equals("a=inactive")) {
                s.send = s.recv = false;
            }
        }
        for (Section section : sections) if (section.mid == null || section.ufrag == null) return null;
        return sections;
    }

    private static String token(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }
}
