package org.webrtc.audio;

import android.content.Context;
import android.media.MediaRecorder;

/*
 * Stands in for WebRTC's org.webrtc.audio.JavaAudioDeviceModule (in the build whose recorder and
 * player are reachable as public fields, as AudioRecordStopGuard and WebRtcAudioRouter expect):
 * a real AudioRecord read on a recorder thread and a real AudioTrack for playout; nothing is
 * encoded or sent.
 */
public class JavaAudioDeviceModule {
    public static final class Builder {
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(audioSource);
        }
    }

    public final WebRtcAudioRecord audioInput;
    public final WebRtcAudioTrack audioOutput = new WebRtcAudioTrack();

    private JavaAudioDeviceModule(int audioSource) {
        audioInput = new WebRtcAudioRecord(audioSource);
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public void setAudioRecordEnabled(boolean enabled) {
        audioInput.setEnabled(enabled);
    }

    public void requestStartRecording() {
        audioInput.startRecording();
    }

    public void requestStopRecording() {
        audioInput.stopRecording();
    }

    public void release() {
        audioInput.stopRecording();
        audioOutput.stopPlayout();
    }
}
