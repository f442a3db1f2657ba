/* Stand-in for the WebRTC library (io.getstream:stream-webrtc-android), whose native library cannot
 * load on the JVM. It carries no media; see README "stubs/webrtc". */
package org.webrtc;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Makes connections, sources and tracks; its one "signaling thread" runs every callback. */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        public static class Builder {
            Builder(Context context) {}

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }

        public static Builder builder(Context context) { return new Builder(context); }
    }

    /**
     * This only sets a flag; the real call loads the native library and applies the options.
     */
    public static void initialize(InitializationOptions options) { initialized = true; }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { audioDeviceModule = module; return this; }
        /**
         * The encoder and decoder factories are ignored here, while the real factory uses them to
         * choose its video codecs.
         */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    public static Builder builder() { return new Builder(); }

    final JavaAudioDeviceModule audioDeviceModule;
    final ScheduledExecutorService signaling = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });

    private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) { this.audioDeviceModule = audioDeviceModule; }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(this, config, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(constraints); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
}
