/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** A remote stream id, as named in the remote description. */
public class MediaStream {
    private final String id;

    MediaStream(String id) { this.id = id; }

    public String getId() { return id; }
}
