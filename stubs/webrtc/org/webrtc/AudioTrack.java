/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** An audio track with its playback volume. */
public class AudioTrack extends MediaStreamTrack {
    volatile double volume = 1.0;

    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }

    public void setVolume(double volume) { this.volume = volume; }
}
