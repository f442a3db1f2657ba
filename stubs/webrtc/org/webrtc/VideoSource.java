/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** Source of a local video track; its observer tells whether a capturer runs. */
public class VideoSource {
    final boolean isScreencast;
    volatile boolean capturing;
    volatile boolean disposed;

    VideoSource(boolean isScreencast) { this.isScreencast = isScreencast; }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { capturing = success; }
            @Override public void onCapturerStopped() { capturing = false; }
        };
    }

    public void dispose() { disposed = true; }
}
