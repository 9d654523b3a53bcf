/*
 * Stops and starts WebRTC's audio capture in a fixed order by reading private fields of
 * JavaAudioDeviceModule through reflection. A static initializer resolves four fields once: the
 * module's audio input, that input's AudioRecord and recorder thread, and the thread's keepAlive
 * flag. stopRecording and awaitRecorderThreadStop disable recording, clear keepAlive and stop the
 * AudioRecord before the native stop, so the recorder thread can leave its loop.
 * startRecordingSafely starts recording, then checks the AudioRecord's state and undoes the start
 * when the check fails. Each method tests the fields it needs and falls back when reflection
 * failed.
 */
package com.evsaria.telsiz;

import android.media.AudioRecord;
import android.util.Log;

import java.lang.reflect.Field;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Reaches into WebRTC's JavaAudioDeviceModule by reflection so that its
 * recorder thread and AudioRecord can be stopped before a native stop and
 * checked after a native start.
 */
abstract class AudioRecordStopGuard {
    /**
     * Resolved once in the static block. A lookup that fails leaves its own field and every later
     * one null, while earlier fields keep their values, so each method tests only the fields it
     * uses.
     */
    private static final Field audioInputField;
    private static final Field audioRecordField;
    private static final Field audioThreadField;
    private static final Field keepAliveField;

    static {
        Field unblockedAudioInputField = null;
        Field unblockedAudioRecordField = null;
        Field unblockedAudioThreadField = null;
        Field unblockedKeepAliveField = null;
        // Lookups run in dependency order: audioRecord and audioThread are found on the declared
        // type of audioInput, and keepAlive on the declared type of audioThread.
        try {
            unblockedAudioInputField = JavaAudioDeviceModule.class.getDeclaredField("audioInput");
            unblockedAudioInputField.setAccessible(true);
            unblockedAudioRecordField = unblockedAudioInputField.getType()
                    .getDeclaredField("audioRecord");
            unblockedAudioRecordField.setAccessible(true);
            unblockedAudioThreadField = unblockedAudioInputField.getType()
                    .getDeclaredField("audioThread");
            unblockedAudioThreadField.setAccessible(true);
            unblockedKeepAliveField = unblockedAudioThreadField.getType()
                    .getDeclaredField("keepAlive");
            unblockedKeepAliveField.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The failure is logged, not rethrown, so class loading still succeeds and callers
            // take their null-field paths.
            Log.e("BrookwaveRtcStop", "Unable to initialize WebRTC AudioRecord stop guard", e);
        }
        audioInputField = unblockedAudioInputField;
        audioRecordField = unblockedAudioRecordField;
        audioThreadField = unblockedAudioThreadField;
        keepAliveField = unblockedKeepAliveField;
    }

    /**
     * Reads module.audioInput, then its audioRecord. A null audioInput makes Field.get throw
     * NullPointerException, which callers catch as a RuntimeException. Any value that is not an
     * AudioRecord, including null, yields null.
     */
    private static AudioRecord getAudioRecord(JavaAudioDeviceModule module)
            throws IllegalAccessException {
        if (audioInputField == null || audioRecordField == null) return null;
        Object audioInput = audioInputField.get(module);
        Object audioRecord = audioRecordField.get(audioInput);
        return audioRecord instanceof AudioRecord ? (AudioRecord) audioRecord : null;
    }

    /**
     * Same two-step read as getAudioRecord, but for the recorder thread.
     */
    private static Thread getAudioThread(JavaAudioDeviceModule module)
            throws IllegalAccessException {
        if (audioInputField == null || audioThreadField == null) return null;
        Object audioInput = audioInputField.get(module);
        Object audioThread = audioThreadField.get(audioInput);
        return audioThread instanceof Thread ? (Thread) audioThread : null;
    }

    /**
     * Order matters. Recording is disabled and keepAlive cleared first, so the thread will not
     * resume reading. The AudioRecord is then stopped to release a pending read, and only after
     * that is the module's own stop requested. Failures of that final stop, assertion errors
     * included, are logged and swallowed.
     */
    static void stopRecording(JavaAudioDeviceModule module) {
        if (module == null) return;
        module.setAudioRecordEnabled(false);
        signalRecorderThreadExit(module);
        unblockAudioRecord(module);
        try {
            module.requestStopRecording();
        } catch (AssertionError | RuntimeException e) {
            Log.w("BrookwaveRtcStop", "Unable to finish WebRTC AudioRecord stop", e);
        }
    }

    /**
     * Returns true when there is nothing to stop (no AudioRecord, or one that is not recording) or
     * when the stop went through. Returns false only when fields are unresolved or reflection
     * fails.
     */
    static boolean unblockAudioRecord(JavaAudioDeviceModule module) {
        if (module == null || audioInputField == null || audioRecordField == null) return false;
        try {
            AudioRecord audioRecord = getAudioRecord(module);
            if (audioRecord == null) return true;
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return true;
            audioRecord.stop();
            Log.i("BrookwaveRtcStop", "AudioRecord read unblocked before WebRTC stop");
            return true;
        } catch (IllegalStateException e) {
            Log.i("BrookwaveRtcStop", "AudioRecord already stopped before WebRTC join");
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e("BrookwaveRtcStop", "Unable to prepare WebRTC AudioRecord for stop", e);
            return false;
        }
    }

    /**
     * Returns true only when no recorder thread exists, or when it ended within 2000 ms after
     * keepAlive was cleared and the AudioRecord stopped. A missing keepAlive field, a reflection
     * error, an interrupt, or a thread still alive after the wait all give false.
     */
    static boolean awaitRecorderThreadStop(JavaAudioDeviceModule module) {
        if (module == null) return true;
        module.setAudioRecordEnabled(false);
        Thread thread;
        try {
            thread = getAudioThread(module);
            if (thread == null) return true;
            if (keepAliveField == null) return false;
            keepAliveField.setBoolean(thread, false);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e("BrookwaveRtcStop", "Unable to quiesce WebRTC recorder thread", e);
            return false;
        }
        unblockAudioRecord(module);
        // Joining from the recorder thread itself would only wait out the whole timeout, so that
        // case returns false at once.
        if (Thread.currentThread() == thread) return false;
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt status that join cleared when it threw, then reports failure.
            Thread.currentThread().interrupt();
            Log.w("BrookwaveRtcStop", "Interrupted while joining WebRTC recorder thread", e);
            return false;
        }
        if (thread.isAlive()) {
            Log.e("BrookwaveRtcStop", "WebRTC recorder thread remained live before native stop");
            return false;
        }
        Log.i("BrookwaveRtcStop", "WebRTC recorder thread quiesced before native stop");
        return true;
    }

    /**
     * Clears keepAlive on the recorder thread. Returns true when there is no thread or the flag
     * was written, and false when a field is unresolved or reflection fails.
     */
    private static boolean signalRecorderThreadExit(JavaAudioDeviceModule module) {
        if (audioInputField == null || audioThreadField == null || keepAliveField == null) {
            return false;
        }
        try {
            Thread thread = getAudioThread(module);
            if (thread == null) return true;
            keepAliveField.setBoolean(thread, false);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e("BrookwaveRtcStop", "Unable to request WebRTC recorder thread exit", e);
            return false;
        }
    }

    /**
     * Enables and requests recording, then confirms the AudioRecord is initialized and recording.
     * When the fields needed for that check are unresolved, the start is accepted and true is
     * returned. A failed check or any caught exception falls through to a rollback that requests a
     * stop and disables recording, then returns false. A null module returns true.
     */
    static boolean startRecordingSafely(JavaAudioDeviceModule module) {
        if (module == null) return true;
        try {
            module.setAudioRecordEnabled(true);
            module.requestStartRecording();
            if (audioInputField == null || audioRecordField == null) return true;
            AudioRecord audioRecord = getAudioRecord(module);
            if (audioRecord != null
                    && audioRecord.getState() == AudioRecord.STATE_INITIALIZED
                    && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                return true;
            }
            Log.e("BrookwaveRtcStop", "AudioRecord was not ready before native start");
        } catch (AssertionError | RuntimeException | ReflectiveOperationException e) {
            Log.e("BrookwaveRtcStop", "Unable to prepare WebRTC AudioRecord for start", e);
        }
        try {
            module.requestStopRecording();
        } catch (AssertionError | RuntimeException e) {
            Log.w("BrookwaveRtcStop", "Unable to roll back failed AudioRecord start", e);
        }
        module.setAudioRecordEnabled(false);
        return false;
    }
}
