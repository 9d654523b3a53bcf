/*
 * Changes where the WebRTC audio device module plays sound by reaching into its playback output
 * object. One helper swaps the playback audio attributes, and the other points the underlying
 * AudioTrack at a chosen output device. Both log failures and return quietly, or report false, so
 * callers keep the current route.
 */
package com.evsaria.telsiz;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;

import org.webrtc.PeerConnection;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * WebRTC oynatma çıkışını yansıma ile ayarlayan yardımcılar.
 */
abstract class WebRtcAudioRouter {
    private static final String TAG = "RadioRtcRoute";

    static boolean setPlaybackAttributes(
        PeerConnection connection,
        JavaAudioDeviceModule audioDeviceModule,
        AudioAttributes attributes
    ) {
        try {
            // getField finds only public fields, so audioOutput and audioAttributes must be public
            // on their classes, and anything else ends in the catch and returns false.
            Field output = JavaAudioDeviceModule.class.getField("audioOutput");
            Object playback = output.get(audioDeviceModule);
            Field audioAttributes = output.getType().getField("audioAttributes");
            audioAttributes.setAccessible(true);
            // Öznitelikler oynatma durdurulmuşken yazılır, ardından oynatma yeniden açılır.
            connection.setAudioPlayout(false);
            try {
                audioAttributes.set(playback, attributes);
            } finally {
                connection.setAudioPlayout(true);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.e(TAG, "Failed to update WebRTC playback route", error);
            return false;
        }
    }

    static void routeOutputDevice(
        JavaAudioDeviceModule audioDeviceModule,
        RouteState.RouteDecision decision,
        AudioManager audioManager
    ) {
        if (audioManager == null) return;
        final int sdkInt = Build.VERSION.SDK_INT;
        try {
            final Field outputField = JavaAudioDeviceModule.class.getField("audioOutput");
            final Object output = outputField.get(audioDeviceModule);
            // audioTrack is looked up as a declared field, so it may be non-public but must be
            // declared on the output's type itself.
            final Field trackField = outputField.getType().getDeclaredField("audioTrack");
            trackField.setAccessible(true);
            AudioTrack track = (AudioTrack) trackField.get(output);
            if (track == null) return;

            final AudioDeviceInfo target;
            // On API 31 and later, communication mode follows the AudioManager's current
            // communication device, whatever device was requested.
            if (decision.getMode() == RouteState.AudioMode.COMMUNICATION && sdkInt >= Build.VERSION_CODES.S) {
                target = audioManager.getCommunicationDevice();
            } else if (decision.getDevice() == RouteState.AudioDevice.BLUETOOTH) {
                // Media mode looks for an A2DP output and other modes look for SCO. The first
                // preferred match stops the scan, and on API 31 and later the last BLE headset
                // listed serves only as a fallback.
                final int preferredType = decision.getMode() == RouteState.AudioMode.MEDIA
                    ? AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    : AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                AudioDeviceInfo preferred = null;
                AudioDeviceInfo fallback = null;
                for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    if (
                        device.getType() == preferredType
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
                    ) {
                        if (device.getType() == preferredType) {
                            preferred = device;
                            break;
                        }
                        fallback = device;
                    }
                }
                target = preferred != null ? preferred : fallback;
            } else {
                target = null;
            }
            // With no matching device, or no communication device, the track keeps its current
            // routing.
            if (target == null) return;

            final boolean accepted = track.setPreferredDevice(target);
            AudioDeviceInfo routed = track.getRoutedDevice();
            Log.i(TAG, "WebRTC output requestedType=" + target.getType()
                + " accepted=" + accepted
                + " routedType=" + (routed == null ? -1 : routed.getType()));
        } catch (ReflectiveOperationException | RuntimeException error) {
            Log.w(TAG, "Could not inspect WebRTC playback device", error);
        }
    }
}
