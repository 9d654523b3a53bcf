/*
 * Tests the audio session plugin through the same web bridge the main activity uses, and checks
 * both its JSON state replies and the real effect on the platform AudioManager: mode,
 * communication device, speakerphone, SCO and stream volume. Each test resets the process-wide
 * audio state and the engine singleton, then starts a fresh activity. Audio devices are added or
 * removed on the simulated phone, and state is then read back through syncState, getState and
 * setPreferredOutput. The channel-session test runs local SIP and media-binding servers so that a
 * live engine exists while reset is requested.
 */
package com.evsaria.telsiz;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.MediaBindingServer;
import standin.SipServer;

/** AudioSessionManager as MainActivity loads it, on a phone with a built-in earpiece and speaker. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioSessionManagerPluginTest {
    /**
     * Replaced whenever the app is restarted inside a test.
     */
    private WebLayer web;
    /**
     * The AudioManager taken from the activity started in startApp.
     */
    private AudioManager audio;

    @Before
    public void start() throws Exception {
        // Audio state and the engine are process singletons: each test starts them as a new process would.
        HostEvents.freshAudioState();
        // Clearing the engine singleton keeps a previous test's engine, and its peer state, from
        // leaking into this one.
        ReflectionHelpers.setStaticField(NativeRtcEngine.class, "instance", null);
        startApp();
    }

    /**
     * Builds a new activity and bridge on the simulated device; calling it again inside a test
     * stands for starting the app again.
     */
    private void startApp() throws Exception {
        web = new WebLayer();
        HostEvents.setUpDevice(web.activity);
        audio = web.activity.getSystemService(AudioManager.class);
    }

    /**
     * Calls a plugin method and parses the last output line from its first brace as JSON; the main
     * looper is idled first so posted routing work has reached the AudioManager before the caller
     * asserts.
     */
    private JSONObject call(String method, String options) throws JSONException {
        List<String> lines = web.call("AudioSessionManager", method, options);
        ShadowLooper.idleMainLooper();
        // Only the last line is parsed, so any lines emitted before the reply are ignored.
        String last = lines.get(lines.size() - 1);
        return new JSONObject(last.substring(last.indexOf('{')));
    }

    @Test
    public void stateListsTheDeviceOutputsAndTheDecisionIsAppliedToTheAudioManager() throws Exception {
        // A fresh device lists system first, then speaker and earpiece.
        assertEquals("[\"system\",\"speaker\",\"earpiece\"]", call("getState", "{}").getJSONArray("availableOutputs").toString());
        HostEvents.addAudioDevice(web.activity, "BLUETOOTH_SCO");
        HostEvents.addAudioDevice(web.activity, "WIRED_HEADSET");
        // Bluetooth and wired were added in that order and are listed after the built-in outputs;
        // wired is chosen because it is the preferred output, even though Bluetooth is present.
        JSONObject state = call("syncState", "{\"channelActive\":true,\"roomActive\":false,\"preferredOutput\":\"wired\"}");
        assertEquals("[\"system\",\"speaker\",\"earpiece\",\"bluetooth\",\"wired\"]",
                state.getJSONArray("availableOutputs").toString());
        assertTrue(state.getBoolean("channelActive") && state.getBoolean("communicationModeActive"));
        assertEquals("wired", state.getString("currentOutput"));
        // Channel activity puts the platform into communication mode with the wired headset as the
        // communication device.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());
        // roomActive stands in for an absent channelActive; an absent preferredOutput keeps the last one.
        state = call("syncState", "{\"roomActive\":true}");
        assertTrue(state.getBoolean("channelActive"));
        // The earlier wired preference is kept.
        assertEquals("wired", state.getString("selectedOutput"));
        // An unknown label is the system choice, which takes any Bluetooth device first.
        state = call("setPreferredOutput", "{\"output\":\"tv\"}");
        // The selected output becomes system while the current output reports Bluetooth.
        assertEquals("system", state.getString("selectedOutput"));
        assertEquals("bluetooth", state.getString("currentOutput"));
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
        call("setPreferredOutput", "{\"output\":\"speaker\"}");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        // Choosing speaker both sets the built-in speaker as the communication device and turns
        // speakerphone on.
        assertTrue(audio.isSpeakerphoneOn());
        // channelActive wins over roomActive; going idle undoes the routing.
        assertFalse(call("syncState", "{\"channelActive\":false,\"roomActive\":true}").getBoolean("channelActive"));
        // After going idle the mode is normal, no communication device is set and speakerphone is
        // off.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void bestScoredDeviceIsRoutedAndARouteThatNeverConfirmsIsDroppedAfterFiveSeconds() throws Exception {
        // Four external device types, so the choice within the wired family and within the
        // Bluetooth family can be observed.
        for (String type : new String[] {"USB_HEADSET", "WIRED_HEADSET", "BLE_HEADSET", "BLUETOOTH_SCO"}) {
            HostEvents.addAudioDevice(web.activity, type);
        }
        call("syncState", "{\"channelActive\":true,\"preferredOutput\":\"wired\"}");
        // With a wired preference, the wired headset is picked over the USB headset.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.getCommunicationDevice().getType());
        call("setPreferredOutput", "{\"output\":\"bluetooth\"}");
        // With a Bluetooth preference, classic SCO is picked over the LE headset.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
        HostEvents.removeAudioDevice(web.activity, "BLUETOOTH_SCO");
        // Removing SCO falls back to the LE headset without a new call, so device changes alone
        // re-route.
        assertEquals(AudioDeviceInfo.TYPE_BLE_HEADSET, audio.getCommunicationDevice().getType());
        // Without a listed built-in speaker the platform never confirms the speaker route.
        HostEvents.removeAudioDevice(web.activity, "BUILTIN_SPEAKER");
        // The reply reports speaker at once and speakerphone is switched on, before any
        // confirmation.
        assertEquals("speaker", call("setPreferredOutput", "{\"output\":\"speaker\"}").getString("currentOutput"));
        assertTrue(audio.isSpeakerphoneOn());
        // At 4.9 s the unconfirmed speaker route still stands.
        ShadowLooper.idleMainLooper(4900, MILLISECONDS);
        assertEquals("speaker", call("getState", "{}").getString("currentOutput"));
        // 4900 + 200 = 5100 ms is past the five-second limit, so the route is dropped and the
        // system choice takes the LE headset again.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals("bluetooth", call("getState", "{}").getString("currentOutput"));
        assertEquals(AudioDeviceInfo.TYPE_BLE_HEADSET, audio.getCommunicationDevice().getType());
    }

    @Test
    public void bluetoothChannelModeIsSavedAndReadBackAtTheNextStart() throws Exception {
        // Lower-case balanced is accepted.
        assertEquals("balanced", call("setBluetoothChannelMode", "{\"mode\":\"balanced\"}").getString("bluetoothChannelMode"));
        // Upper-case BALANCED comes back as stable, so the value is matched case-sensitively and
        // anything else gives stable.
        assertEquals("stable", call("setBluetoothChannelMode", "{\"mode\":\"BALANCED\"}").getString("bluetoothChannelMode"));
        call("setBluetoothChannelMode", "{\"mode\":\"balanced\"}");
        // A new process: the route controller is stable until the plugin reads the saved mode.
        AudioRouteController.instance().setChannelMode(RouteState.RoutePolicy.STABLE);
        // Restarted without clearing the audio state, so balanced can only come from the value
        // saved by the previous start.
        startApp();
        // SCO plus A2DP models a headset that also has a media output, which is the case balanced
        // mode treats differently.
        HostEvents.addAudioDevice(web.activity, "BLUETOOTH_SCO");
        HostEvents.addAudioDevice(web.activity, "BLUETOOTH_A2DP");
        JSONObject state = call("syncState", "{\"channelActive\":true}");
        assertEquals("balanced", state.getString("bluetoothChannelMode"));
        // Balanced: a headset that also plays media carries the channel in media mode.
        assertFalse(state.getBoolean("communicationModeActive"));
        assertEquals("bluetooth", state.getString("currentOutput"));
        // The platform stays in normal mode even though the channel is active on Bluetooth.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void resetIsImmediateWithoutAChannelSessionAndWaitsForALiveOneToStop() throws Exception {
        // No channel session is running here, so the reset takes effect at once.
        call("syncState", "{\"channelActive\":true,\"preferredOutput\":\"speaker\"}");
        call("reset", "{}");
        assertEquals("system", call("getState", "{}").getString("selectedOutput"));
        // Local SIP server with one registered account, used so that connect brings up a live
        // engine.
        SipServer sip = new SipServer("telsiz.test").user("alice", "alice-secret");
        MediaBindingServer binding = new MediaBindingServer("app-token");
        // Microphone permission is granted before connecting.
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The finally block closes both servers even when an assertion fails.
        try {
            // Channel configuration pointing at the two local servers, with the same credentials
            // and token they were created with.
            String config = new JSONObject().put("mediaSessionId", "ms-1")
                    .put("channelId", "ch-1").put("channelName", "Alpha").put("sipWebSocketUrl", sip.start())
                    .put("sipUri", "sip:alice@telsiz.test").put("sipAuthorizationUser", "alice")
                    .put("sipPassword", "alice-secret").put("sipDomain", "telsiz.test")
                    .put("mediaBindingUrl", binding.start() + "/bindings").put("applicationAuthToken", "app-token")
                    .toString();
            // A deferred reset that a later syncState overtook is not applied when the session stops.
            connectChannel(config);
            // With a live session this reset is held back until the session stops.
            call("reset", "{}");
            call("syncState", "{\"channelActive\":true,\"preferredOutput\":\"speaker\"}");
            disconnectChannel();
            JSONObject state = call("getState", "{}");
            // The syncState after the held reset wins, so the channel stays active with the
            // speaker selected after disconnect.
            assertTrue(state.getBoolean("channelActive"));
            assertEquals("speaker", state.getString("selectedOutput"));

            connectChannel(config);
            call("reset", "{}");
            // While the session is live, the held reset leaves the speaker selected.
            assertEquals("speaker", call("getState", "{}").getString("selectedOutput"));
            disconnectChannel();
            state = call("getState", "{}");
            // Once the session stops, the held reset runs: the channel is inactive and the output
            // is back to system.
            assertFalse(state.getBoolean("channelActive"));
            assertEquals("system", state.getString("selectedOutput"));
        } finally {
            sip.close();
            binding.close();
        }
    }

    /**
     * Configures and connects the channel runtime, then polls in 20 ms steps for up to 3000 ms
     * until the engine reports an active peer; it continues after the wait even if no peer came
     * up.
     */
    private void connectChannel(String config) throws Exception {
        web.call("NativeChannelRuntime", "configure", config);
        web.call("NativeChannelRuntime", "connect", "{}");
        for (int waited = 0; waited < 3000 && !NativeRtcEngine.isPeerActive(); waited += 20) {
            web.idle(20);
        }
        // Marks the channel active with the speaker so that later resets have routing to undo.
        call("syncState", "{\"channelActive\":true,\"preferredOutput\":\"speaker\"}");
    }

    /** Disconnects, waits for the reply (the engine has stopped by then) and runs what the stop posted. */
    private void disconnectChannel() throws Exception {
        // The output lines are copied into a new list so lines produced while idling can be
        // appended to them.
        List<String> lines = new ArrayList<>(web.call("NativeChannelRuntime", "disconnect", "{}"));
        for (int waited = 0; waited < 3000 && !lines.toString().contains("resolve NativeChannelRuntime.disconnect");
                waited += 20) {
            lines.addAll(web.idle(20));
        }
        // Runs what the stop posted to the main looper, which is where a held reset is applied.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void beforeAndroid12AHeadsetPluggedInWhileOnBluetoothTakesTheRouteAndStopsSco() throws Exception {
        // The app as Android 11 starts it, where the SCO broadcast confirms the Bluetooth route.
        Instrumentation instrumentation = ReflectionHelpers.getField(web.activity, "mInstrumentation");
        // The running activity is destroyed first, so the new activity is the only one started
        // under the lowered SDK level.
        instrumentation.callActivityOnDestroy(web.activity);
        // SDK_INT is a process-wide static, changed here by reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        // The finally block puts the level back to 35 so later tests are not run as Android 11.
        try {
            web = new WebLayer();
            HostEvents.addAudioDevice(web.activity, "BLUETOOTH_SCO");
            // Only Bluetooth is present, so the wired preference falls back to Bluetooth.
            assertEquals("bluetooth", call("syncState", "{\"channelActive\":true,\"preferredOutput\":\"wired\"}")
                    .getString("currentOutput"));
            // On this SDK level, Bluetooth is reached through SCO.
            assertTrue(audio.isBluetoothScoOn());
            // The SCO connected broadcast confirms the Bluetooth route.
            HostEvents.broadcast(web.activity, false, AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED,
                    new JSONObject().put(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
            ShadowLooper.idleMainLooper();
            HostEvents.addAudioDevice(web.activity, "WIRED_HEADSET");
            // Plugging in a wired headset takes the route, since it is the preferred output, and
            // SCO is turned off.
            assertEquals("wired", call("getState", "{}").getString("currentOutput"));
            assertFalse(audio.isBluetoothScoOn());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void playCueAnswersEachCueAndResolvesAnAcceptedPttPressOnCompletion() throws Exception {
        for (String sound : new String[] {"join", "leave", "channel-switch", "emergency"}) {
            // Each named cue is accepted.
            assertEquals(sound, "accepted", call("playCue", "{\"sound\":\"" + sound + "\"}").getString("reason"));
        }
        assertEquals("unknown-cue", call("playCue", "{\"sound\":\"siren\"}").getString("reason"));
        // A PTT press with a command id is answered when the cue has finished playing, not when
        // the call is made.
        String press = "{\"sound\":\"ptt-press\",\"commandId\":\"session-press-1\"}";
        assertEquals(List.of(), web.call("AudioSessionManager", "playCue", press));
        // No reply came with the call; the completed reply arrives while idling for up to 400 ms.
        assertEquals(List.of("resolve AudioSessionManager.playCue {\"played\":true,\"reason\":\"completed\"}"),
                web.idle(400));
        // The same command id again is refused as a duplicate.
        assertEquals("duplicate-command", call("playCue", press).getString("reason"));
        // An asset path with a leading slash is accepted.
        assertEquals("accepted", call("playCue", "{\"sound\":\"ptt-release\",\"assetPath\":\"/assets/sounds/leave.wav\"}")
                .getString("reason"));
        // A path that climbs out of the sounds folder with .. is rejected.
        assertEquals("invalid-asset", call("playCue",
                "{\"sound\":\"ptt-release\",\"assetPath\":\"public/assets/sounds/../../index.html\"}").getString("reason"));
    }

    @Test
    public void volumeKeysAdjustTheChannelStreamAndFallThroughWithoutOne() throws Exception {
        // With no channel active, the volume key is not consumed and is left to the system.
        assertFalse(HostEvents.key(web.activity, "down", "VOLUME_UP", 0));
        call("syncState", "{\"channelActive\":true}");
        // An active channel makes the voice-call stream the one the volume keys control.
        assertEquals(AudioManager.STREAM_VOICE_CALL, web.activity.getVolumeControlStream());
        assertTrue(HostEvents.key(web.activity, "down", "VOLUME_UP", 0));
        assertTrue(HostEvents.key(web.activity, "up", "VOLUME_UP", 0));
        // The level reads 6 after the VOLUME_UP press and release, and one step lower after
        // VOLUME_DOWN.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(HostEvents.key(web.activity, "down", "VOLUME_DOWN", 0));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
