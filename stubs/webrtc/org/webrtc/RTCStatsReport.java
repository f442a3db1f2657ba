/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import java.util.Map;

/** Stats of one PeerConnection, by stats id. */
public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public double getTimestampUs() { return timestampUs; }
    public Map<String, RTCStats> getStatsMap() { return stats; }
}
