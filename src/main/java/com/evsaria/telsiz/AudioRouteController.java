/*
 * Keeps one mutable set of routing inputs, recomputes a route decision whenever a setter changes
 * them, and hands changed decisions to a listener through a scheduler. Setters go through
 * updateSettings under the object's lock, and an unchanged decision produces no notification. A
 * pendingNotify flag collapses bursts of changes into one scheduled callback, which reads the
 * latest decision. The shared instance posts callbacks to the main looper and applies a decision
 * across the route services only while it is still the current one.
 */
package com.evsaria.telsiz;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;
import java.util.function.Consumer;

final class AudioRouteController {

    /**
     * Receives a Runnable to run later; the shared instance posts it to the main thread.
     */
    private final Consumer notifier;

    private final Consumer listener;

    private final RouteState.RouteInput settings = new RouteState.RouteInput();

    /**
     * Volatile so getCurrentDecision can read it without the lock that guards settings and
     * pendingNotify.
     */
    private volatile RouteState.RouteDecision currentDecision;

    private boolean pendingNotify;

    AudioRouteController(Consumer schedule, Consumer listener, boolean speakerphoneDefault) {
        this.notifier = schedule;
        this.listener = listener;
        settings.speakerphoneDefault = speakerphoneDefault;
        currentDecision = RouteState.computeRouteDecision(settings);
    }

    private static void applyDecision(RouteState.RouteDecision decision) {
        applyDecisionIfCurrent(decision);
    }

    /**
     * Decisions are compared by reference, so one replaced before this callback ran is dropped.
     * When the session plugin does not apply the routing, the native engine applies it and pending
     * channel actions are flushed.
     */
    private static void applyDecisionIfCurrent(RouteState.RouteDecision decision) {
        if (decision != AudioRouteController.instance().getCurrentDecision()) return;
        RadioMediaBrowserService.updateRoute(decision);
        NativeRtcEngine.onRouteStopped(decision);
        if (!AudioSessionManagerPlugin.applyRoutingDecisionIfRunning(decision)) {
            NativeRtcEngine.applyAudioRouting(decision);
            NativeChannelRuntimeService.flushPendingActions();
        }
        // The decision may have been superseded while routing was applied.
        if (decision != AudioRouteController.instance().getCurrentDecision()) return;
        if (AudioSessionManagerPlugin.isDecisionRouteReady(decision)) {
            NativeRtcEngine.dispatchRouteChange(decision);
        }
        NativeCuePlayer.startPendingPlayers();
        RadioMediaBrowserService.onRouteChanged(decision);
    }

    static AudioRouteController instance() {
        return InstanceHolder.instance;
    }

    private void notifyListener() {
        RouteState.RouteDecision decision;
        // pendingNotify is cleared before the decision is read, so an update arriving while the
        // listener runs schedules a fresh notification. The listener itself is called outside the
        // lock.
        synchronized (this) {
            pendingNotify = false;
            decision = currentDecision;
        }
        listener.accept(decision);
    }

    RouteState.RouteDecision getCurrentDecision() {
        return currentDecision;
    }

    synchronized boolean isBalancedChannelActive() {
        return settings.strategy == RouteState.RoutePolicy.BALANCED
                && settings.bluetoothMediaOutput
                && !settings.wiredPresent && !settings.preferBluetooth
                && (settings.preferredDevice == RouteState.AudioDevice.SYSTEM
                        || settings.preferredDevice == RouteState.AudioDevice.BLUETOOTH)
                && (settings.callActive || settings.voiceActive);
    }

    synchronized void scheduleNotify() {
        if (pendingNotify) return;
        pendingNotify = true;
        notifier.accept((Runnable) this::notifyListener);
    }

    /**
     * The consumer changes settings in place under the lock. If the new decision equals the
     * current one, for example because a field was set to the value it already had, nothing is
     * scheduled.
     */
    synchronized void updateSettings(Consumer<RouteState.RouteInput> consumer) {
        consumer.accept(this.settings);
        RouteState.RouteDecision decision = RouteState.computeRouteDecision(settings);
        if (decision.equals(currentDecision)) return;
        currentDecision = decision;
        scheduleNotify();
    }

    void setChannelMode(RouteState.RoutePolicy policy) {
        updateSettings(settings -> {
            settings.strategy = policy;
        });
    }

    /**
     * mediaRequested and tonePlaying can be true only while active is true. For example,
     * active=false clears both, whatever bluetooth and wired are.
     */
    void setRoutingFlags(boolean active, boolean bluetooth, boolean wired) {
        updateSettings(settings -> {
            settings.voiceActive = active;
            settings.mediaRequested = active && bluetooth;
            settings.tonePlaying = active && wired;
        });
    }

    void updateRoutingPreferences(boolean callActive, RouteState.AudioDevice preferred,
                    RouteState.AudioDevice fallback, EnumSet availableDevices,
                    boolean bluetoothMediaOutput, boolean preferBluetooth) {
            updateSettings(settings -> {
                settings.callActive = callActive;
                settings.preferredDevice = preferred;
                settings.fallbackDevice = fallback;
                // Copied so later changes to the caller's set do not alter the stored inputs.
                settings.availableDevices = EnumSet.copyOf(availableDevices);
                settings.bluetoothMediaOutput = bluetoothMediaOutput;
                settings.preferBluetooth = preferBluetooth;
            });
        }

    void setOutputEnabled(boolean output) {
        updateSettings(settings -> {
            settings.ringing = output;
        });
    }

    /**
     * Writes pttHeld, the same field setRouteFlags sets, so whichever call runs last wins.
     */
    void setSpeakerEnabled(boolean speaker) {
        updateSettings(settings -> {
            settings.pttHeld = speaker;
        });
    }

    void setRouteFlags(boolean wired, boolean bluetooth, boolean scoRequested, boolean held) {
        updateSettings(settings -> {
            settings.wiredPresent = wired;
            settings.scoAvailable = bluetooth;
            settings.scoRequested = scoRequested;
            settings.pttHeld = held;
        });
    }

    /**
     * Holder class: the instance and its main-thread Handler are created only when instance() is
     * first called.
     */
    private static abstract class InstanceHolder {

        static final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * speakerphoneDefault is true only when Build.DEVICE equals a fixed name, ignoring case.
         */
        static final AudioRouteController instance = new AudioRouteController(
                (Consumer<Runnable>) runnable -> mainHandler.post(runnable),
                (Consumer<RouteState.RouteDecision>) decision -> AudioRouteController.applyDecision(decision),
                "m3_h".equalsIgnoreCase(Build.DEVICE));
    }
}
