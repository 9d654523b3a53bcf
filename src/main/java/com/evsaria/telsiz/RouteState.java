/*
 * Turns a snapshot of audio and call flags in a RouteInput into an immutable RouteDecision.
 * computeRouteDecision first derives helper flags: the wired and SCO conflict, Bluetooth
 * eligibility and the VoIP route. It then picks the audio mode, then the device for that mode, and
 * last the legacy stream type, usage and focus gain. The static helpers are plain functions with
 * no shared state. RouteDecision compares by value over all eight fields and builds
 * AudioAttributes from its stored values.
 */
package com.evsaria.telsiz;

import android.media.AudioAttributes;

import java.util.EnumSet;
import java.util.Objects;

abstract class RouteState {
    // Eski akış türü: 3 müzik, 6 Bluetooth SCO, 0 sesli arama.
    static int computeLegacyStreamType(boolean mediaSessionActive, boolean callSessionActive) {
        // Media takes precedence when both sessions are active, so (true, true) gives 3.
        if (mediaSessionActive) {
            return 3;
        }
        if (callSessionActive) {
            return 6;
        }
        return 0;
    }

    /**
     * Picks between two AudioAttributes usage constants from the single mediaRoute flag.
     */
    static int computeUsage(boolean mediaRoute) {
        return mediaRoute
            ? AudioAttributes.USAGE_MEDIA
            : AudioAttributes.USAGE_VOICE_COMMUNICATION;
    }

    /**
     * Order of choice: Bluetooth when preferBluetooth is set and Bluetooth is present; the
     * preferred device if it is not SYSTEM and is present; any Bluetooth; wired; the fallback if
     * it is not EARPIECE and is present; otherwise speaker. Example: preferred EARPIECE with
     * earpiece and wired present gives earpiece, because step two comes before wired. With the
     * RouteInput defaults the result is speaker.
     */
    private static AudioDevice pickCommunicationDevice(RouteInput input) {
        if (RouteState.isPreferredBluetooth(input.preferBluetooth,
            input.availableDevices.contains(AudioDevice.BLUETOOTH))) {
            return AudioDevice.BLUETOOTH;
        }
        if (input.preferredDevice != AudioDevice.SYSTEM && input.availableDevices.contains(input.preferredDevice)) {
            return input.preferredDevice;
        }
        if (input.availableDevices.contains(AudioDevice.BLUETOOTH)) {
            return AudioDevice.BLUETOOTH;
        }
        if (input.availableDevices.contains(AudioDevice.WIRED)) {
            return AudioDevice.WIRED;
        }
        if (input.fallbackDevice != AudioDevice.EARPIECE && input.availableDevices.contains(input.fallbackDevice)) {
            return input.fallbackDevice;
        }
        return AudioDevice.SPEAKER;
    }

    static RouteDecision computeRouteDecision(RouteInput input) {
        // voiceActive counts as an active call in every later step, including the mode choice.
        final boolean callActive = input.callActive || input.voiceActive;
        // Only the wired and SCO conflict test uses this; media or PTT clears the conflict.
        final boolean transmitSignalMode = input.mediaRequested || input.pttHeld;
        final boolean wiredBtScoConflict = RouteState.isBluetoothOnlyRoute(
            input.wiredPresent,
            input.scoAvailable,
            input.scoRequested,
            transmitSignalMode
        );
        // Eligible only during a call with no wired device, Bluetooth media output, a preferred
        // device of SYSTEM or BLUETOOTH, and no media, ringing or PTT. preferBluetooth must also
        // be off, so turning it on rules this path out.
        final boolean btAudioEligible = RouteState.shouldUseSco(
            callActive,
            input.wiredPresent,
            input.bluetoothMediaOutput,
            input.preferredDevice == AudioDevice.SYSTEM || input.preferredDevice == AudioDevice.BLUETOOTH,
            input.mediaRequested || input.ringing || input.pttHeld,
            input.preferBluetooth
        );
        // Under STABLE, which is the RouteInput default, any available Bluetooth device turns
        // bluetoothAudioActive off. BALANCED leaves the choice to btAudioEligible.
        final boolean secondaryRadioRoute = input.strategy == RoutePolicy.STABLE
            && input.availableDevices.contains(AudioDevice.BLUETOOTH);
        final boolean bluetoothAudioActive = !secondaryRadioRoute && btAudioEligible;
        // Any one of these forces MEDIA mode through mediaRoute: the conflict, a call with wired
        // present, or active Bluetooth audio.
        final boolean usingVoipRoute = wiredBtScoConflict
            || ((callActive || input.voiceActive) && input.wiredPresent)
            || bluetoothAudioActive;
        // speakerphoneDefault during a call forces MEDIA mode as well.
        final boolean singleUserMediaRoute = callActive && input.speakerphoneDefault;
        final boolean mediaRoute = usingVoipRoute || singleUserMediaRoute;

        // The nesting means COMMUNICATION mode is reached only when callActive is true and
        // mediaRoute is false. Only in that mode does pickCommunicationDevice run.
        final AudioMode mode = mediaRoute
            ? AudioMode.MEDIA
            : callActive
                ? AudioMode.COMMUNICATION
                : AudioMode.IDLE;
        // In MEDIA mode the device is BLUETOOTH only when Bluetooth audio is active, and SYSTEM
        // otherwise; IDLE mode always uses SYSTEM.
        final AudioDevice device = mode == AudioMode.COMMUNICATION
            ? RouteState.pickCommunicationDevice(input)
            : mode == AudioMode.MEDIA
                ? (bluetoothAudioActive ? AudioDevice.BLUETOOTH : AudioDevice.SYSTEM)
                : AudioDevice.SYSTEM;
        // MEDIA mode gives 3. A 6 needs preferBluetooth together with a Bluetooth pick, which only
        // COMMUNICATION mode can make. Every other case gives 0.
        int legacyStreamType = RouteState.computeLegacyStreamType(
            mediaRoute,
            input.preferBluetooth && device == AudioDevice.BLUETOOTH
        );
        // The result is USAGE_MEDIA in MEDIA mode and USAGE_VOICE_COMMUNICATION in both IDLE and
        // COMMUNICATION.
        int usage = RouteState.computeUsage(
            mediaRoute
        );
        // Arguments by position: voiceActive, usingVoipRoute, media or tone, conflict. A conflict
        // implies usingVoipRoute and rules out mediaRequested. So during a conflict the gain is 3
        // only when voice and a tone are both active, and 0 otherwise, which makes delayed true.
        int focusGain = RouteState.computeFocusGain(
            input.voiceActive,
            usingVoipRoute,
            input.mediaRequested || input.tonePlaying,
            wiredBtScoConflict
        );
        // A route is marked delayed only for the wired plus SCO conflict when no focus gain was
        // granted.
        final boolean delayed = wiredBtScoConflict && focusGain == 0;
        return new RouteDecision(
            mode,
            device,
            bluetoothAudioActive,
            usage,
            legacyStreamType,
            focusGain,
            delayed,
            callActive
        );
    }

    /**
     * Returns 0 unless the first argument is true. Then a conflict without the third argument
     * gives 0. Otherwise a false second argument gives 1, and a true second argument gives 3 with
     * the third set and 0 without it. Example: (true, false, false, false) gives 1, (true, true,
     * true, true) gives 3, and (true, true, false, false) gives 0.
     */
    static int computeFocusGain(boolean transmitSignalMode, boolean communicationMode, boolean transmitSignalOrMediaRequested, boolean wiredBtScoConflict) {
        if (transmitSignalMode && (!wiredBtScoConflict || transmitSignalOrMediaRequested)) {
            if (!communicationMode) {
                return 1;
            }
            if (transmitSignalOrMediaRequested) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * True only with wired present, SCO available and requested, and no transmit signal;
     * computeRouteDecision treats this as the wired and SCO conflict.
     */
    static boolean isBluetoothOnlyRoute(boolean wiredPresent, boolean scoAvailable, boolean scoRequested, boolean transmitSignalMode) {
        return wiredPresent
            && scoAvailable
            && scoRequested
            && !transmitSignalMode;
    }

    static boolean isPreferredBluetooth(boolean preferBluetooth, boolean bluetoothAvailable) {
        return preferBluetooth && bluetoothAvailable;
    }

    /**
     * All six conditions must hold, so a true fifth or sixth argument always blocks it.
     */
    static boolean shouldUseSco(boolean callActive, boolean wiredPresent, boolean bluetoothMediaOutput, boolean systemOrBluetoothPreferred, boolean transmitSignalOrMediaOrTonePlaying, boolean preferredBluetooth) {
        return callActive
            && !wiredPresent
            && bluetoothMediaOutput
            && systemOrBluetoothPreferred
            && !transmitSignalOrMediaOrTonePlaying
            && !preferredBluetooth;
    }

    enum AudioMode {
        IDLE,
        MEDIA,
        COMMUNICATION,
    }

    enum AudioDevice {
        SYSTEM("system"),
        SPEAKER("speaker"),
        EARPIECE("earpiece"),
        BLUETOOTH("bluetooth"),
        WIRED("wired");

        private final String label;

        AudioDevice(String label) {
            this.label = label;
        }

        /**
         * An unknown label, including null, falls back to SYSTEM, because equals returns false for
         * it.
         */
        static AudioDevice fromLabel(String label) {
            for (AudioDevice current : AudioDevice.values()) {
                if (current.label.equals(label)) {
                    return current;
                }
            }
            return SYSTEM;
        }

        String getLabel() {
            return label;
        }
    }

    enum RoutePolicy {
        BALANCED,
        STABLE,
    }

    /**
     * Mutable inputs read once by computeRouteDecision. Unset fields default to false, STABLE,
     * SYSTEM and a speaker-only device set, and each instance gets its own set.
     */
    static final class RouteInput {
        boolean callActive;
        boolean voiceActive;
        boolean mediaRequested;
        boolean bluetoothMediaOutput;
        boolean scoRequested;
        boolean pttHeld;
        boolean preferBluetooth;
        boolean wiredPresent;
        boolean scoAvailable;
        boolean ringing;
        boolean speakerphoneDefault;
        boolean tonePlaying;
        RoutePolicy strategy = RoutePolicy.STABLE;
        AudioDevice preferredDevice = AudioDevice.SYSTEM;
        AudioDevice fallbackDevice = AudioDevice.SYSTEM;
        EnumSet<AudioDevice> availableDevices = EnumSet.of(AudioDevice.SPEAKER);
    }

    /**
     * computeRouteDecision passes the call-active flag as communication. So it is true in MEDIA
     * mode during a call as well as in COMMUNICATION mode, and is not the same as mode ==
     * COMMUNICATION.
     */
    static final class RouteDecision {
        private final AudioMode mode;
        private final AudioDevice device;
        private final boolean bluetoothSco;
        private final int usage;
        private final int legacyStreamType;
        private final int focusGain;
        private final boolean delayed;
        private final boolean communication;

        RouteDecision(AudioMode mode, AudioDevice device, boolean bluetoothSco, int usage, int legacyStreamType, int focusGain, boolean delayed, boolean communication) {
            this.mode = mode;
            this.device = device;
            this.bluetoothSco = bluetoothSco;
            this.usage = usage;
            this.legacyStreamType = legacyStreamType;
            this.focusGain = focusGain;
            this.delayed = delayed;
            this.communication = communication;
        }

        /**
         * Compares all eight fields; null or any other type gives false. hashCode mixes the same
         * eight fields, so equal decisions hash alike.
         */
        private boolean isSameRoute(Object other) {
            if (other instanceof RouteDecision) {
                RouteDecision route = (RouteDecision) other;
                if (this.bluetoothSco == route.bluetoothSco && this.delayed == route.delayed
                    && this.communication == route.communication && this.usage == route.usage
                    && this.legacyStreamType == route.legacyStreamType && this.focusGain == route.focusGain
                    && Objects.equals(this.mode, route.mode) && Objects.equals(this.device, route.device)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The order must line up with the labels a to h that toString passes to TextFormatter.
         */
        private Object[] toValues() {
            return new Object[]{this.mode, this.device, this.bluetoothSco, this.usage, this.legacyStreamType, this.focusGain, this.delayed, this.communication};
        }

        public boolean isCommunication() {
            return this.communication;
        }

        public int getFocusGain() {
            return this.focusGain;
        }

        public boolean isBluetoothSco() {
            return this.bluetoothSco;
        }

        /**
         * Integer.MIN_VALUE signals that no legacy stream applies. That happens when the route is
         * not a communication route or when phoneCallActive is set.
         */
        int legacyStreamFor(boolean phoneCallActive) {
            return this.communication && !phoneCallActive ? this.legacyStreamType : Integer.MIN_VALUE;
        }

        public AudioMode getMode() {
            return this.mode;
        }

        public AudioDevice getDevice() {
            return this.device;
        }

        /**
         * Content type is always speech, and legacyStreamType is used as stored, without the
         * filtering that legacyStreamFor applies.
         */
        AudioAttributes buildAudioAttributes() {
            return new AudioAttributes.Builder()
                .setLegacyStreamType(this.legacyStreamType)
                .setUsage(this.usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        }

        public int getLegacyStreamType() {
            return this.legacyStreamType;
        }

        public int getUsage() {
            return this.usage;
        }

        public boolean isDelayed() {
            return this.delayed;
        }

        @Override
        public final boolean equals(Object other) {
            return this.isSameRoute(other);
        }

        @Override
        public final int hashCode() {
            return HashUtils.hash(this.bluetoothSco, this.delayed, this.communication, this.usage, this.legacyStreamType, this.focusGain, this.mode, this.device);
        }

        @Override
        public final String toString() {
            return TextFormatter.format(this.toValues(), RouteDecision.class, "a;b;c;d;e;f;g;h");
        }
    }
}
