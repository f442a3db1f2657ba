/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import java.util.List;
import java.util.UUID;

/** Sends one local track (in the stand-in: announces it in the SDP). */
public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    private final MediaStreamTrack track;
    final List<String> streamIds;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }

    public String id() { return id; }
    public MediaStreamTrack track() { return track; }
    public synchronized RtpParameters getParameters() { return parameters; }

    public synchronized boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
