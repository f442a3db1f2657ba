/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A SurfaceView that shows the frames of the tracks it is added to; it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    private boolean mirror;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (initialized) throw new IllegalStateException("Already initialized");
        initialized = true;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }
    public void release() { initialized = false; }
}
