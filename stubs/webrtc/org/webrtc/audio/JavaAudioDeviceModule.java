/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/**
 * The audio device of a PeerConnectionFactory. It records and plays nothing; it reports start and
 * stop to its state callbacks while at least one connection of its factory is connected.
 */
public class JavaAudioDeviceModule {
    /**
     * Imitates the audio device module: the builder keeps only the two state callbacks, and
     * connectionActive counts connected connections, firing both start callbacks when the count
     * rises to one and both stop callbacks when it falls to zero, whereas the real module fires
     * them as its AudioRecord and AudioTrack start and stop.
     */
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);
        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();
        void onWebRtcAudioRecordStop();
    }

    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();
        void onWebRtcAudioTrackStop();
    }

    public static class Builder {
        private AudioRecordStateCallback recordState;
        private AudioTrackStateCallback trackState;

        Builder(Context context) {}

        /**
         * These setters, like the two error-callback setters, ignore their argument here, while
         * the real builder applies each to the module it builds.
         */
        public Builder setAudioSource(int audioSource) { return this; }
        public Builder setAudioFormat(int audioFormat) { return this; }
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setUseStereoInput(boolean use) { return this; }
        public Builder setUseStereoOutput(boolean use) { return this; }
        public Builder setAudioAttributes(AudioAttributes attributes) { return this; }
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }
        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) { return this; }
        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) { recordState = callback; return this; }
        public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) { trackState = callback; return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(recordState, trackState); }
    }

    public static Builder builder(Context context) { return new Builder(context); }

    public static boolean isBuiltInAcousticEchoCancelerSupported() {
        try {
            return AcousticEchoCanceler.isAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isBuiltInNoiseSuppressorSupported() {
        try {
            return NoiseSuppressor.isAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    private final AudioRecordStateCallback recordState;
    private final AudioTrackStateCallback trackState;
    private int users;

    private JavaAudioDeviceModule(AudioRecordStateCallback recordState, AudioTrackStateCallback trackState) {
        this.recordState = recordState;
        this.trackState = trackState;
    }

    /** A connection of the factory got connected (true) or left the connected state (false). */
    public synchronized void connectionActive(boolean active) {
        users += active ? 1 : -1;
        if (active && users == 1) {
            if (recordState != null) recordState.onWebRtcAudioRecordStart();
            if (trackState != null) trackState.onWebRtcAudioTrackStart();
        } else if (!active && users == 0) {
            if (recordState != null) recordState.onWebRtcAudioRecordStop();
            if (trackState != null) trackState.onWebRtcAudioTrackStop();
        }
    }
}
