/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** Source of a local audio track. */
public class AudioSource {
    final MediaConstraints constraints;
    volatile boolean disposed;

    AudioSource(MediaConstraints constraints) { this.constraints = constraints; }

    public void dispose() { disposed = true; }
}
