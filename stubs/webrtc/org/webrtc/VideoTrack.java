/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** A video track; no frames pass through it. */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }
}
