/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A video track; no frames pass through it to the sinks it is given. */
public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

    public void addSink(VideoSink sink) {
        if (isDisposed()) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
