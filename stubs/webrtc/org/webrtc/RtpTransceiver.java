/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** One m-section: its mid, kind, local sender (if a track was added) and receiver. */
public class RtpTransceiver {
    final String kind;
    String mid;
    RtpSender sender;
    final RtpReceiver receiver = new RtpReceiver();
    String remoteTrackId;

    RtpTransceiver(String kind, String mid) {
        this.kind = kind;
        this.mid = mid;
    }

    public String getMid() { return mid; }
    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
}
