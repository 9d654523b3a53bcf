/*
 * Robolectric tests on SDK 35 drive the native radio player, its volume rules, the channel
 * catalog, the car's browse tree and media buttons. A WebLayer calls plugin methods and collects
 * the lines they emit, and a VehicleHost on the app acts as the car and serves the station media,
 * avatars and artwork. Each plugin call goes through call(), which idles the main looper before
 * taking further events, and radio() reduces that to the parsed JSON of the method's resolve line.
 * After each test the player's static mute, volume, talk and autoplay-blocked settings are set
 * back to unmuted, full volume, not talking and allowed.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RadioMediaBrowserServiceTest {
    /**
     * Supplies the activity and the plugin call and take methods that every test goes through.
     */
    private WebLayer web;
    /**
     * Closed in stop(); it plays the car side: browse, play, actions, media buttons and session
     * state.
     */
    private VehicleHost car;
    /**
     * Base URL of the car's media server; every station, avatar and missing URL in these tests is
     * built on it.
     */
    private String media;

    @Before
    public void start() throws Exception {
        // Must come first, since the VehicleHost is built on this activity's application.
        web = new WebLayer();
        car = new VehicleHost(web.activity.getApplication());
        media = car.baseUrl();
    }

    @After
    public void stop() throws Exception {
        // Static player settings are reset below because they are set through the class, not
        // through an instance.
        car.close();
        RadioMediaBrowserService.setMuted(false);
        RadioMediaBrowserService.setVolume(1f);
        RadioMediaBrowserService.setTalking(false);
        RadioMediaBrowserService.setAutoplayBlocked(false);
    }

    /**
     * Returns the call's own lines, then the events that 100 ms of posted main-looper work
     * produced, so a play that resolves "loading" is followed by what it did next.
     */
    private List<String> call(String plugin, String method, String options) throws Exception {
        List<String> lines = new ArrayList<>(web.call(plugin, method, options));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        lines.addAll(web.take());
        return lines;
    }

    /**
     * Matches the prefix plus one space and parses the rest as JSON; for "resolve
     * NativeRadioPlayer.play {...}" and that prefix it yields the object, and null when no line
     * matches.
     */
    private static JSONObject find(List<String> lines, String prefix) throws Exception {
        for (String line : lines) {
            if (line.startsWith(prefix + " ")) return new JSONObject(line.substring(prefix.length() + 1));
        }
        return null;
    }

    /**
     * Picks the resolve line of NativeRadioPlayer.<method> from the call's lines.
     */
    private JSONObject radio(String method, String options) throws Exception {
        return find(call("NativeRadioPlayer", method, options), "resolve NativeRadioPlayer." + method);
    }

    /**
     * Three sources, but the one with no URL is not counted: stationCount is 2 and the radio
     * browse list has 2 items. Station one is current.
     */
    private void twoStations() throws Exception {
        radio("configure", "{\"sources\":[{\"id\":\"one\",\"url\":\"" + media + "/stations/one\",\"vehicleBrowsable\":true},"
            + "{\"id\":\"two\",\"url\":\"" + media + "/stations/two\"},{\"id\":\"nourl\"}],\"currentUrl\":\"" + media + "/stations/one\"}");
    }

    @Test
    public void radioCommandsResolveTheStateTheyMadeAndWrapAround() throws Exception {
        twoStations();
        // Previous from the first station wraps to the last, two; next then wraps back to one.
        JSONObject state = radio("previous", "{}");
        assertEquals("two", state.getString("currentId"));
        assertEquals(2, state.getInt("stationCount"));
        assertEquals("one", radio("next", "{}").getString("currentId"));
        // Play resolves "loading"; after call()'s 100 ms idle, getState reports "playing".
        assertEquals("loading", radio("play", "{}").getString("status"));
        assertTrue(RadioMediaBrowserService.isNativeRadioPlaying());
        assertEquals("playing", radio("getState", "{}").getString("status"));
        // Audio captured by the car makes the player emit a visualizer event with a non-zero peak.
        car.capture();
        JSONObject frame = find(web.take(), "event NativeRadioPlayer.visualizer");
        assertTrue(frame.getDouble("peak") > 0);
        assertEquals("two", radio("next", "{}").getString("currentId"));
        assertEquals("paused", radio("pause", "{}").getString("status"));
        assertFalse(RadioMediaBrowserService.isNativeRadioPlaying());
        assertEquals("stopped", radio("stop", "{}").getString("status"));
        // A station the server does not have: the player reports the error.
        radio("configure", "{\"sources\":[{\"url\":\"" + media + "/missing\"}]}");
        radio("play", "{}");
        assertEquals("error", radio("getState", "{}").getString("status"));
    }

    @Test
    public void volumeFollowsMuteDuckAndTalk() throws Exception {
        twoStations();
        radio("play", "{}");
        // The resolved volume is the value set, and the MediaPlayer's left channel follows it.
        assertEquals(0.5, radio("setVolume", "{\"value\":0.5}").getDouble("volume"), 0.001);
        // The service's static MediaPlayer, read directly to check the volume actually applied.
        MediaPlayer player = ReflectionHelpers.getStaticField(RadioMediaBrowserService.class, "player");
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
        // A remote talker on a connected context ducks the radio from 0.5 to 0.1.
        call("HardwareKeyEvents", "setMediaContext", "{\"connected\":true,\"remoteTalking\":true}");
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
        // Mute overrides ducking and drops the player to 0.
        assertTrue(radio("setMuted", "{\"muted\":true}").getBoolean("muted"));
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0.001f);
        radio("setMuted", "{\"muted\":false}");
        // Local talk also silences the player but still counts as playing.
        RadioMediaBrowserService.setTalking(true);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(RadioMediaBrowserService.isNativeRadioPlaying());
        RadioMediaBrowserService.setTalking(false);
        call("HardwareKeyEvents", "setMediaContext", "{\"connected\":true,\"remoteTalking\":false}");
        // With talk and remote talk cleared the set volume of 0.5 returns.
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
        // Channel audio muted: remote talk no longer ducks the radio.
        RadioMediaBrowserService.setAutoplayBlocked(true);
        ChannelAudio.setRemoteTalking(true);
        // Runs the posted work of setRemoteTalking before the volume is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
    }

    @Test
    public void catalogIsKeptInOrderAndSurvivesRestart() throws Exception {
        // From ops, blank id, log with empty name, a second ops and sec, the catalog keeps [ops,
        // log, sec]: the blank id and the later duplicate are dropped and the first ops wins.
        call("HardwareKeyEvents", "setChannelCatalog", "{\"userId\":\"u1\",\"updatedAt\":5,\"channels\":["
            + "{\"id\":\"ops\",\"name\":\"Operations\",\"participantCount\":4,\"avatarUrl\":\"" + media + "/avatars/ops.png\","
            + "\"requiresLocationPermission\":false},{\"id\":\" \"},{\"id\":\"log\",\"name\":\"\"},"
            + "{\"id\":\"ops\",\"name\":\"Again\"},{\"id\":\"sec\",\"name\":\"Security\"}]}");
        assertEquals("[ops, log, sec]", ids(RadioMediaBrowserService.getCatalog()));
        // A new process: memory is gone, the saved catalog is read back when the context is handed over.
        Context app = web.activity.getApplication();
        // A wrapper that is its own application context, so initialize() gets a context other than
        // app.
        Context restarted = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        NativeServices.initialize(restarted);
        List<RadioMediaBrowserService.CatalogChannel> loaded = RadioMediaBrowserService.getCatalog();
        assertEquals("[ops, log, sec]", ids(loaded));
        // Fields of the first ops entry, participant count 4 and no location permission, are read
        // back intact.
        assertEquals(Integer.valueOf(4), loaded.get(0).participantCount);
        assertFalse(loaded.get(0).requiresLocationPermission);
        // The empty name of log is replaced by the default channel name.
        assertEquals(app.getString(R.string.default_channel_name), loaded.get(1).name);
        // A channel's icon is a content URI of the vehicleart provider, and its artwork is the png
        // avatar.
        assertTrue(car.auto("browse", "channels").get(0).contains("icon=content://com.evsaria.telsiz.vehicleart/channel/ops"));
        assertTrue(car.artwork("ops").get(0).endsWith("png"));
        // Cleared catalog: reading it back after initialize() finds nothing saved.
        call("HardwareKeyEvents", "clearChannelCatalog", "{}");
        NativeServices.initialize(app);
        assertEquals("[]", ids(RadioMediaBrowserService.getCatalog()));
    }

    private static String ids(List<RadioMediaBrowserService.CatalogChannel> channels) {
        List<String> ids = new ArrayList<>();
        for (RadioMediaBrowserService.CatalogChannel channel : channels) ids.add(channel.id);
        return ids.toString();
    }

    @Test
    public void carSeesTheChannelAndItsControlsReachTheWebLayer() throws Exception {
        twoStations();
        call("HardwareKeyEvents", "setChannelCatalog", "{\"userId\":\"u1\",\"updatedAt\":5,\"channels\":[{\"id\":\"ops\",\"name\":\"Operations\"}]}");
        call("HardwareKeyEvents", "setEnabled", "{\"enabled\":true}");
        call("HardwareKeyEvents", "setMediaContext", "{\"channelId\":\"ops\",\"channelName\":\"Operations\","
            + "\"channelStatus\":\"2 listening\",\"connected\":true,\"controlsReady\":true}");
        // With controls enabled the root offers exactly two browsable folders, channels and radio.
        assertEquals(List.of("auto item root channels \"Channels\" subtitle=null icon=null browsable",
            "auto item root radio \"Radio\" subtitle=null icon=null browsable", "auto children root 2"), car.auto("browse", "root"));
        assertEquals(2, car.auto("browse", "radio").size());
        String session = car.auto("state", "").get(0);
        assertTrue(session, session.contains("title=\"Operations\" subtitle=\"2 listening\""));
        assertTrue(session, session.contains("actions=[ptt-start:\"Talk\" channel-audio-toggle:"));
        // A selection error shows a session message, which is gone after 5 s of idle time.
        call("HardwareKeyEvents", "setChannelSelectionResult", "{\"error\":\"permission\"}");
        assertTrue(car.sessionState().contains("message="));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(car.sessionState().contains("message="));

        car.auto("play", "channel:ops");
        // The same channel again within 1.2 s is the same selection.
        car.auto("play", "channel:ops");
        car.auto("action", "ptt-start");
        List<String> events = web.take();
        // Two plays of ops plus a talk action give one channel-select, and the talk key event
        // carries a "vehicle-" command id.
        assertEquals(events.toString(), 1, events.stream().filter(line -> line.contains("\"channel-select\"")).count());
        assertTrue(find(events, "event HardwareKeyEvents.hardwareKey").getString("commandId").startsWith("vehicle-"));
        assertTrue(events.toString(), events.stream().anyMatch(line -> line.contains("\"vehicleControl\":\"ptt-start\"")));

        car.auto("play", "station:" + media + "/stations/two");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("playing", RadioMediaBrowserService.nativeStateSnapshot().getString("status"));
        // The car playing a station URL starts the native radio, and the session state is 3,
        // PlaybackState.STATE_PLAYING.
        assertTrue(car.sessionState().contains("state=3"));
    }

    @Test
    public void mediaButtonsActOnTheRadioOrAsChannelKeys() throws Exception {
        twoStations();
        call("HardwareKeyEvents", "setEnabled", "{\"enabled\":true}");
        // With the radio not playing, MEDIA_NEXT goes to the web layer as channel-next.
        car.mediaButton("MEDIA_NEXT");
        assertTrue(web.take().stream().anyMatch(line -> line.contains("\"vehicleControl\":\"channel-next\"")));
        // A play right after a tracked headset press is that press again.
        PttDebouncer.setSuppressFlagNow(1, true, false);
        car.mediaButton("MEDIA_PLAY");
        assertFalse(web.take().stream().anyMatch(line -> line.contains("\"vehicleControl\"")));
        PttDebouncer.setSuppressFlagNow(1, false, false);
        // Once the radio plays, media buttons act on it: next moves to station two and HEADSETHOOK
        // pauses.
        radio("play", "{}");
        car.mediaButton("MEDIA_NEXT");
        assertEquals("two", RadioMediaBrowserService.nativeStateSnapshot().getString("currentId"));
        car.mediaButton("HEADSETHOOK");
        assertEquals("paused", RadioMediaBrowserService.nativeStateSnapshot().getString("status"));
    }

    @Test
    public void talkAndTaskRemovalHooks() throws Exception {
        twoStations();
        RadioMediaBrowserService service = car.service();
        radio("play", "{}");
        // Playing puts the service in the foreground with notification id 4303.
        assertEquals(4303, shadowOf(service).getLastForegroundNotificationId());
        call("HardwareKeyEvents", "setEnabled", "{\"enabled\":true}");
        call("HardwareKeyEvents", "setMediaContext", "{\"channelId\":\"ops\",\"connected\":true,\"controlsReady\":true}");
        RadioMediaBrowserService.setTalking(true);
        // The session's talk action follows talk state, ptt-stop while talking and ptt-start
        // after.
        assertTrue(car.sessionState().contains("ptt-stop:"));
        RadioMediaBrowserService.setTalking(false);
        assertTrue(car.sessionState().contains("ptt-start:"));
        // Stopping clears the session, stops the service itself and stops playback.
        RadioMediaBrowserService.stopRadioService();
        assertNull(RadioMediaBrowserService.currentSession());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(RadioMediaBrowserService.isNativeRadioPlaying());
    }
}
