/*
 * Audio tracks ignore their id and source, and dispose frees nothing. Every peer connection made
 * here shares the one audio device module given to the builder.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

/*
 * Stands in for WebRTC's org.webrtc.PeerConnectionFactory: makes audio sources, tracks and peer
 * connections that share one audio device module.
 */
public class PeerConnectionFactory {
    public static final class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static final class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static final class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    private static volatile boolean initialized;
    private final JavaAudioDeviceModule audioDeviceModule;

    private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(configuration, observer, audioDeviceModule);
    }

    public void dispose() {
    }
}
