/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** Data channel type of PeerConnection.Observer; the stand-in never opens one. */
public class DataChannel {
    private DataChannel() {}
}
