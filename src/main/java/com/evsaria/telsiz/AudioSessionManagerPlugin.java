/*
 * Bridges a web layer's audio-session requests to Android's AudioManager. It records whether a
 * room is active and which output the user prefers, publishes these and the detected devices to
 * AudioRouteController, and applies the routing decisions that controller hands back. A decision
 * has one of three modes: IDLE resets the platform to normal mode, MEDIA leaves communication mode
 * and SCO, and COMMUNICATION selects a device, through setCommunicationDevice on API 31+ or the
 * SCO and speakerphone switches on older releases. A requested route is confirmed later, by
 * device-change listeners or a 5-second timer, and actions queued by whenCurrentRouteReady run
 * only once routeReady holds. Generation counters let late timers and posted tasks see that a
 * newer request has replaced theirs. A static weak reference to the loaded instance lets static
 * entry points reach it, and some of them fall back to other runtimes when no instance is loaded.
 */
package com.evsaria.telsiz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioSessionManager")
public class AudioSessionManagerPlugin extends Plugin {
    private static final String TAG = "AudioSessionManager";
    /**
     * How long applyCommunicationRouting waits for the platform to report a requested route. If
     * the route still is not active after that, the output is removed from the controller's
     * available devices.
     */
    private static final long ROUTE_CONFIRM_TIMEOUT_MS = 5_000L;
    /**
     * Set in load. handleOnDestroy clears it only while it still points at this instance, so an
     * instance loaded later stays registered when an older one is destroyed. Being weak, it does
     * not keep a discarded plugin alive.
     */
    private static WeakReference<AudioSessionManagerPlugin> activePlugin = new WeakReference<>(null);

    private AudioManager audioManager;
    /**
     * Written by syncState, resetState and the deferred reset, and read when routing preferences
     * are published. buildState reports it as both channelActive and roomActive.
     */
    private volatile boolean roomActive = false;
    /**
     * The user's chosen output. SYSTEM means no explicit choice, and both resetState and the
     * deferred reset return it to SYSTEM.
     */
    private volatile RouteState.AudioDevice preferredOutput = RouteState.AudioDevice.SYSTEM;
    /**
     * True only once a communication route has been confirmed for appliedOutput. Every reset,
     * media switch or pending request clears it again.
     */
    private boolean routingActive = false;
    /**
     * Set by a successful applyMediaRouting. It is cleared on full reset and as soon as a
     * COMMUNICATION decision arrives, so a later MEDIA decision re-applies media routing.
     */
    private boolean mediaRoutingApplied = false;
    /**
     * True between a communication route request and its confirmation, timeout or cancellation.
     */
    private boolean routeRequestPending = false;
    /**
     * Updated only by the SCO broadcast receiver, which is registered below API 31. There it is
     * the only evidence isRouteApplied uses for Bluetooth.
     */
    private boolean legacyScoConnected = false;
    /**
     * requestedOutput is the target of the pending request. appliedOutput is the last confirmed
     * communication route. Both are null when no communication route is in force.
     */
    private RouteState.AudioDevice requestedOutput;
    private RouteState.AudioDevice appliedOutput;
    /**
     * Incremented whenever a pending request is confirmed, cancelled or replaced. The timeout
     * lambda captures the value at request time and does nothing once the two differ.
     */
    private long routeRequestGeneration = 0L;
    /**
     * Actions queued by whenCurrentRouteReady. They are drained by flushRouteWaiters once the
     * current decision is ready, or removed by their own 7-second timeout.
     */
    private final List<Runnable> waitingForRoute = new ArrayList<>();
    /**
     * audioSessionGeneration is bumped by every reset and syncState call. deferredResetGeneration
     * holds the generation of a reset deferred while a peer was active, and is -1 when there is
     * none. The deferred reset is allowed only if the two are still equal.
     */
    private long audioSessionGeneration = 0L;
    private long deferredResetGeneration = -1L;

    /**
     * Stream index whose volume is read before entering communication mode and written back
     * afterwards, while external-radio routing is active.
     */
    private static final int STREAM_BLUETOOTH_SCO_COMPAT = 6;
    /**
     * The captured volume is re-applied at each of these offsets after the mode switch: 0, 250,
     * 850 and 1400 ms, four posts in all.
     */
    private static final long[] SCO_VOLUME_RESTORE_DELAYS_MS = new long[]{0L, 250L, 850L, 1_400L};
    private final Handler scoVolumeHandler = new Handler(Looper.getMainLooper());
    /**
     * Both handlers run on the main looper. routeHandler carries route-confirmation timers, waiter
     * timeouts and inventory updates, and handleOnDestroy drops everything pending on both.
     */
    private final Handler routeHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered only on API 31+. It posts the confirmation check to routeHandler instead of
     * running it in the listener callback.
     */
    private final AudioManager.OnCommunicationDeviceChangedListener communicationDeviceListener = info ->
        routeHandler.post(this::onCommunicationRouteChanged);
    /**
     * Below API 31 the SCO state broadcast is the only signal that Bluetooth communication audio
     * has connected.
     */
    private final BroadcastReceiver scoStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            // A missing extra yields -1, which counts as not connected, as does any state other
            // than CONNECTED.
            legacyScoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            // Any SCO state change may settle a pending Bluetooth request, so the confirmation
            // check is re-run.
            routeHandler.post(AudioSessionManagerPlugin.this::onCommunicationRouteChanged);
        }
    };
    private boolean scoReceiverRegistered = false;
    private volatile long scoVolumeRestoreGeneration = 0L;
    /**
     * A device being added or removed invalidates the current route, so both callbacks go through
     * the same handler.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            handleAudioRouteInventoryChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            handleAudioRouteInventoryChanged();
        }
    };

    /**
     * Prepares the platform for one communication output and either confirms it at once or starts
     * a timed wait. For example, a BLUETOOTH request with an SCO headset present but not yet
     * active: preparation returns true, isRouteApplied is false, so the request becomes pending
     * with generation N. If the listeners confirm it within 5 s, onCommunicationRouteChanged
     * completes it. Otherwise, if N is still current, BLUETOOTH is dropped from the controller's
     * available devices.
     */
    private void applyCommunicationRouting(RouteState.AudioDevice output) {
        try {
            // Communication mode is entered before any device is chosen, so the device selection
            // below is made in that mode.
            enterCommunicationModePreservingScoVolume(audioManager);
            // The default branch also covers SPEAKER.
            boolean prepared = switch (output) {
                case SYSTEM -> routeCommunicationToSystem();
                case BLUETOOTH -> routeCommunicationDevice(RouteState.AudioDevice.BLUETOOTH);
                case WIRED -> routeCommunicationDevice(RouteState.AudioDevice.WIRED);
                case EARPIECE -> routeCommunicationDevice(RouteState.AudioDevice.EARPIECE);
                default -> routeCommunicationToSpeaker();
            };
            // A failed preparation removes the output from the controller's available devices, so
            // the policy stops choosing it. The request bookkeeping stays as it was.
            if (!prepared) {
                Log.w(TAG, "Communication route unavailable: " + output);
                AudioRouteController.instance().updateSettings(input -> input.availableDevices.remove(output));
                return;
            }
            requestedOutput = output;
            // Already active, for example when re-selecting the current device, so no wait or
            // timer is needed.
            if (isRouteApplied(output)) {
                appliedOutput = output;
                routingActive = true;
                routeRequestPending = false;
                return;
            }
            routeRequestPending = true;
            routingActive = false;
            // Captured by the timer below. Any later increment makes that timer a no-op.
            long generation = ++routeRequestGeneration;
            Log.i(TAG, "Waiting for communication route=" + output);
            routeHandler.postDelayed(() -> {
                if (generation != routeRequestGeneration || !routeRequestPending) return;
                // The route may have become active without a listener firing. In that case it is
                // confirmed through the normal path instead of being dropped.
                if (isRouteApplied(output)) {
                    onCommunicationRouteChanged();
                    return;
                }
                Log.w(TAG, "Communication route timed out=" + output);
                routeRequestPending = false;
                AudioRouteController.instance().updateSettings(input -> input.availableDevices.remove(output));
            }, ROUTE_CONFIRM_TIMEOUT_MS);
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply communication audio routing", e);
        }
    }

    /**
     * Called when a native runtime session stops. It performs the same state reset as resetState,
     * but only after the DecisionMath check inside the task. The task runs on the UI thread when
     * an activity is attached, otherwise inline on the calling thread.
     */
    private void applyDeferredResetAfterRuntimeStopped(long generation, boolean callerStableVariant) {
        Runnable task = () -> {
            // The deferred reset proceeds only if DecisionMath.shouldStart allows it, given the
            // variant, whether the deferred reset is still the latest session generation (no
            // syncState or reset came after it), and peer activity.
            if (!DecisionMath.shouldStart(
                callerStableVariant,
                deferredResetGeneration == audioSessionGeneration,
                NativeRtcEngine.isPeerActive()
            )) return;
            roomActive = false;
            preferredOutput = RouteState.AudioDevice.SYSTEM;
            publishAudioRoutingState();
        };
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(task);
        else task.run();
    }

    /**
     * Leaves communication audio entirely: cancels any pending request, stops SCO, clears the
     * communication device and both switches, and returns to MODE_NORMAL. The reason text is used
     * only in the log. If a call throws, mediaRoutingApplied stays false, so the next MEDIA
     * decision tries again.
     */
    private void applyMediaRouting(String reason) {
        try {
            routeRequestPending = false;
            requestedOutput = null;
            // Makes a still-running confirmation timer lapse.
            routeRequestGeneration++;
            stopBluetoothSco();
            clearCommunicationDevice();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            // The mode is changed only when needed, avoiding a redundant mode transition.
            if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            routingActive = false;
            appliedOutput = null;
            mediaRoutingApplied = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to apply " + reason + " media routing", e);
        }
    }

    /**
     * Applies one decision from AudioRouteController to the platform, then runs any waiters that
     * the new state makes ready. The volume-key stream is set first for every mode, and the rest
     * depends on the mode. Without an AudioManager nothing is done, not even the stream change.
     */
    private void applyRoutingDecision(RouteState.RouteDecision decision) {
        if (audioManager == null) return;
        setVolumeControlStream(decision.legacyStreamFor(NativeRtcEngine.isPhoneCallActive()));
        if (decision.getMode() == RouteState.AudioMode.IDLE) {
            // Platform state is reset only if this plugin had changed it, so repeated IDLE
            // decisions do not touch the mode.
            if (routingActive || mediaRoutingApplied) resetAudioRouting();
            // IDLE always counts as ready, so queued actions run right away.
            flushRouteWaiters();
            return;
        }
        if (decision.getMode() == RouteState.AudioMode.MEDIA) {
            routeRequestPending = false;
            requestedOutput = null;
            routeRequestGeneration++;
            // Media routing is re-applied if it was never applied, or if the platform has since
            // drifted back to communication mode, SCO or speakerphone.
            if (!mediaRoutingApplied
                || audioManager.getMode() != AudioManager.MODE_NORMAL
                || audioManager.isBluetoothScoOn()
                || audioManager.isSpeakerphoneOn())
                applyMediaRouting("policy");
            flushRouteWaiters();
            return;
        }
        // Any COMMUNICATION decision ends the media state, so a later MEDIA decision re-applies
        // it.
        mediaRoutingApplied = false;
        RouteState.AudioDevice target = decision.getDevice();
        // The same target is already being waited for, so its status is re-checked instead of
        // restarting the request and its timer.
        if (routeRequestPending && target == requestedOutput) {
            onCommunicationRouteChanged();
            return;
        }
        // Already confirmed on this device, in communication mode, and still active on the
        // platform: nothing needs to change.
        if (routingActive && target == appliedOutput
                && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                && isRouteApplied(target)) {
            flushRouteWaiters();
            return;
        }
        applyCommunicationRouting(target);
        flushRouteWaiters();
    }

    /**
     * Returns false when no instance is loaded, leaving the caller to handle the decision some
     * other way.
     */
    static boolean applyRoutingDecisionIfRunning(RouteState.RouteDecision decision) {
        AudioSessionManagerPlugin plugin = activePlugin.get();
        if (plugin == null) return false;
        plugin.applyRoutingDecision(decision);
        return true;
    }

    /**
     * Assembles the state returned to the web layer. currentOutput comes from the controller's
     * current decision, not from the platform. selectedOutput is the user's preference.
     */
    private JSObject buildState() {
        JSObject result = new JSObject();
        JSArray outputs = new JSArray();
        for (String output : getAvailableOutputs()) outputs.put(output);

        RouteState.RouteDecision decision = AudioRouteController.instance().getCurrentDecision();
        RouteState.AudioDevice currentOutput = decision.getDevice();
        result.put("availableOutputs", outputs);
        result.put("selectedOutput", preferredOutput.getLabel());
        result.put("bluetoothChannelMode", BluetoothChannelModePrefs.toPrefValue(BluetoothChannelModePrefs.loadChannelMode(getContext())));
        result.put("currentOutput", currentOutput.getLabel());
        result.put("communicationModeActive", decision.getMode() == RouteState.AudioMode.COMMUNICATION);
        result.put("channelActive", roomActive);
        result.put("roomActive", roomActive);
        return result;
    }

    /**
     * setCommunicationDevice and its clear call exist only on API 31+, so older releases skip
     * this.
     */
    private void clearCommunicationDevice() {
        if (audioManager == null || Build.VERSION.SDK_INT < 31) return;
        audioManager.clearCommunicationDevice();
    }

    /**
     * Maps the platform's active communication device to an output, or returns null when none
     * applies; publishAudioRoutingState turns null into SYSTEM. On API 31+ it reads the actual
     * device type. Below that it infers from the switches: SCO, then speakerphone, then whichever
     * of wired or earpiece is merely available.
     */
    private RouteState.AudioDevice currentCommunicationOutput() {
        if (audioManager == null) return null;
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo current = audioManager.getCommunicationDevice();
            if (current == null) return null;
            int type = current.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                return RouteState.AudioDevice.BLUETOOTH;
            }
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_USB_ACCESSORY
                || type == AudioDeviceInfo.TYPE_LINE_ANALOG
                || type == AudioDeviceInfo.TYPE_LINE_DIGITAL) {
                return RouteState.AudioDevice.WIRED;
            }
            if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return RouteState.AudioDevice.EARPIECE;
            if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return RouteState.AudioDevice.SPEAKER;
            return null;
        }
        if (audioManager.isBluetoothScoOn()) return RouteState.AudioDevice.BLUETOOTH;
        if (audioManager.isSpeakerphoneOn()) return RouteState.AudioDevice.SPEAKER;
        if (isRouteAvailable(RouteState.AudioDevice.WIRED)) return RouteState.AudioDevice.WIRED;
        if (isRouteAvailable(RouteState.AudioDevice.EARPIECE)) return RouteState.AudioDevice.EARPIECE;
        return null;
    }

    /**
     * Returns false when no instance is loaded, so the caller's default key handling applies.
     */
    public static boolean dispatchVolumeKeyEvent(KeyEvent event) {
        AudioSessionManagerPlugin plugin = activePlugin.get();
        return plugin != null && plugin.handleVolumeKeyEvent(event);
    }

    /**
     * Switches to MODE_IN_COMMUNICATION, and does nothing if already in it. While external-radio
     * routing is active, the stream volume is captured before the switch and restored afterwards.
     * If reading the volume fails, it stays -1 and no restore is scheduled.
     */
    private void enterCommunicationModePreservingScoVolume(AudioManager manager) {
        if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) return;
        int externalRadioScoVolume = -1;
        if (DualMikeSppProbePlugin.isExternalRadioAudioRoutingActive()) {
            try {
                externalRadioScoVolume = manager.getStreamVolume(STREAM_BLUETOOTH_SCO_COMPAT);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not capture external-radio SCO volume", e);
            }
        }
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (externalRadioScoVolume >= 0) {
            // Re-apply the captured SCO volume a few times after the mode switch.
            long generation = ++scoVolumeRestoreGeneration;
            for (long delay : SCO_VOLUME_RESTORE_DELAYS_MS) {
                final int volume = externalRadioScoVolume;
                scoVolumeHandler.postDelayed(
                    () -> restoreExactScoVolume(manager, volume, generation),
                    delay
                );
            }
        }
    }

    /**
     * Picks the highest-scoring candidate for an output, or null if no score is positive. A tie
     * keeps the first candidate. For example, asking for WIRED with wired headphones (260) and a
     * USB headset (300) present returns the USB headset. For SYSTEM every score is -1, so the
     * result is null.
     */
    private AudioDeviceInfo findBestDevice(RouteState.AudioDevice output) {
        int bestScore = Integer.MIN_VALUE;
        AudioDeviceInfo bestDevice = null;
        for (AudioDeviceInfo candidate : getCandidateDevices()) {
            int score = scoreRoute(output, candidate);
            if (score > bestScore) {
                bestScore = score;
                bestDevice = candidate;
            }
        }
        return bestScore > 0 ? bestDevice : null;
    }

    /**
     * Runs waiters only when the current decision is ready. The list is copied and cleared before
     * any callback runs, so a callback that queues a new waiter does not change the list being
     * iterated, and no waiter runs twice.
     */
    private void flushRouteWaiters() {
        if (!routeReady(AudioRouteController.instance().getCurrentDecision()) || waitingForRoute.isEmpty()) return;
        ArrayList<Runnable> callbacks = new ArrayList<>(waitingForRoute);
        waitingForRoute.clear();
        for (Runnable callback : callbacks) callback.run();
    }

    /**
     * SYSTEM and SPEAKER are always listed. The insertion-ordered set keeps the order system,
     * speaker, earpiece, bluetooth, wired, each at most once.
     */
    private List<String> getAvailableOutputs() {
        Set<String> outputs = new LinkedHashSet<>();
        outputs.add(RouteState.AudioDevice.SYSTEM.getLabel());
        outputs.add(RouteState.AudioDevice.SPEAKER.getLabel());
        if (isRouteAvailable(RouteState.AudioDevice.EARPIECE)) outputs.add(RouteState.AudioDevice.EARPIECE.getLabel());
        if (isRouteAvailable(RouteState.AudioDevice.BLUETOOTH)) outputs.add(RouteState.AudioDevice.BLUETOOTH.getLabel());
        if (isRouteAvailable(RouteState.AudioDevice.WIRED)) outputs.add(RouteState.AudioDevice.WIRED.getLabel());
        return new ArrayList<>(outputs);
    }

    /**
     * On API 31+ these are the platform's communication devices. Below that, every input and
     * output device is a candidate, so findBestDevice may see both sides of the same hardware.
     */
    private List<AudioDeviceInfo> getCandidateDevices() {
        if (audioManager == null) return new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) return new ArrayList<>(audioManager.getAvailableCommunicationDevices());
        return Arrays.asList(audioManager.getDevices(AudioManager.GET_DEVICES_ALL));
    }

    /**
     * Device addresses are readable only from API 28, so older releases get an empty string.
     */
    private String getDeviceAddressCompat(AudioDeviceInfo device) {
        return Build.VERSION.SDK_INT >= 28 ? device.getAddress() : "";
    }

    /**
     * A device added or removed invalidates any applied or pending route. Clearing both and
     * bumping the generation makes the next COMMUNICATION decision re-apply routing instead of
     * taking the already-applied shortcut. The republished device set then feeds a new decision
     * from the controller.
     */
    private void handleAudioRouteInventoryChanged() {
        routeHandler.post(() -> {
            appliedOutput = null;
            routeRequestPending = false;
            routeRequestGeneration++;
            NativeRtcEngine.recordRouteEvent();
            publishAudioRoutingState();
            AudioRouteController.instance().scheduleNotify();
        });
    }

    /**
     * Sends volume keys to the stream chosen for the current decision. The volume changes only on
     * key down, but both down and up are consumed so the system does not adjust another stream on
     * release. Other keys, other actions, or the Integer.MIN_VALUE stream (no stream) return false
     * and are left to the system.
     */
    private boolean handleVolumeKeyEvent(KeyEvent event) {
        if (audioManager == null || event == null) return false;
        int stream = AudioRouteController.instance()
            .getCurrentDecision()
            .legacyStreamFor(NativeRtcEngine.isPhoneCallActive());
        if (stream == Integer.MIN_VALUE) return false;
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = keyCode == KeyEvent.KEYCODE_VOLUME_UP
                ? AudioManager.ADJUST_RAISE
                : AudioManager.ADJUST_LOWER;
            audioManager.adjustStreamVolume(stream, direction, AudioManager.FLAG_SHOW_UI);
        }
        return event.getAction() == KeyEvent.ACTION_DOWN
            || event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * True if an A2DP output, or on API 31+ a BLE headset, is connected.
     */
    private boolean hasBluetoothMediaOutput() {
        if (audioManager == null) return false;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || (Build.VERSION.SDK_INT >= 31
                    && device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the device address matches the external-radio address, ignoring case.
     */
    private boolean isActiveExternalRadioDevice(AudioDeviceInfo device) {
        String externalAddress = DualMikeSppProbePlugin.externalRadioAudioAddress();
        return externalAddress != null
            && externalAddress.equalsIgnoreCase(getDeviceAddressCompat(device));
    }

    /**
     * With no loaded instance, readiness is answered by NativeRtcEngine instead.
     */
    static boolean isDecisionRouteReady(RouteState.RouteDecision decision) {
        AudioSessionManagerPlugin plugin = activePlugin.get();
        return plugin == null ? NativeRtcEngine.isRouteReady(decision) : plugin.routeReady(decision);
    }

    /**
     * Checks whether the platform currently routes communication audio to the given output. SYSTEM
     * requires no communication device on API 31+, or no SCO below it, and the speakerphone off.
     * On API 31+ any other output must be the very device findBestDevice picks, matched by id.
     * Below 31, Bluetooth relies on the SCO broadcast, and wired or earpiece only require the
     * speakerphone to be off.
     */
    private boolean isRouteApplied(RouteState.AudioDevice output) {
        if (audioManager == null) return false;
        if (output == RouteState.AudioDevice.SYSTEM) {
            if (Build.VERSION.SDK_INT >= 31) {
                return audioManager.getCommunicationDevice() == null && !audioManager.isSpeakerphoneOn();
            }
            return !audioManager.isBluetoothScoOn() && !audioManager.isSpeakerphoneOn();
        }
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo requested = findBestDevice(output);
            AudioDeviceInfo active = audioManager.getCommunicationDevice();
            return requested != null && active != null && requested.getId() == active.getId();
        }
        if (output == RouteState.AudioDevice.BLUETOOTH) return legacyScoConnected;
        if (output == RouteState.AudioDevice.SPEAKER) return audioManager.isSpeakerphoneOn();
        return !audioManager.isSpeakerphoneOn();
    }

    /**
     * SYSTEM and SPEAKER always count as available. Bluetooth also counts when only an A2DP or BLE
     * media output exists, even with no communication candidate.
     */
    private boolean isRouteAvailable(RouteState.AudioDevice output) {
        if (output == RouteState.AudioDevice.SYSTEM || output == RouteState.AudioDevice.SPEAKER) return true;
        if (output == RouteState.AudioDevice.BLUETOOTH && hasBluetoothMediaOutput()) return true;
        return findBestDevice(output) != null;
    }

    static boolean isRunning() { return activePlugin.get() != null; }

    /**
     * Completes a pending request once its route is active on the platform. Bumping the generation
     * cancels its timeout, and the controller is notified. Waiters are flushed in every case,
     * since readiness may have changed for other reasons.
     */
    private void onCommunicationRouteChanged() {
        if (routeRequestPending && requestedOutput != null && isRouteApplied(requestedOutput)) {
            Log.i(TAG, "Communication route confirmed=" + requestedOutput);
            appliedOutput = requestedOutput;
            routingActive = true;
            routeRequestPending = false;
            routeRequestGeneration++;
            AudioRouteController.instance().scheduleNotify();
        }
        flushRouteWaiters();
    }

    /**
     * Republishes on the main looper so the controller can derive a new decision.
     */
    static void onNativeAudioOwnershipChanged() {
        AudioSessionManagerPlugin plugin = activePlugin.get();
        if (plugin == null) return;
        plugin.scoVolumeHandler.post(() -> {
            plugin.publishAudioRoutingState();
            AudioRouteController.instance().scheduleNotify();
        });
    }

    static void onNativeRuntimeAudioSessionStopped(long generation, boolean callerStableVariant) {
        AudioSessionManagerPlugin plugin = activePlugin.get();
        if (plugin == null) return;
        plugin.applyDeferredResetAfterRuntimeStopped(generation, callerStableVariant);
    }

    /**
     * Sends the controller the inputs it decides from: room activity, preference, the active
     * device (SYSTEM when none), and the available devices. SPEAKER is always included, and the
     * others only if findBestDevice finds a candidate. A2DP-only Bluetooth is not in this set and
     * is passed separately as the media-output flag.
     */
    private void publishAudioRoutingState() {
        EnumSet<RouteState.AudioDevice> availableDevices = EnumSet.of(RouteState.AudioDevice.SPEAKER);
        for (RouteState.AudioDevice device : new RouteState.AudioDevice[]{
            RouteState.AudioDevice.BLUETOOTH,
            RouteState.AudioDevice.WIRED,
            RouteState.AudioDevice.EARPIECE
        }) {
            if (findBestDevice(device) != null) availableDevices.add(device);
        }
        RouteState.AudioDevice activeDevice = currentCommunicationOutput();
        AudioRouteController.instance().updateRoutingPreferences(
            roomActive,
            preferredOutput,
            activeDevice == null ? RouteState.AudioDevice.SYSTEM : activeDevice,
            availableDevices,
            hasBluetoothMediaOutput(),
            DualMikeSppProbePlugin.isExternalRadioAudioRoutingActive()
        );
    }

    /**
     * Returns the platform to normal mode with no device, SCO or speakerphone. The request
     * bookkeeping and volume stream are cleared before the null check, so they are cleared even
     * without an AudioManager. The applied flags and the deferred-reset marker are cleared only if
     * every platform call succeeds.
     */
    private void resetAudioRouting() {
        routeRequestPending = false;
        requestedOutput = null;
        routeRequestGeneration++;
        // Integer.MIN_VALUE is the same no-stream value that handleVolumeKeyEvent treats as
        // unhandled.
        setVolumeControlStream(Integer.MIN_VALUE);
        if (audioManager == null) return;
        try {
            stopBluetoothSco();
            clearCommunicationDevice();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            routingActive = false;
            appliedOutput = null;
            mediaRoutingApplied = false;
            deferredResetGeneration = -1L;
        } catch (Exception e) {
            Log.e(TAG, "Failed to reset audio routing", e);
        }
    }

    /**
     * Drops the room and the preference, then republishes, so the controller can move toward IDLE.
     */
    private void resetState() {
        roomActive = false;
        preferredOutput = RouteState.AudioDevice.SYSTEM;
        publishAudioRoutingState();
    }

    /**
     * Skipped if a newer mode switch has captured its own volume, if the mode has left
     * communication, or if external-radio routing has ended. Flag 0 sets the volume without
     * showing the volume UI.
     */
    private void restoreExactScoVolume(AudioManager manager, int targetVolume, long generation) {
        if (generation != scoVolumeRestoreGeneration
            || manager.getMode() != AudioManager.MODE_IN_COMMUNICATION
            || !DualMikeSppProbePlugin.isExternalRadioAudioRoutingActive()) return;
        try {
            manager.setStreamVolume(STREAM_BLUETOOTH_SCO_COMPAT, targetVolume, 0);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not restore external-radio SCO volume", e);
        }
    }

    /**
     * Prepares a non-speaker device and returns false when none exists or the platform refuses it.
     * For Bluetooth on API 31+ it selects the device unless it is already active. Below that, SCO
     * is started and reported as prepared before it connects, and the broadcast confirms it later.
     * For other outputs, API 31+ switches devices only when the id differs, and older releases
     * leave SCO if Bluetooth was in use.
     */
    private boolean routeCommunicationDevice(RouteState.AudioDevice output) {
        AudioDeviceInfo device = findBestDevice(output);
        if (device == null) {
            Log.w(TAG, "No communication device available for route=" + output);
            return false;
        }
        Log.i(TAG, "Routing communication audio route=" + output
            + " deviceType=" + device.getType()
            + " address=" + getDeviceAddressCompat(device));
        if (output == RouteState.AudioDevice.BLUETOOTH) {
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo current = audioManager.getCommunicationDevice();
                if (current != null && current.getId() == device.getId()) return true;
                return audioManager.setCommunicationDevice(device);
            }
            if (!audioManager.isBluetoothScoOn()) {
                try { audioManager.startBluetoothSco(); } catch (Exception e) { Log.w(TAG, "Failed to start Bluetooth SCO", e); }
                audioManager.setBluetoothScoOn(true);
            }
            if (audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(false);
            return true;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo current = audioManager.getCommunicationDevice();
            boolean requiresPlatformReroute = current == null || current.getId() != device.getId();
            if (requiresPlatformReroute && !audioManager.setCommunicationDevice(device)) return false;
        } else if (appliedOutput == RouteState.AudioDevice.BLUETOOTH || audioManager.isBluetoothScoOn()) {
            stopBluetoothSco();
            if (audioManager.isBluetoothScoOn()) audioManager.setBluetoothScoOn(false);
        }
        // The speakerphone switch is set to match whether the target is the speaker.
        boolean wantsSpeaker = output == RouteState.AudioDevice.SPEAKER;
        if (audioManager.isSpeakerphoneOn() != wantsSpeaker) {
            audioManager.setSpeakerphoneOn(wantsSpeaker);
        }
        return true;
    }

    private boolean routeCommunicationDeviceOrSpeaker(RouteState.AudioDevice output) {
        return output == RouteState.AudioDevice.SPEAKER
            ? routeCommunicationToSpeaker()
            : routeCommunicationDevice(output);
    }

    /**
     * On API 31+ the built-in speaker is selected as communication device when one is found. If
     * none is found, only the speakerphone switch is used. It returns false only when
     * setCommunicationDevice refuses the speaker.
     */
    private boolean routeCommunicationToSpeaker() {
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo speaker = findBestDevice(RouteState.AudioDevice.SPEAKER);
            if (speaker != null) {
                AudioDeviceInfo current = audioManager.getCommunicationDevice();
                if (current == null || current.getId() != speaker.getId()) {
                    if (!audioManager.setCommunicationDevice(speaker)) return false;
                }
            }
        } else if (appliedOutput == RouteState.AudioDevice.BLUETOOTH || audioManager.isBluetoothScoOn()) {
            stopBluetoothSco();
            if (audioManager.isBluetoothScoOn()) audioManager.setBluetoothScoOn(false);
        }
        if (!audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(true);
        return true;
    }

    /**
     * Clears any explicit device, SCO and speakerphone while staying in communication mode, so the
     * platform picks its default communication route. It always reports success.
     */
    private boolean routeCommunicationToSystem() {
        stopBluetoothSco();
        clearCommunicationDevice();
        if (audioManager.isBluetoothScoOn()) audioManager.setBluetoothScoOn(false);
        if (audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(false);
        if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            enterCommunicationModePreservingScoVolume(audioManager);
        }
        return true;
    }

    /**
     * IDLE is always ready. MEDIA is ready once media routing was applied and the platform is in
     * normal mode without SCO. COMMUNICATION needs a confirmed, not pending, route on the
     * decision's device that is still active on the platform.
     */
    private boolean routeReady(RouteState.RouteDecision decision) {
        if (decision.getMode() == RouteState.AudioMode.IDLE) return true;
        if (decision.getMode() == RouteState.AudioMode.MEDIA) {
            return mediaRoutingApplied
                && audioManager != null
                && audioManager.getMode() == AudioManager.MODE_NORMAL
                && !audioManager.isBluetoothScoOn();
        }
        return routingActive
            && !routeRequestPending
            && decision.getDevice() == appliedOutput
            && isRouteApplied(decision.getDevice());
    }

    /**
     * Scores a device for an output, where -1 means unusable. For Bluetooth, the external radio's
     * SCO device (500) beats any other SCO device (400), which beats a BLE headset (380). For
     * wired outputs, a wired headset comes first (320) and digital line out last (170).
     */
    private int scoreRoute(RouteState.AudioDevice output, AudioDeviceInfo device) {
        int type = device.getType();
        switch (output) {
            case BLUETOOTH:
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return isActiveExternalRadioDevice(device) ? 500 : 400;
                }
                if (Build.VERSION.SDK_INT >= 31 && type == AudioDeviceInfo.TYPE_BLE_HEADSET) return 380;
                return -1;
            case SPEAKER:
                return type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? 300 : -1;
            case WIRED:
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) return 320;
                if (type == AudioDeviceInfo.TYPE_USB_HEADSET) return 300;
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) return 260;
                if (type == AudioDeviceInfo.TYPE_USB_DEVICE) return 220;
                if (type == AudioDeviceInfo.TYPE_USB_ACCESSORY) return 200;
                if (type == AudioDeviceInfo.TYPE_LINE_ANALOG) return 180;
                if (type == AudioDeviceInfo.TYPE_LINE_DIGITAL) return 170;
                return -1;
            case EARPIECE:
                return type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? 300 : -1;
            case SYSTEM:
            default:
                return -1;
        }
    }

    /**
     * Parses, persists and applies the mode, so it survives a restart; load reads it back.
     */
    private void setBluetoothChannelModeValue(String value) {
        RouteState.RoutePolicy mode = BluetoothChannelModePrefs.parseChannelMode(value);
        BluetoothChannelModePrefs.saveChannelMode(getContext(), mode);
        AudioRouteController.instance().setChannelMode(mode);
    }

    /**
     * Posted to the UI thread. With no activity attached, nothing is changed.
     */
    private void setVolumeControlStream(int stream) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> activity.setVolumeControlStream(stream));
    }

    /**
     * SCO is started and stopped by hand only below API 31. Newer releases route Bluetooth through
     * setCommunicationDevice.
     */
    private void stopBluetoothSco() {
        if (audioManager == null || Build.VERSION.SDK_INT >= 31) return;
        try { audioManager.stopBluetoothSco(); } catch (Exception e) { Log.w(TAG, "Failed to stop Bluetooth SCO", e); }
    }

    /**
     * The default timeout action force-releases the native radio.
     */
    static void whenCurrentRouteReady(Runnable action) {
        whenCurrentRouteReady(action, () -> NativeRadioController.forceRelease("audio-route-timeout"));
    }

    @PluginMethod
    public void getState(PluginCall call) { call.resolve(buildState()); }

    /**
     * Bumping the SCO generation and removing both handlers' callbacks makes every pending restore
     * and timer inert. Unregistering is done per API level, matching load. resetState then
     * publishes an inactive room with SYSTEM preference.
     */
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        scoVolumeRestoreGeneration++;
        scoVolumeHandler.removeCallbacksAndMessages(null);
        routeHandler.removeCallbacksAndMessages(null);
        if (audioManager != null) audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        if (audioManager != null && Build.VERSION.SDK_INT >= 31) {
            audioManager.removeOnCommunicationDeviceChangedListener(communicationDeviceListener);
        }
        if (scoReceiverRegistered) {
            getContext().unregisterReceiver(scoStateReceiver);
            scoReceiverRegistered = false;
        }
        resetState();
        if (activePlugin.get() == this) activePlugin = new WeakReference<>(null);
    }

    /**
     * Registers this instance first, so static entry points reach it even during the initial
     * publish. The channel mode is loaded before that publish so the first decision uses it. API
     * 31+ listens for communication-device changes. Older releases use the SCO broadcast,
     * registered as not exported on API 33+.
     */
    @Override
    public void load() {
        super.load();
        activePlugin = new WeakReference<>(this);
        Context context = getContext();
        NativeCuePlayer.init(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioRouteController.instance().setChannelMode(BluetoothChannelModePrefs.loadChannelMode(context));
        if (audioManager != null) audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        if (audioManager != null && Build.VERSION.SDK_INT >= 31) {
            audioManager.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), communicationDeviceListener);
        } else if (audioManager != null) {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(scoStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else context.registerReceiver(scoStateReceiver, filter);
            scoReceiverRegistered = true;
        }
        publishAudioRoutingState();
        AudioRouteController.instance().scheduleNotify();
    }

    /**
     * Plays a cue and reports whether it was accepted. A ptt-press cue that is accepted resolves
     * only when its completion callback fires. Any other cue, or a rejected press, resolves at
     * once with the player's reason. The AtomicBoolean ensures the call is resolved only once,
     * whichever path gets there first. Defaults are sound join, volume 0.35, source phone and
     * operation 0.
     */
    @PluginMethod
    public void playCue(PluginCall call) {
        String sound = call.getString("sound", "join");
        String assetPath = call.getString("assetPath");
        boolean deferredPlaybackCompletion = "ptt-press".equals(sound);
        AtomicBoolean completed = new AtomicBoolean(false);
        Runnable onCompletion = deferredPlaybackCompletion ? () -> {
            if (!completed.compareAndSet(false, true)) return;
            JSObject result = new JSObject();
            result.put("played", true);
            result.put("reason", "completed");
            call.resolve(result);
        } : null;
        NativeCuePlayer.CueResult cueResult;
        // Both PTT cues use the given asset when assetPath is present, and the built-in PTT cue
        // otherwise. All other sounds go to playNativeCue.
        if ("ptt-press".equals(sound) || "ptt-release".equals(sound)) {
            cueResult = assetPath != null
                ? NativeCuePlayer.playSoundAsset(
                    assetPath,
                    call.getDouble("volume", 0.35),
                    sound,
                    call.getString("commandId"),
                    call.getString("channelId"),
                    call.getLong("operationId", 0L),
                    call.getString("source", "phone"),
                    onCompletion
                )
                : NativeCuePlayer.pttCueWithCallback(
                    "ptt-press".equals(sound),
                    call.getString("commandId"),
                    call.getString("channelId"),
                    call.getLong("operationId", 0L),
                    call.getString("source", "phone"),
                    onCompletion
                );
        } else {
            cueResult = NativeCuePlayer.playNativeCue(sound);
        }
        JSObject result = new JSObject();
        result.put("played", cueResult.accepted);
        result.put("reason", cueResult.reason);
        // An accepted press leaves resolution to its completion callback.
        if (deferredPlaybackCompletion && cueResult.accepted) return;
        // Skips resolving if the completion callback already ran during the play call.
        if (completed.compareAndSet(false, true)) call.resolve(result);
    }

    /**
     * Bumps the session generation. While a peer is active, only the cues are stopped and the
     * generation is recorded. The state reset happens later through
     * applyDeferredResetAfterRuntimeStopped, provided no reset or syncState has bumped the
     * generation since then.
     */
    @PluginMethod
    public void reset(PluginCall call) {
        audioSessionGeneration++;
        if (NativeRtcEngine.isPeerActive()) {
            deferredResetGeneration = audioSessionGeneration;
            NativeCuePlayer.stopAll();
            call.resolve();
            return;
        }
        resetState();
        NativeCuePlayer.stopAll();
        call.resolve();
    }

    @PluginMethod
    public void setBluetoothChannelMode(PluginCall call) {
        setBluetoothChannelModeValue(call.getString("mode"));
        call.resolve(buildState());
    }

    @PluginMethod
    public void setPreferredOutput(PluginCall call) {
        preferredOutput = RouteState.AudioDevice.fromLabel(call.getString("output"));
        publishAudioRoutingState();
        call.resolve(buildState());
    }

    /**
     * Takes the room state from channelActive, then roomActive, and defaults to false. The
     * preference and channel mode change only when their keys are present. The generation bump
     * makes any pending deferred reset lapse.
     */
    @PluginMethod
    public void syncState(PluginCall call) {
        audioSessionGeneration++;
        roomActive = call.getBoolean("channelActive", call.getBoolean("roomActive", false));
        if (call.getData().has("preferredOutput")) {
            preferredOutput = RouteState.AudioDevice.fromLabel(call.getString("preferredOutput"));
        }
        if (call.getData().has("bluetoothChannelMode")) {
            setBluetoothChannelModeValue(call.getString("bluetoothChannelMode"));
        }
        publishAudioRoutingState();
        call.resolve(buildState());
    }

    /**
     * Runs the action on routeHandler as soon as the current decision is ready. Otherwise it
     * queues the action for flushRouteWaiters. The 7-second timeout fires onTimeout only if the
     * action is still queued, so an action that has already run never times out. With no loaded
     * instance, NativeChannelRuntimeService handles the wait.
     */
    static void whenCurrentRouteReady(Runnable action, Runnable onTimeout) {
        AudioSessionManagerPlugin plugin = activePlugin.get();
        if (plugin == null) {
            NativeChannelRuntimeService.runWhenRouteReady(action, onTimeout);
            return;
        }
        plugin.routeHandler.post(() -> {
            if (plugin.routeReady(AudioRouteController.instance().getCurrentDecision())) {
                action.run();
                return;
            }
            plugin.waitingForRoute.add(action);
            plugin.routeHandler.postDelayed(() -> {
                if (!plugin.waitingForRoute.remove(action)) return;
                Log.w(TAG, "PTT route did not become ready");
                onTimeout.run();
            }, 7_000L);
        });
    }
}
