/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** Told by a capturer when it starts and stops. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
}
