/*
 * Playout opens and plays a 48 kHz mono AudioTrack, but no samples are ever written to it, unlike
 * WebRTC, which writes decoded audio.
 */
package org.webrtc.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/* Stands in for WebRTC's org.webrtc.audio.WebRtcAudioTrack: the playout AudioTrack, made with audioAttributes. */
public class WebRtcAudioTrack {
    public AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();
    private AudioTrack audioTrack;

    public synchronized void initPlayout() {
        if (audioTrack != null) return;
        audioTrack = new AudioTrack.Builder()
            .setAudioAttributes(audioAttributes)
            .setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(48_000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .build();
        audioTrack.play();
    }

    public synchronized void stopPlayout() {
        if (audioTrack == null) return;
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
    }
}
