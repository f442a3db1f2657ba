/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** Where a video track delivers its frames; the stand-in delivers none. */
public interface VideoSink {}
