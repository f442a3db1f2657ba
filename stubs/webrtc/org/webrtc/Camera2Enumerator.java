/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;

/** Lists the device's cameras through CameraManager and makes capturers for them. */
public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives null for a name the device does not list and ignores eventsHandler; the library makes
     * a capturer for any name.
     */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(getDeviceNames()).contains(deviceName)) return null;
        return new Capturer(deviceName);
    }

    /** Opens no camera; it reports start and stop to the source and switches between device names. */
    private final class Capturer implements CameraVideoCapturer {
        private String deviceName;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(String deviceName) { this.deviceName = deviceName; }

        @Override public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override public synchronized void startCapture(int width, int height, int framerate) {
            if (observer == null) throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
            capturing = true;
            // Reports success at once, before returning; the library does so only later, after the
            // camera has opened.
            observer.onCapturerStarted(true);
        }

        @Override public synchronized void stopCapture() {
            if (!capturing) return;
            capturing = false;
            observer.onCapturerStopped();
        }

        @Override public synchronized void switchCamera(CameraSwitchHandler handler) {
            String[] names = getDeviceNames();
            if (names.length < 2) {
                if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
                return;
            }
            deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
            if (handler != null) handler.onCameraSwitchDone(isFrontFacing(deviceName));
        }

        @Override public void dispose() { stopCapture(); }
        @Override public boolean isScreencast() { return false; }
    }
}
