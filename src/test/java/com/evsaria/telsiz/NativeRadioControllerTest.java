/*
 * Checks headless radio control while the activity is in the background: PTT broadcasts,
 * media-control actions, service intents and key events drive floor requests, lease heartbeats,
 * channel switches and SOS. The backend is either the local radio server or a MockWebServer whose
 * answers each test scripts. Setup enables hardware keys, publishes a three-channel catalog and a
 * media context aimed at the radio server, starts the service and backgrounds the activity.
 * Teardown stops the service and resets the static emergency timestamp and talk status, so no test
 * inherits them. Assertions read request logs in the form "POST path body" and the output lines in
 * `seen`.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.RadioServer;

/** Headless radio control while the activity is in the background, against the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NativeRadioControllerTest {
    private static final String KEYS = "HardwareKeyEvents";
    private final RadioServer radio = new RadioServer("radio-token", 3000)
            .channel("alpha", true, true).channel("beta", true, false).channel("gamma", true, false);
    private final List<String> seen = new ArrayList<>();
    private PhoneSystem phone;
    private WebLayer web;
    private MockWebServer scripted;

    @Before
    public void start() throws Exception {
        // Zeroing the last SOS time keeps an SOS from an earlier test from holding back this
        // test's SOS.
        ReflectionHelpers.setStaticField(NativeRadioController.class, "lastEmergencyMillis", 0L);
        ShadowBuild.setDevice("m3_h");
        ShadowBuild.setModel("m3_h");
        phone = new PhoneSystem();
        web = new WebLayer();
        seen.addAll(web.idle(50));
        web.call(KEYS, "setEnabled", "{\"enabled\":true}");
        // The gamma entry omits requiresLocationPermission; the cycling test grants fine location
        // before it steps to gamma.
        web.call(KEYS, "setChannelCatalog", "{\"userId\":\"u1\",\"channels\":["
                + "{\"id\":\"alpha\",\"name\":\"Alpha\",\"requiresLocationPermission\":false},"
                + "{\"id\":\"beta\",\"name\":\"Beta\",\"requiresLocationPermission\":false},"
                + "{\"id\":\"gamma\",\"name\":\"Gamma\"}]}");
        // Starting in ptt mode means a key held down holds the floor until the key is released.
        context(radio.start(), "radio-token", "ptt");
        phone.service("START");
        // Backgrounded: from here the native controller, not the page, handles the keys.
        HostEvents.lifecycle(web.activity, false);
    }

    @After
    public void stop() throws Exception {
        web.call(KEYS, "setEnabled", "{\"enabled\":false}");
        // The process ends here: no service and no talk status outlive it.
        phone.service("STOP");
        // Clearing the static talk status lets the next test start with no talk status.
        ReflectionHelpers.setStaticField(RadioMediaBrowserService.class, "talkStatusUntil", 0L);
        radio.close();
        if (scripted != null) {
            scripted.shutdown();
        }
    }

    /**
     * micSwitchType chooses the key behaviour; the tests use "ptt" (hold) and "toggle".
     */
    private void context(String url, String token, String mode) throws Exception {
        web.call(KEYS, "setMediaContext", "{\"channelId\":\"alpha\",\"channelName\":\"Alpha\",\"connected\":true,"
                + "\"apiBaseUrl\":\"" + url + "\",\"authToken\":\"" + token + "\",\"micSwitchType\":\"" + mode + "\","
                + "\"canTakeOver\":true}");
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 20 ms give an 8 s budget; on failure every collected line is printed.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            seen.addAll(web.idle(20));
        }
        assertTrue(String.join("\n", seen), done.getAsBoolean());
    }

    private static List<String> requests(List<String> taken, String path) {
        return taken.stream().filter(line -> line.startsWith("POST " + path)).collect(Collectors.toList());
    }

    /** A server whose answers the test writes per path, recording each request as "path body". */
    private List<String> scripted(Function<String, MockResponse> answer) throws Exception {
        List<String> taken = new CopyOnWriteArrayList<>();
        scripted = new MockWebServer();
        scripted.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body can only be read once, so the request line is built here before the
                // answer is chosen.
                String line = request.getPath() + " " + request.getBody().readUtf8();
                MockResponse response = answer.apply(line);
                // The request is logged after its answer is chosen, so it is in the log by the
                // time the controller receives the response.
                taken.add("POST " + line);
                return response;
            }
        });
        // Port 0 takes a free port; the media context is then pointed at this server instead of
        // the radio server.
        scripted.start(InetAddress.getByName("127.0.0.1"), 0);
        context("http://127.0.0.1:" + scripted.getPort(), "radio-token", "ptt");
        return taken;
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setBody(body);
    }

    @Test
    public void holdAndToggleKeysTakeTheFloorAndItsLeaseIsRenewedUntilRelease() throws Exception {
        // The PTT down broadcast starts the press, and the floor is granted to this token.
        HostEvents.broadcast(web.activity, false, "com.zello.ptt.down", new JSONObject());
        until(() -> "radio-token".equals(radio.holder("alpha")));
        // Held past the 3 s lease: the 2 s heartbeat renewed it.
        seen.addAll(web.idle(3500));
        assertEquals("radio-token", radio.holder("alpha"));
        // The second press request is the renewal.
        assertTrue(requests(radio.taken, "/ptt/press").get(1).contains("\"renewalOnly\":true"));
        HostEvents.broadcast(web.activity, false, "com.zello.ptt.up", new JSONObject());
        until(() -> radio.holder("alpha") == null);

        context(radio.url(), "radio-token", "toggle");
        // In toggle mode a down and an up take the floor, and the next down releases it.
        HostEvents.broadcast(web.activity, false, "com.zello.ptt.down", new JSONObject());
        HostEvents.broadcast(web.activity, false, "com.zello.ptt.up", new JSONObject());
        until(NativeRadioController::isFloorGranted);
        HostEvents.broadcast(web.activity, false, "com.zello.ptt.down", new JSONObject());
        until(() -> radio.holder("alpha") == null);
    }

    @Test
    public void anotherHolderDeniesThePressButNotATakeoverWhichARefusedHeartbeatEnds() throws Exception {
        // Talk disabled, the capture itself not blocked: no press goes out.
        web.call(KEYS, "setMediaContext", "{\"channelId\":\"alpha\",\"channelName\":\"Alpha\",\"connected\":true,"
                + "\"apiBaseUrl\":\"" + radio.url() + "\",\"authToken\":\"radio-token\",\"talkDisabled\":true,"
                + "\"captureBlocked\":false}");
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "ptt-start");
        seen.addAll(web.idle(300));
        assertEquals(List.of(), requests(radio.taken, "/ptt/press"));
        context(radio.url(), "radio-token", "ptt");
        // Another user holds the floor, so the service's PTT press is sent once and denied,
        // leaving nothing pending.
        radio.pressAs("bob", "alpha", false);
        phone.service("PTT");
        until(() -> requests(radio.taken, "/ptt/press").size() == 1 && !NativeRadioController.isTalkingOrPending());
        assertEquals("bob", radio.holder("alpha"));

        // A takeover is granted despite the other holder.
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "ptt-takeover");
        until(NativeRadioController::isFloorGranted);
        assertEquals("radio-token", radio.holder("alpha"));
        // Another user takes the floor back; the next heartbeat is refused, so the controller
        // gives up the floor and sends one release.
        radio.pressAs("bob", "alpha", true);
        until(() -> !NativeRadioController.isFloorGranted() && requests(radio.taken, "/ptt/release").size() == 1);
    }

    @Test
    public void cyclingPreviewsEachStepButSwitchesOnceToTheLast() throws Exception {
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two NEXT steps from alpha go through beta to gamma, and only the final channel is
        // switched on the server.
        phone.service("NEXT");
        phone.service("NEXT");
        until(() -> requests(radio.taken, "/channels/").size() == 1);
        // 700 ms more confirm that no second switch follows.
        seen.addAll(web.idle(700));
        assertEquals(List.of("POST /channels/gamma/switch"),
                requests(radio.taken, "/channels/").stream().map(line -> line.split(" \\{")[0])
                        .collect(Collectors.toList()));
        // Each step shows a preview, two in all.
        assertEquals(2, seen.stream().filter(line -> line.contains("channel-preview")).count());
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "ptt-start");
        // PTT now takes the floor on gamma, the channel switched to.
        until(() -> "radio-token".equals(radio.holder("gamma")));
    }

    @Test
    public void selectionAsksForEntryWhenNeededAndDropsRepeatedRequestIds() throws Exception {
        // Neither gamma (which lacks the flag) nor zeta (not in the catalog) is switched natively;
        // both go to the web layer as channel-select lines.
        HardwareKeyEventsPlugin.dispatchVehicleChannelSelection(web.activity, "gamma", "select-1");
        HardwareKeyEventsPlugin.dispatchVehicleChannelSelection(web.activity, "zeta", "select-2");
        seen.addAll(web.idle(100));
        assertEquals(2, seen.stream().filter(line -> line.contains("\"vehicleControl\":\"channel-select\"")).count());
        // Beta is switched natively under request id select-3.
        NativeRadioController.dispatchAction("channel-select", "beta", "select-3");
        until(() -> requests(radio.taken, "/channels/beta/switch").size() == 1);
        seen.addAll(web.idle(100));
        // A repeated request id is dropped, so alpha is not switched and only one channel request
        // exists.
        NativeRadioController.dispatchAction("channel-select", "alpha", "select-3");
        seen.addAll(web.idle(300));
        assertEquals(1, requests(radio.taken, "/channels/").size());
    }

    @Test
    public void sosKeyReportsTheServerAnswerAsEventToastAndNotification() throws Exception {
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Key code 135 is KEYCODE_F5; pressing it sends an SOS for the current channel.
        HostEvents.key(web.activity, "down", "F5", 135);
        until(() -> seen.toString().contains("emergencyResult"));
        assertTrue(seen.toString().contains("\"channelId\":\"alpha\",\"status\":\"accepted\""));
        assertEquals("SOS accepted", ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.stream(web.activity.getSystemService(NotificationManager.class).getActiveNotifications())
                .anyMatch(posted -> posted.getId() == 2511));

        seen.clear();
        // The throttle is reset so the second SOS goes out; the server turns down the unknown
        // token.
        ReflectionHelpers.setStaticField(NativeRadioController.class, "lastEmergencyMillis", 0L);
        context(radio.url(), "stale-token", "ptt");
        HostEvents.key(web.activity, "down", "F5", 135);
        until(() -> seen.toString().contains("emergencyResult"));
        assertTrue(seen.toString().contains("\"status\":\"rejected\""));
    }

    @Test
    public void audioToggleFromTheNotificationBlocksAndUnblocksRadioAutoplay() throws Exception {
        phone.service("AUDIO_TOGGLE");
        until(() -> seen.toString().contains("\"autoplayBlocked\":true"));
        // With no channel session the engine reports idle and the service stops; the car's action toggles back.
        seen.clear();
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "channel-audio-toggle");
        until(() -> seen.toString().contains("\"autoplayBlocked\":false"));
    }

    @Test
    public void onlyServerErrorsAreRetried() throws Exception {
        // Counters per path: press answers 503 twice and then grants; channel requests answer 500
        // twice and then 403.
        int[] served = {0, 0};
        List<String> taken = scripted(line -> line.startsWith("/ptt/press")
                ? served[0]++ < 2 ? json(503, "busy") : json(200, "{\"allowed\":true,\"floor\":{\"leaseId\":\"L1\"}}")
                : line.startsWith("/channels/") ? json(served[1]++ < 2 ? 500 : 403, "{}") : json(200, "{}"));
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "ptt-start");
        until(NativeRadioController::isFloorGranted);
        // Two 503 retries plus the successful press make three requests.
        assertEquals(3, requests(taken, "/ptt/press").size());
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "ptt-stop");

        HardwareKeyEventsPlugin.dispatchMediaControl(0, "sos");
        // Both emergency attempts get 500, and after the second the result is failed.
        until(() -> seen.toString().contains("\"status\":\"failed\""));
        assertEquals(2, requests(taken, "/channels/alpha/emergency").size());
        ReflectionHelpers.setStaticField(NativeRadioController.class, "lastEmergencyMillis", 0L);
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "sos");
        // The next SOS gets 403 and is not retried, so one request is added, three in total.
        until(() -> seen.toString().contains("\"status\":\"rejected\""));
        assertEquals(3, requests(taken, "/channels/alpha/emergency").size());
    }

    @Test
    public void aGrantArrivingForASupersededPressIsHandedBack() throws Exception {
        // The grant arrives 400 ms late, after the press has been cancelled.
        List<String> taken = scripted(line -> line.startsWith("/ptt/press")
                ? json(200, "{\"allowed\":true,\"floor\":{\"leaseId\":\"L7\"}}").setBodyDelay(400, TimeUnit.MILLISECONDS)
                : json(200, "{}"));
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "ptt-start");
        until(() -> requests(taken, "/ptt/press").size() == 1);
        NativeRadioController.forceRelease("test");
        // When the late grant for lease L7 arrives, the controller releases it at once.
        until(() -> requests(taken, "/ptt/release").stream().anyMatch(line -> line.contains("L7")));
        String handedBack = requests(taken, "/ptt/release").stream().filter(line -> line.contains("L7"))
                .findFirst().get();
        // The hand-back release carries no operationId, and the floor is not counted as held.
        assertFalse(handedBack.contains("operationId"));
        assertFalse(NativeRadioController.isFloorGranted());
    }

    @Test
    public void threeFailedHeartbeatsInARowReleaseTheFloor() throws Exception {
        // Every renewal fails with 500, while the first press is granted lease L9.
        List<String> taken = scripted(line -> line.contains("renewalOnly") ? json(500, "down")
                : line.startsWith("/ptt/press") ? json(200, "{\"allowed\":true,\"floor\":{\"leaseId\":\"L9\"}}")
                : json(200, "{}"));
        HardwareKeyEventsPlugin.dispatchMediaControl(0, "ptt-start");
        until(NativeRadioController::isFloorGranted);
        // The first press and two failed renewals make three requests, and the floor is still
        // held.
        until(() -> requests(taken, "/ptt/press").size() == 3);
        assertTrue(NativeRadioController.isFloorGranted());
        until(() -> !NativeRadioController.isFloorGranted());
        // The third failed renewal makes four, the floor is given up, and one release is sent.
        assertEquals(4, requests(taken, "/ptt/press").size());
        until(() -> requests(taken, "/ptt/release").size() == 1);
    }
}
