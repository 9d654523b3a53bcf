package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioAttributes;

import com.evsaria.telsiz.RouteState.AudioDevice;
import com.evsaria.telsiz.RouteState.AudioMode;
import com.evsaria.telsiz.RouteState.RouteDecision;
import com.evsaria.telsiz.RouteState.RouteInput;

import java.util.EnumSet;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules under the audio jobs: route decisions, cue paths and duplicates, the PTT suppression window. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioRulesTest {
    private static RouteDecision decide(Consumer<RouteInput> change) {
        RouteInput input = new RouteInput();
        // The base input lists the earpiece as well, so the fallback tests can show it being
        // skipped.
        input.availableDevices = EnumSet.of(AudioDevice.SPEAKER, AudioDevice.EARPIECE);
        change.accept(input);
        return RouteState.computeRouteDecision(input);
    }

    private static String route(RouteDecision decision) {
        return decision.getMode() + "/" + decision.getDevice() + "/" + decision.isBluetoothSco();
    }

    @Test
    public void routeDecisionBranches() {
        assertEquals("IDLE/SYSTEM/false", route(decide(input -> { })));
        // A call (or voice alone) gives communication mode on the picked device, voice usage and the voice stream.
        RouteDecision call = decide(input -> input.voiceActive = true);
        assertEquals("COMMUNICATION/SPEAKER/false", route(call));
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, call.getUsage());
        // A voice call that is neither media nor preferred Bluetooth gets legacy stream 0.
        assertEquals(0, call.legacyStreamFor(false));
        assertEquals(Integer.MIN_VALUE, call.legacyStreamFor(true));
        // An idle decision is not a communication route, so there is no legacy stream.
        assertEquals(Integer.MIN_VALUE, decide(input -> { }).legacyStreamFor(false));
        // Device order: preferred Bluetooth, an available preferred device, any Bluetooth, wired, fallback, speaker.
        Consumer<RouteInput> all = input -> {
            input.callActive = true;
            input.availableDevices.addAll(EnumSet.of(AudioDevice.BLUETOOTH, AudioDevice.WIRED));
        };
        // A Bluetooth preference outranks the explicit WIRED choice.
        assertEquals(AudioDevice.BLUETOOTH, decide(all.andThen(input -> {
            input.preferBluetooth = true;
            input.preferredDevice = AudioDevice.WIRED;
        })).getDevice());
        // An available explicit choice beats any Bluetooth.
        assertEquals(AudioDevice.EARPIECE, decide(all.andThen(input -> input.preferredDevice = AudioDevice.EARPIECE)).getDevice());
        assertEquals(AudioDevice.BLUETOOTH, decide(all).getDevice());
        assertEquals(AudioDevice.WIRED, decide(all.andThen(input -> input.availableDevices.remove(AudioDevice.BLUETOOTH)))
                .getDevice());
        // The EARPIECE fallback is skipped even though the earpiece is available.
        assertEquals(AudioDevice.SPEAKER, decide(input -> {
            input.callActive = true;
            input.fallbackDevice = AudioDevice.EARPIECE;
        }).getDevice());
        // A wired device during a call, or the m3_h speakerphone default, gives media mode on the system device.
        assertEquals("MEDIA/SYSTEM/false", route(decide(input -> input.callActive = input.wiredPresent = true)));
        assertEquals("MEDIA/SYSTEM/false", route(decide(input -> input.callActive = input.speakerphoneDefault = true)));
        // Bluetooth with a media output: balanced carries the call as Bluetooth media, stable keeps communication mode.
        Consumer<RouteInput> headset = input -> {
            input.callActive = input.bluetoothMediaOutput = true;
            input.availableDevices.add(AudioDevice.BLUETOOTH);
        };
        RouteDecision balanced = decide(headset.andThen(input -> input.strategy = RouteState.RoutePolicy.BALANCED));
        // Under BALANCED the listed Bluetooth device no longer blocks SCO, so the call becomes a
        // Bluetooth media route.
        assertEquals("MEDIA/BLUETOOTH/true", route(balanced));
        assertEquals(AudioAttributes.USAGE_MEDIA, balanced.getUsage());
        // A media route gives legacy stream 3.
        assertEquals(3, balanced.legacyStreamFor(false));
        assertEquals("COMMUNICATION/BLUETOOTH/false", route(decide(headset)));
        // Ringing blocks SCO, so even BALANCED falls back to communication mode.
        assertEquals("COMMUNICATION/BLUETOOTH/false", route(decide(headset.andThen(input -> {
            input.strategy = RouteState.RoutePolicy.BALANCED;
            input.ringing = true;
        }))));
        // Wired plus requested SCO is a delayed media route, unless PTT or media signal mode is on.
        Consumer<RouteInput> conflict = input -> input.wiredPresent = input.scoAvailable = input.scoRequested = true;
        RouteDecision delayed = decide(conflict);
        // There is no call, so focus gain is 0 and the conflict route is marked delayed.
        assertTrue(delayed.isDelayed() && delayed.getMode() == AudioMode.MEDIA);
        // PTT cancels the conflict, and without a call nothing is routed.
        assertEquals("IDLE/SYSTEM/false", route(decide(conflict.andThen(input -> input.pttHeld = true))));
        assertFalse(decide(conflict.andThen(input -> input.voiceActive = input.mediaRequested = true)).isDelayed());
        assertEquals(1, RouteState.computeFocusGain(true, false, false, false));
        assertEquals(3, RouteState.computeFocusGain(true, true, true, true));
        assertEquals(0, RouteState.computeFocusGain(true, true, false, false));
        // A conflict without the request flag gives no focus gain.
        assertEquals(0, RouteState.computeFocusGain(true, false, false, true));
        assertEquals(0, RouteState.computeFocusGain(false, false, true, false));
    }

    private static String play(String path, String commandId, String operationId, long sequence) {
        return NativeCuePlayer.playSoundAsset(path, 0.5, "ptt-release", commandId, operationId, sequence, "phone", null)
                .reason;
    }

    @Test
    public void cueAssetPathsAndDuplicateCommands() throws Exception {
        HostEvents.setUpDevice(RuntimeEnvironment.getApplication());
        HostEvents.freshAudioState();
        NativeCuePlayer.init(RuntimeEnvironment.getApplication());
        for (String path : new String[] {null, "public/assets/other/join.wav", "public/assets/sounds/../sounds/join.wav",
                "public/assets/sounds\\join.wav", "sounds/join.wav"}) {
            // Rejected paths: null, outside sounds/, with "..", with a backslash, and without the
            // public/ or assets/ root.
            assertEquals(path, "invalid-asset", play(path, null, null, 0));
        }
        // Leading slashes go and assets/sounds/ lies under public/; a missing file passes the path rule only.
        assertEquals("accepted", play(" //assets/sounds/join.wav", null, null, 0));
        assertEquals("player-unavailable", play("public/assets/sounds/none.wav", null, null, 0));
        String missing = "public/assets/sounds/none.wav";
        assertEquals("player-unavailable", play(missing, "rules-1", null, 0));
        // Command ids are trimmed. A failed play still records its key, so the retry is refused.
        assertEquals("duplicate-command", play(missing, " rules-1 ", "op", 5));
        // The PTT cue callback shares the same key memory.
        assertEquals("duplicate-command", NativeCuePlayer.pttCueWithCallback(false, "rules-1", null, 0, "phone", null).reason);
        // The same command id under another cue is not a duplicate.
        assertEquals("player-unavailable", NativeCuePlayer.playSoundAsset(missing, 0.5, "ptt-press", "rules-1", null, 0,
                "phone", null).reason);
        // Without a command id the sequence and operation id are the key; neither means no duplicate check.
        assertEquals("player-unavailable", play(missing, " ", null, 0));
        assertEquals("player-unavailable", play(missing, " ", null, 0));
        assertEquals("player-unavailable", play(missing, null, "op-a", 9));
        assertEquals("duplicate-command", play(missing, null, "op-a", 9));
        // The operation id is part of the key, so op-b with the same sequence is new.
        assertEquals("player-unavailable", play(missing, null, "op-b", 9));
        // Only the last 128 keys are remembered.
        for (int i = 0; i < 128; i++) {
            play(missing, "rules-fill-" + i, null, 0);
        }
        // 128 newer keys have pushed rules-1 out, while the newest is still held.
        assertEquals("player-unavailable", play(missing, "rules-1", null, 0));
        assertEquals("duplicate-command", play(missing, "rules-fill-127", null, 0));
    }

    @Test
    public void pttSuppressionWindow() {
        PttDebouncer.setSuppressFlag(3, false, false, 0L);
        PttDebouncer.setSuppressFlag(2, true, false, 10_000L);
        assertTrue(PttDebouncer.isSuppressedAt("ptt-start", false, 10_000L));
        assertTrue(PttDebouncer.isSuppressedAt("ptt-toggle", false, 13_999L));
        // The window covers 10 000 up to, but not including, 14 000, which is 4 000 ms from the
        // time the flag is set.
        assertFalse(PttDebouncer.isSuppressedAt("ptt-start", false, 14_000L));
        assertFalse(PttDebouncer.isSuppressedAt("ptt-start", false, 9_999L));
        // Only start and toggle actions are suppressed.
        assertFalse(PttDebouncer.isSuppressedAt("ptt-stop", false, 10_500L));
        // A true second argument bypasses the window.
        assertFalse(PttDebouncer.isSuppressedAt("ptt-start", true, 10_500L));
        // A second profile within the window keeps the first time; the window ends when the last flag clears.
        PttDebouncer.setSuppressFlag(1, true, false, 12_000L);
        // The window still runs from 10 000, not from the later 12 000.
        assertFalse(PttDebouncer.isSuppressedAt("ptt-start", false, 14_500L));
        PttDebouncer.setSuppressFlag(1, false, false, 12_100L);
        // Profile 2 is still set, so clearing profile 1 does not end the window.
        assertTrue(PttDebouncer.isSuppressedAt("ptt-start", false, 12_200L));
        PttDebouncer.setSuppressFlag(2, false, false, 12_300L);
        assertFalse(PttDebouncer.isSuppressedAt("ptt-start", false, 12_400L));
        // A replayed sticky connect sets the flag without a time, and a repeat of a set flag does nothing.
        PttDebouncer.setSuppressFlag(2, true, true, 20_000L);
        // The replay sets the flag without a time, so no window opens.
        assertFalse(PttDebouncer.isSuppressedAt("ptt-start", false, 20_100L));
        PttDebouncer.setSuppressFlag(2, true, false, 20_200L);
        // Setting a flag that is already set does not start a window.
        assertFalse(PttDebouncer.isSuppressedAt("ptt-start", false, 20_300L));
        PttDebouncer.setSuppressFlag(1, true, false, 20_400L);
        // A newly set profile opens a window at 20 400.
        assertTrue(PttDebouncer.isSuppressedAt("ptt-start", false, 20_500L));
    }
}
