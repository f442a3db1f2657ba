/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

/** The shared rendering context of renderers and codecs; the stand-in renders nothing. */
public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();
    void release();
}
