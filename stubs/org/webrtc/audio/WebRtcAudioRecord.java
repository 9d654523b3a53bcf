/*
 * Each 10 ms frame of 480 samples only updates an RMS level, scaled by Short.MAX_VALUE to roughly
 * 0 to 1 and zero while disabled. getStats reports it as audioLevel. No recorded audio is passed
 * on, unlike WebRTC, which feeds frames to its encoder.
 */
package org.webrtc.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

/* Stands in for WebRTC's org.webrtc.audio.WebRtcAudioRecord: records 10 ms frames and keeps their level. */
public class WebRtcAudioRecord {
    private static final int SAMPLE_RATE = 48_000;

    private final int audioSource;
    private volatile boolean enabled = true;
    private volatile double level;
    private AudioRecord audioRecord;
    private AudioRecordThread audioThread;

    WebRtcAudioRecord(int audioSource) {
        this.audioSource = audioSource;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double level() {
        return level;
    }

    synchronized void startRecording() {
        if (!enabled || audioThread != null) return;
        int bytes = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 50);
        audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bytes);
        audioRecord.startRecording();
        audioThread = new AudioRecordThread();
        audioThread.start();
    }

    synchronized void stopRecording() {
        if (audioThread == null) return;
        audioThread.keepAlive = false;
        try {
            audioThread.join(2000);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        audioThread = null;
        level = 0d;
    }

    class AudioRecordThread extends Thread {
        private volatile boolean keepAlive = true;

        AudioRecordThread() {
            super("AudioRecordJavaThread");
        }

        @Override
        public void run() {
            AudioRecord record = audioRecord;
            short[] frame = new short[SAMPLE_RATE / 100];
            while (keepAlive) {
                int read = record.read(frame, 0, frame.length);
                if (read <= 0) break;
                double sum = 0;
                for (int i = 0; i < read; i++) sum += (double) frame[i] * frame[i];
                level = enabled ? Math.sqrt(sum / read) / Short.MAX_VALUE : 0d;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException error) {
                    return;
                }
            }
        }
    }
}
