/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import java.util.UUID;

/** Receives the remote track of one m-section; the track gets its own id, as WebRTC's do. */
public class RtpReceiver {
    private final String id = UUID.randomUUID().toString();
    volatile MediaStreamTrack track;

    public String id() { return id; }
    public MediaStreamTrack track() { return track; }

    MediaStreamTrack newTrack(String kind) {
        track = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? new AudioTrack(id) : new VideoTrack(id);
        return track;
    }
}
