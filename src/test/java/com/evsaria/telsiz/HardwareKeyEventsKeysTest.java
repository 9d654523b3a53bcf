/*
 * Drives the HardwareKeyEvents plugin through real key dispatch and system broadcasts, then reads
 * the events it pushes back through the web layer. Key events show which keys count as PTT
 * candidates, how m3_h scan codes map to vehicle controls, how the headset hook becomes a timed
 * down/up pair, and how the setEnabled switch gates everything. Bluetooth headset +BVRA events act
 * as PTT, and a live A2DP connect opens a 4-second window in which only starts are held back. The
 * process-wide audio statics are reset before each test so that earlier tests cannot leak
 * suppression or routing state in.
 */
package com.evsaria.telsiz;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** HardwareKeyEvents' key jobs: activity keys and the Bluetooth headset, as MainActivity loads the plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HardwareKeyEventsKeysTest {
    /**
     * Each pushed event line starts with this prefix; event() cuts it off and parses the rest as
     * JSON.
     */
    private static final String EVENT = "event HardwareKeyEvents.hardwareKey ";
    private WebLayer web;

    @Before
    public void start() {
        // Must run before the WebLayer is built, since the statics it resets (including the PTT
        // suppression window) outlive any single activity.
        HostEvents.freshAudioState();
        web = new WebLayer();
    }

    /** Dispatches a key, checks whether the activity consumed it, and returns the events it gave (null if none). */
    private JSONObject key(String action, String name, int scanCode, boolean consumed) throws Exception {
        // The message names the key and scan code, so a failure shows which dispatch was consumed
        // or not as expected.
        assertEquals(name + "/" + scanCode, consumed, HostEvents.key(web.activity, action, name, scanCode));
        return event(web.take());
    }

    private static JSONObject event(List<String> lines) throws Exception {
        // One action must give at most one event; null stands for "nothing was pushed".
        assertTrue(lines.toString(), lines.size() <= 1);
        return lines.isEmpty() ? null : new JSONObject(lines.get(0).substring(EVENT.length()));
    }

    /**
     * Sends a non-sticky vendor headset +BVRA event with one integer argument (1 starts voice
     * recognition, 0 stops it). The device extra is added only when an address is given.
     */
    private JSONObject bvra(int argument, String address) throws Exception {
        JSONObject extras = new JSONObject()
                .put(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+BVRA")
                .put(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new JSONArray().put(argument));
        HostEvents.broadcast(web.activity, false, BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT,
                address == null ? extras : extras.put("android.bluetooth.device.extra.DEVICE", address));
        return event(web.take());
    }

    /**
     * A sticky send is delivered as a replay to receivers registered later. A non-sticky one acts
     * as a live connect.
     */
    private void connection(boolean sticky, String action) throws Exception {
        HostEvents.broadcast(web.activity, sticky, action,
                new JSONObject().put(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
    }

    @Test
    public void pttCandidatesAndVehicleControlsBecomeHardwareKeyEventsWhileEnabled() throws Exception {
        // Before setEnabled, a PTT key gives no event and the activity does not consume it.
        assertEquals(null, key("down", "BUTTON_1", 0, false));
        assertEquals(List.of("resolve HardwareKeyEvents.setEnabled {\"enabled\":true}"),
                web.call("HardwareKeyEvents", "setEnabled", "{\"enabled\":true}"));
        // Once enabled, the same key is consumed and reported as a PTT candidate from the
        // activity, with Android's key code.
        JSONObject event = key("down", "BUTTON_1", 0, true);
        assertEquals("down/188/activity/true", event.getString("action") + "/" + event.getInt("keyCode") + "/"
                + event.getString("sourceName") + "/" + event.getBoolean("isPttCandidate"));
        // Plain activity keys carry no vehicleControl field.
        assertFalse(event.has("vehicleControl"));
        assertEquals("up", key("up", "BUTTON_1", 0, true).getString("action"));
        // Other keys are reported but fall through.
        assertFalse(key("down", "A", 0, false).getBoolean("isPttCandidate"));
        // The headset hook is a media key: the media session turns it into a ptt-toggle down, then up 60 ms later.
        event = key("down", "HEADSETHOOK", 0, true);
        assertEquals("down/mediaSession/ptt-toggle", event.getString("action") + "/" + event.getString("sourceName")
                + "/" + event.getString("vehicleControl"));
        // The up has not arrived yet; it waits for the 60 ms delay on the main looper.
        assertEquals(List.of(), web.take());
        ShadowLooper.idleMainLooper(60, MILLISECONDS);
        assertEquals("up", event(web.take()).getString("action"));
        // From here the device and model are m3_h, where certain scan codes map to vehicle
        // controls or PTT.
        ShadowBuild.setDevice("m3_h");
        ShadowBuild.setModel("m3_h");
        assertEquals("channel-next", key("down", "F3", 133, true).getString("vehicleControl"));
        assertEquals("sos", key("down", "F5", 135, true).getString("vehicleControl"));
        assertTrue(key("down", "F8", 138, true).getBoolean("isPttCandidate"));
        // The mapping follows the scan code and not the key name: F3 with scan code 0 gets no
        // control and falls through.
        assertFalse(key("down", "F3", 0, false).has("vehicleControl"));
        // The screen dim key is never PTT, whatever code it reports.
        assertFalse(key("down", "BUTTON_1", 267, false).getBoolean("isPttCandidate"));
        web.call("HardwareKeyEvents", "setEnabled", "{\"enabled\":false}");
        // After disabling, keys are neither reported nor consumed.
        assertEquals(null, key("down", "BUTTON_2", 0, false));
        assertEquals(List.of("resolve HardwareKeyEvents.isEnabled {\"enabled\":false}"),
                web.call("HardwareKeyEvents", "isEnabled", "{}"));
    }

    @Test
    public void headsetVoiceRecognitionIsPttAndALiveProfileConnectOpensTheSuppressionWindow() throws Exception {
        // The headset was connected before the receiver was registered: the replayed state opens no window.
        connection(true, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        assertEquals(null, bvra(1, null));
        web.call("HardwareKeyEvents", "setEnabled", "{\"enabled\":true}");
        JSONObject down = bvra(1, "00:11:22:AA:BB:CC");
        // Reported with key code 79 and the device address taken from the broadcast's device
        // extra.
        assertEquals("down/79/BLUETOOTH_HEADSET_BVRA/bluetoothHeadset/true/00:11:22:AA:BB:CC",
                down.getString("action") + "/" + down.getInt("keyCode") + "/" + down.getString("keyCodeName") + "/"
                + down.getString("sourceName") + "/" + down.getBoolean("isPttCandidate") + "/"
                + down.getString("bluetoothDevice"));
        // Argument 0 maps to an up event; with no address given, the device extra is left off.
        assertEquals("up", bvra(0, null).getString("action"));
        // A live A2DP connect: for 4 s a start is not passed on, a stop still is.
        connection(false, "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        assertEquals(null, bvra(1, null));
        assertEquals("up", bvra(0, null).getString("action"));
        // Moves the looper past the 4 s window; the next start is passed on again.
        ShadowLooper.idleMainLooper(4000, MILLISECONDS);
        assertEquals("down", bvra(1, null).getString("action"));
    }
}
