/*
 * Tests the Bluetooth SPP probe plugin against a bonded device on a simulated phone. The until
 * helper idles the web layer while the probe's reader thread emits state and data events, and
 * buttons turns each data event into a compact string of its hex bytes, button, action, mapping
 * source and whether it was handled natively. The first test covers the permission check, the
 * frames written on connect and by the keep-alive, command validation and button decoding. The
 * second test checks how address, default and model mappings rank against presets, and that a
 * mapped PTT press and release take and free the floor on a local radio server.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DualMikeSppProbePluginTest {
    /**
     * The bridge name of the plugin under test.
     */
    private static final String PLUGIN = "DualMikeSppProbe";

    /** Lets the probe thread run until a line holding every needle has come; returns the lines. */
    static List<String> until(WebLayer web, String... needles) throws InterruptedException {
        // Every idled line is kept and returned, not only the matching one, so callers can decode
        // all the events that came in along the way.
        List<String> lines = new ArrayList<>();
        // Up to 200 rounds of 50 ms, 10 s in all; if the needles never show up, the lines
        // collected so far are still returned and the caller's assertion fails.
        for (int i = 0; i < 200 && !List.of(needles).stream().allMatch(n -> lines.toString().contains(n)); i++) {
            lines.addAll(web.idle(50));
        }
        return lines;
    }

    /**
     * Output lines start with a prefix, so the JSON is taken from the first brace on.
     */
    static JSONObject data(String line) throws JSONException {
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    /**
     * Grants the Bluetooth connect and scan permissions and microphone permission to the app.
     */
    private static void grant(PhoneSystem phone) {
        shadowOf(phone.app).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.RECORD_AUDIO");
    }

    /** Each data event as "hex button action user|preset|- nativeHandled". */
    private static List<String> buttons(List<String> lines) throws JSONException {
        List<String> buttons = new ArrayList<>();
        for (String line : lines) {
            // Only data events are decoded; state events are skipped.
            if (line.startsWith("event DualMikeSppProbe.data")) {
                JSONObject event = data(line);
                // userMapped is checked before presetMapped, so an event flagged as both shows as
                // user.
                buttons.add(event.getString("hex") + " " + event.optString("button", "-") + " "
                        + event.optString("buttonAction", "-") + " " + (event.optBoolean("userMapped") ? "user"
                        : event.optBoolean("presetMapped") ? "preset" : "-") + " " + event.getBoolean("nativeHandled"));
            }
        }
        return buttons;
    }

    /**
     * Each entry ends with a comma so that entries can be concatenated straight into the text of a
     * JSON array.
     */
    private static String mapping(String deviceId, String signature, String control, String phase) {
        return String.format("{\"deviceId\":\"%s\",\"signature\":\"%s\",\"control\":\"%s\",\"phase\":\"%s\"},",
                deviceId, signature, control, phase);
    }

    @Test
    public void probeWritesInitAndKeepaliveFramesAndDecodesButtons() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        phone.bond("00:11:22:33:44:55", "DUALMIKE 2");
        WebLayer web = new WebLayer();
        // Without Bluetooth connect permission the probe is rejected before anything else happens.
        assertEquals(List.of("reject DualMikeSppProbe.startProbe Bluetooth connect permission denied"),
                web.call(PLUGIN, "startProbe", "{}"));
        grant(phone);
        assertEquals("{\"devices\":[{\"address\":\"00:11:22:33:44:55\",\"name\":\"DUALMIKE 2\"}]}",
                data(web.call(PLUGIN, "listBondedDevices", "{}").get(0)).toString());
        // startProbe with no address still reports starting and then connects to the single bonded
        // device.
        assertEquals("starting", data(web.call(PLUGIN, "startProbe", "{}").get(0)).getString("state"));
        until(web, "\"state\":\"connected\"");
        // Four frames are written on connecting, in this order.
        assertEquals(List.of("spp wrote FF 01 00 01 00 0A 0F 2B 01", "spp wrote FF 01 00 00 00 0A 03 04",
                "spp wrote FF 01 00 00 00 0A 0F 0A", "spp wrote FF 01 00 01 00 0A 40 01 0B"), phone.sppWritten());
        // The external radio routing flag is on while the probe is connected.
        assertTrue(DualMikeSppProbePlugin.isExternalRadioAudioRoutingActive());
        // The keep-alive timer fires (every 45 s).
        ((Runnable) ReflectionHelpers.getField(web.bridge.getPlugin(PLUGIN), "keepaliveTask")).run();
        // Only the two keep-alive frames appear, so sppWritten returns just the frames written
        // since its last call.
        assertEquals(List.of("spp wrote FF 01 00 01 00 0A 40 01 0B", "spp wrote FF 01 00 00 00 0A 0F 0A"),
                phone.sppWritten());

        // Opcode 4660 is 0x1234 and shows as 12 34, followed by the payload bytes AB CD with the
        // dash dropped; the reply comes as the second output line.
        assertEquals("FF 01 00 02 00 0A 12 34 AB CD", data(web.call(PLUGIN, "writeGaiaCommand",
                "{\"opcode\":4660,\"payloadHex\":\"ab-cd\"}").get(1)).getString("frameHex"));
        web.call(PLUGIN, "setLedColor", "{\"color\":5}");
        web.call(PLUGIN, "setLedStatus", "{\"enabled\":true}");
        // Raw hex is written exactly as given, with no framing added.
        assertTrue(web.call(PLUGIN, "writeRawHex", "{\"hex\":\"0b40\"}").get(1)
                .startsWith("resolve DualMikeSppProbe.writeRawHex {\"frameHex\":\"0B 40\""));
        assertEquals(List.of("spp wrote FF 01 00 02 00 0A 12 34 AB CD", "spp wrote FF 01 00 01 00 0A 0F 02 05",
                "spp wrote FF 01 00 01 00 0A 0F 13 01", "spp wrote 0B 40"), phone.sppWritten());
        String rejected = "reject DualMikeSppProbe.";
        // An opcode just above the 16-bit range is rejected.
        assertEquals(List.of(rejected + "writeGaiaCommand opcode must be between 0 and 65535"),
                web.call(PLUGIN, "writeGaiaCommand", "{\"opcode\":65536}"));
        // A 255-byte payload is rejected as too long.
        assertEquals(List.of(rejected + "writeGaiaCommand GAIA payload is too long"), web.call(PLUGIN,
                "writeGaiaCommand", "{\"opcode\":1,\"payloadHex\":\"" + "00".repeat(255) + "\"}"));
        // An odd number of hex digits is rejected.
        assertEquals(List.of(rejected + "writeRawHex payloadHex must contain an even number of hex characters"),
                web.call(PLUGIN, "writeRawHex", "{\"hex\":\"abc\"}"));
        // Spaces and dashes are dropped before the length check, so this input counts as empty.
        assertEquals(List.of(rejected + "writeRawHex hex must not be empty"),
                web.call(PLUGIN, "writeRawHex", "{\"hex\":\" - \"}"));
        // A missing color is rejected with the range message.
        assertEquals(List.of(rejected + "setLedColor color must be between 0 and 255"),
                web.call(PLUGIN, "setLedColor", "{}"));

        // Several frames arrive in a single send; the spaces only group the bytes in the test.
        phone.sppSend("ff01000300 0a4003 0b4076 ff01000300 0a4003 0b40a1 2b50545445 3d50");
        // One data event per recognised unit; an unrecognised code gets a name built from its byte
        // and an unknown action, and none of these is mapped or handled natively.
        assertEquals(List.of("FF 01 00 03 00 0A 40 03 0B 40 76 channel_up click - false",
                "FF 01 00 03 00 0A 40 03 0B 40 A1 unknown_a1 unknown - false", "2B 50 54 54 45 3D 50 sos click - false"),
                buttons(until(web, "+PTTE=P")));
        web.call(PLUGIN, "setButtonLearningActive", "{\"active\":true}");
        phone.sppSend("c7");
        // With learning active, a lone unrecognised byte is reported as its own unknown event.
        assertEquals(List.of("C7 unknown unknown - false"), buttons(until(web, "\"C7\"")));

        assertEquals("stopped", data(web.call(PLUGIN, "stopProbe", "{}").get(0)).getString("state"));
        assertFalse(DualMikeSppProbePlugin.isExternalRadioAudioRoutingActive());
        // After stopProbe the socket is closed and raw writes are rejected.
        assertEquals(List.of(rejected + "writeRawHex SPP socket is not connected"),
                web.call(PLUGIN, "writeRawHex", "{\"hex\":\"01\"}"));
    }

    @Test
    public void addressMappingsOutrankDefaultsWhichOutrankPresetsAndMappedPttReachesTheRadioServer() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        // A different bonded device name, which leads to a different preset and to no frames being
        // written on connect.
        phone.bond("00:11:22:33:44:77", "BM008 Mic");
        WebLayer web = new WebLayer();
        grant(phone);
        // Default-scoped entries plus model-scoped entries; the results below show the model
        // entries are not applied as user mappings.
        String defaults = mapping("default", "raw:C2", "channel-next", "click")
                + mapping("default", "gaia:4003:0B403C", "channel-previous", "click")
                + mapping("default", "gaia:4003:0B403C", "upper-ptt", "press")
                + mapping("model:bm008", "raw:C1", "sos", "click")
                + mapping("model:bm008", "raw:C2", "lower-ptt", "press")
                + mapping("model:bm008", "raw:C3", "channel-next", "click")
                + mapping("model:bm008", "raw:C5", "lower-ptt", "release");
        web.call(PLUGIN, "setButtonMappings", "{\"mappings\":[" + defaults + "]}");
        web.call(PLUGIN, "startProbe", "{\"address\":\"00:11:22:33:44:77\"}");
        until(web, "\"state\":\"connected\"");
        // No frames are written on connecting to this device.
        assertEquals(List.of(), phone.sppWritten());
        // This device reports LED color as unsupported, and nothing is written.
        assertEquals(List.of("resolve DualMikeSppProbe.setLedColor {\"color\":3,\"supported\":false}"),
                web.call(PLUGIN, "setLedColor", "{\"color\":3}"));

        phone.sppSend("c1c2c3 ff01000300 0a4003 0b403c");
        // C2 and the frame take their default mappings, marked user; C1 comes from a preset; C3,
        // mapped only by a model entry, stays unmapped.
        assertEquals(List.of("C1 sos click preset false", "C2 channel_up click user false", "C3 - - - false",
                "FF 01 00 03 00 0A 40 03 0B 40 3C takeover press user false"), buttons(until(web, "0B 40 3C")));

        // One address mapping sets the defaults aside; presets then fill the controls it leaves unmapped.
        web.call(PLUGIN, "setButtonMappings", "{\"mappings\":[" + defaults
                + mapping("address:00:11:22:33:44:77", "raw:C4", "sos", "click") + "]}");
        // Local radio server holding channel c1 and accepting the same token the media context
        // passes below.
        RadioServer radio = new RadioServer("radio-token", 5000).channel("c1", true, false);
        String url = radio.start();
        web.call("HardwareKeyEvents", "setEnabled", "{\"enabled\":true}");
        // Points hardware key handling at channel c1 on the local server, with the PTT cue off.
        web.call("HardwareKeyEvents", "setMediaContext", "{\"channelId\":\"c1\",\"connected\":true,\"apiBaseUrl\":\""
                + url + "\",\"authToken\":\"radio-token\",\"pttCueEnabled\":false}");
        // The app is sent to the background before the button presses.
        HostEvents.lifecycle(web.activity, false);
        phone.sppSend("c1c2");
        // C1 is no longer mapped once the address entry maps sos to C4, while C2 takes the preset
        // PTT press and is handled natively.
        assertEquals(List.of("C1 - - - false", "C2 ptt1 press preset true"), buttons(until(web, "\"C2\"")));
        // Waits up to 5 s (100 × 50 ms) for the press to reach the server as the floor holder.
        for (int i = 0; i < 100 && radio.holder("c1") == null; i++) {
            web.idle(50);
        }
        // The floor is held under the token the media context supplied.
        assertEquals("radio-token", radio.holder("c1"));
        phone.sppSend("c5");
        // The preset maps C5 to the release phase of the same PTT.
        assertEquals(List.of("C5 ptt1 release preset true"), buttons(until(web, "\"C5\"")));
        // Waits up to 5 s for the release to free the floor.
        for (int i = 0; i < 100 && radio.holder("c1") != null; i++) {
            web.idle(50);
        }
        assertEquals(null, radio.holder("c1"));
        // Stops the probe, turns hardware keys off and closes the server so nothing keeps running
        // after the test.
        web.call(PLUGIN, "stopProbe", "{}");
        web.call("HardwareKeyEvents", "setEnabled", "{\"enabled\":false}");
        radio.close();
    }
}
