/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Sending parameters of an RtpSender: degradation preference and encoding limits. */
public class RtpParameters {
    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;
    }

    public DegradationPreference degradationPreference = DegradationPreference.BALANCED;
    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() { encodings.add(new Encoding()); }
}
