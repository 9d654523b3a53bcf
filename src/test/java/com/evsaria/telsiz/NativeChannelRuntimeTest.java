/*
 * Drives the NativeChannelRuntime plugin through WebLayer calls, as the web layer would, against a
 * local SIP server and a media binding server, then checks the resolve, reject and event lines
 * plus what each server recorded. Every call and idle appends WebLayer output to `seen`, and
 * `await` consumes lines up to the first match, so awaits must follow the order in which the
 * plugin emits lines. Before each test the engine's static instance is cleared by reflection, so
 * the engine is rebuilt for this test's application. After each test the session is disconnected
 * and both servers are closed. Timer-driven behaviour such as route timeouts, health ticks, the
 * ICE gathering deadline and reconnect backoff is reached by advancing Robolectric's main looper
 * explicitly.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.audio.JavaAudioDeviceModule;

import standin.MediaBindingServer;
import standin.SipServer;

/** NativeChannelRuntime as the web layer drives it, against the stand-in SIP peer and media binding server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NativeChannelRuntimeTest {
    /**
     * Every line WebLayer reports for this plugin starts with "resolve", "reject" or "event", then
     * this name, a dot and the method or event, for example "resolve NativeChannelRuntime.connect
     * {...}". `await` matches on that prefix.
     */
    private static final String PLUGIN = "NativeChannelRuntime";
    /**
     * The one account's credentials match the defaults that `config` sends, so registration
     * succeeds unless a test overrides sipPassword.
     */
    private final SipServer sip = new SipServer("telsiz.test").user("alice", "alice-secret");
    /**
     * Only this token is accepted as applicationAuthToken; the health test reconfigures with
     * another token to get media_binding_rejected_401.
     */
    private final MediaBindingServer binding = new MediaBindingServer("app-token");
    /**
     * Output lines not yet consumed by `await`; lines before a match are discarded with it, so a
     * test never re-reads an earlier resolve.
     */
    private final List<String> seen = new ArrayList<>();
    private Application app;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        // The engine is a process singleton; each test starts with the one its own app makes.
        Field instance = NativeRtcEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver argument is null; without this reset an engine
        // built for an earlier test's application and servers would carry over.
        instance.set(null, null);
        // Both servers must be listening before `config` runs, because it reads their URLs.
        sip.start();
        binding.start();
        app = RuntimeEnvironment.getApplication();
        // Capture can only open with RECORD_AUDIO granted, which the microphone tests rely on.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        web = new WebLayer();
    }

    @After
    public void stop() throws Exception {
        // Runs for every test, including those that never connected; waiting for the resolve lets
        // the plugin finish its teardown before the servers close under it.
        call("disconnect", "{}");
        await("resolve " + PLUGIN + ".disconnect");
        sip.close();
        binding.close();
    }

    @Test
    public void configureRejectsABlankRequiredKeyAndAppliesAFullConfig() throws Exception {
        // A blank channelId counts as missing; the reject code is generic, and the specific reason
        // only appears as the message of the throwable logged under the Capacitor tag.
        call("configure", config("{\"channelId\":\" \"}"));
        await("reject " + PLUGIN + ".configure native_channel_configuration_invalid");
        assertTrue(ShadowLog.getLogsForTag("Capacitor").stream()
            .anyMatch(log -> log.throwable != null && "channelId_missing".equals(log.throwable.getMessage())));
        // With no overrides the default config is complete, so it applies and reports the
        // configured phase.
        call("configure", config("{}"));
        assertEquals("configured", json(await("resolve " + PLUGIN + ".configure")).getString("phase"));
    }

    @Test
    public void connectRegistersInvitesBindsAndStartsTheService() throws Exception {
        // The helper resolves only after a stateChanged event with phase connected, so the session
        // is fully up here.
        JSONObject state = connect("{}");
        assertTrue(state.getBoolean("connected"));
        assertTrue(state.getBoolean("sipRegistered"));
        // Exactly one registration exists, and it is the configured sipUri.
        assertEquals("[sip:alice@telsiz.test]", sip.registrations.values().toString());
        // The call target is the mediaSessionId at the SIP domain; confirmation reaches the server
        // asynchronously, hence the wait.
        waitFor(() -> sip.calls.containsValue("sip:ms-1@telsiz.test confirmed"));
        // Bindings are keyed by mediaSessionId and record the channel the session is bound to.
        assertEquals("ch-1", binding.bindings.get("ms-1").getString("channelId"));
        assertEquals(NativeChannelRuntimeService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(NativeRtcEngine.isPeerActive());
    }

    @Test
    public void preconnectOnlyRegistersWithoutACall() throws Exception {
        // The configure resolve is not awaited; the later await on connect skips past it.
        call("configure", config("{}"));
        call("connect", "{\"preconnectOnly\":true}");
        JSONObject state = json(await("resolve " + PLUGIN + ".connect"));
        assertFalse(state.getBoolean("connected"));
        assertTrue(state.getBoolean("sipRegistered"));
        // A preconnect-only connect registers but places no call.
        assertTrue(sip.calls.isEmpty());
        // A plain connect from the registered state completes the session.
        call("connect", "{}");
        assertTrue(json(await("resolve " + PLUGIN + ".connect")).getBoolean("connected"));
    }

    @Test
    public void disconnectEndsTheCallUnregistersAndStopsTheService() throws Exception {
        connect("{}");
        call("disconnect", "{}");
        assertEquals("idle", json(await("resolve " + PLUGIN + ".disconnect")).getString("phase"));
        // The call ending and the unregistration both reach the server asynchronously.
        waitFor(() -> sip.calls.containsValue("sip:ms-1@telsiz.test ended") && sip.registrations.isEmpty());
        assertEquals(NativeChannelRuntimeService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Disconnect also leaves no active peer connection in the engine.
        assertFalse(NativeRtcEngine.isPeerActive());
    }

    @Test
    public void statsAndStateDescribeTheLiveSession() throws Exception {
        connect("{}");
        call("getConnectionStats", "{}");
        JSONObject stats = json(await("resolve " + PLUGIN + ".getConnectionStats"));
        assertEquals("connected", stats.getString("iceConnectionState"));
        assertEquals("host", stats.getString("remoteCandidateType"));
        call("getState", "{}");
        assertEquals("connected", json(await("resolve " + PLUGIN + ".getState")).getString("phase"));
    }

    @Test
    public void microphoneOpensOnceTheRouteIsReady() throws Exception {
        connect("{}");
        call("setMicrophone", "{\"enabled\":true}");
        assertTrue(json(await("resolve " + PLUGIN + ".setMicrophone")).getBoolean("micActive"));
        // The UI flag and the real capture state are checked separately, because micActive could
        // be reported without the AudioRecord running.
        assertTrue(recording());
        call("setMicrophone", "{\"enabled\":false}");
        assertFalse(json(await("resolve " + PLUGIN + ".setMicrophone")).getBoolean("micActive"));
        assertFalse(recording());
    }

    @Test
    public void microphoneRejectsWhenTheAudioRouteNeverBecomesReady() throws Exception {
        // This phone lists no built-in speaker: the channel's speaker route is asked for but never confirmed.
        connect("{}");
        // Output lines of this second plugin go into the same buffer, so a later await cannot miss
        // them.
        seen.addAll(web.call("AudioSessionManager", "syncState", "{\"channelActive\":true}"));
        call("setMicrophone", "{\"enabled\":true}");
        // 6900 ms into the wait the request is still pending, then 100 ms more (7000 ms total)
        // makes the route timeout fire; the timeout falls in that last 100 ms window.
        ShadowLooper.idleMainLooper(6900, TimeUnit.MILLISECONDS);
        seen.addAll(web.take());
        // The collected lines serve as the failure message, so a premature resolve shows up in the
        // report.
        assertTrue(seen.toString(), seen.stream().noneMatch(line -> line.contains(".setMicrophone")));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        await("reject " + PLUGIN + ".setMicrophone native_audio_route_timeout");
        assertFalse(recording());
    }

    @Test
    public void listenOnlySessionRefusesTheMicrophone() throws Exception {
        connect("{\"listenOnly\":true}");
        // The listenOnly flag from configure is forwarded in the binding request.
        assertTrue(binding.bindings.get("ms-1").getBoolean("listenOnly"));
        call("setMicrophone", "{\"enabled\":true}");
        assertFalse(json(await("resolve " + PLUGIN + ".setMicrophone")).getBoolean("micActive"));
        // The static hook cannot start capture in a listen-only session either.
        NativeRtcEngine.requestMicActive(true);
        assertFalse(recording());
    }

    @Test
    public void setOutputMutesAndKeepsTheVolume() throws Exception {
        connect("{}");
        call("setOutput", "{\"muted\":true,\"volume\":0.4}");
        JSONObject state = json(await("resolve " + PLUGIN + ".setOutput"));
        assertTrue(state.getBoolean("outputMuted"));
        // Delta 0: the volume is reported back exactly as sent, alongside the mute.
        assertEquals(0.4, state.getDouble("outputVolume"), 0);
    }

    @Test
    public void switchChannelKeepsTheCallAndRejectsAMissingName() throws Exception {
        connect("{}");
        call("switchChannel", "{\"channelId\":\"ch-2\"}");
        // Without a channelName the switch is refused and the session is left as it was.
        await("reject " + PLUGIN + ".switchChannel native_channel_switch_invalid");
        call("switchChannel", "{\"channelId\":\"ch-2\",\"channelName\":\"Bravo\"}");
        JSONObject state = json(await("resolve " + PLUGIN + ".switchChannel"));
        assertEquals("ch-2", state.getString("channelId"));
        assertTrue(state.getBoolean("connected"));
        // The ms-1 call is still confirmed, not ended, so switching channels kept the same SIP
        // call.
        waitFor(() -> sip.calls.containsValue("sip:ms-1@telsiz.test confirmed"));
    }

    @Test
    public void levelMonitoringSendsAudioLevelEventsUntilTurnedOff() throws Exception {
        connect("{}");
        call("setAudioLevelMonitoring", "{\"enabled\":true}");
        JSONObject level = json(await("event " + PLUGIN + ".audioLevel"));
        // With no remote audio flowing the remote level is exactly 0.
        assertEquals(0d, level.getDouble("remote"), 0);
        call("setAudioLevelMonitoring", "{\"enabled\":false}");
        // The first 600 ms may still carry level events queued before monitoring stopped; they are
        // cleared, and only the second window must be silent.
        seen.addAll(web.idle(600));
        seen.clear();
        seen.addAll(web.idle(600));
        assertTrue(seen.toString(), seen.stream().noneMatch(line -> line.contains(".audioLevel")));
    }

    @Test
    public void healthPingsCarryTheSessionStateWithTheTokenAndAWrongTokenFailsTheBinding() throws Exception {
        connect("{}");
        call("switchChannel", "{\"channelId\":\"ch-2\",\"channelName\":\"Bravo\"}");
        // One 5 s looper advance reaches the next health tick after the switch.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        JSONObject health = null;
        // A ping still in flight for ch-1 holds the next one back, and rttMs needs a keep-alive answered in the last
        // 15 s: run the 5 s ticks until a ch-2 ping carries it.
        for (int i = 0; i < 100 && (health == null || !"ch-2".equals(health.optString("channelId"))
                || !health.has("rttMs")); i++) {
            web.idle(100);
            if (i % 10 == 9) ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // The server keeps the latest ping per mediaSessionId.
            health = binding.health.get("ms-1");
        }
        assertEquals("connected", health.getString("state"));
        assertEquals("ch-2", health.getString("channelId"));
        assertTrue(health.has("rttMs"));

        call("disconnect", "{}");
        await("resolve " + PLUGIN + ".disconnect");
        // A new session with a token the binding server does not accept.
        call("configure", config("{\"mediaSessionId\":\"ms-2\",\"applicationAuthToken\":\"stale\"}"));
        call("connect", "{}");
        await("reject " + PLUGIN + ".connect media_binding_rejected_401");
        // A rejected binding is not stored.
        assertNull(binding.bindings.get("ms-2"));

        // A ping answered 40 ms after it went out is the round trip the next ping reports.
        NativeRtcEngine engine = NativeRtcEngine.getInstance(app);
        // The callback holds the engine's current pingToken and a send time of now, as a ping sent
        // at this moment would.
        HealthCallback answered = new HealthCallback(new HealthPingTask(engine), engine.pingToken,
            SystemClock.elapsedRealtime());
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        // A 200 reply arrives 40 ms of looper time later; the round trip is the response time
        // minus the send time, 40 ms.
        answered.onResponse(null, new Response.Builder().request(new Request.Builder().url(binding.url()).build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create("", null)).build());
        assertEquals(40d, engine.rttMs, 0d);
    }

    @Test
    public void changedTransportTearsTheSessionDownBeforeReconfiguring() throws Exception {
        connect("{}");
        // Changing only the channel keeps the live session; the configure resolves with connected
        // still true.
        call("configure", config("{\"channelId\":\"ch-3\"}"));
        assertTrue(json(await("resolve " + PLUGIN + ".configure")).getBoolean("connected"));
        waitFor(() -> sip.calls.containsValue("sip:ms-1@telsiz.test confirmed"));
        // A new mediaSessionId changes the transport, so the session goes to idle before the new
        // config is reported as configured, and the ms-1 call ends.
        call("configure", config("{\"mediaSessionId\":\"ms-2\"}"));
        assertEquals("idle", json(await("event " + PLUGIN + ".stateChanged")).getString("phase"));
        assertEquals("configured", json(await("resolve " + PLUGIN + ".configure")).getString("phase"));
        waitFor(() -> sip.calls.containsValue("sip:ms-1@telsiz.test ended"));
    }

    @Test
    public void staticHooksDriveTheLiveSession() throws Exception {
        connect("{}");
        // The static hooks act on the live engine, and each change is published as a stateChanged
        // event.
        NativeRtcEngine.requestMicActive(true);
        assertTrue(json(await("event " + PLUGIN + ".stateChanged")).getBoolean("micActive"));
        // A null name keeps the current channel name, Alpha, while the id changes.
        NativeRtcEngine.updateChannelStatic("ch-9", null);
        JSONObject state = json(await("event " + PLUGIN + ".stateChanged"));
        assertEquals("ch-9", state.getString("channelId"));
        assertEquals("Alpha", state.getString("channelName"));
        NativeRtcEngine.setOutputMutedFromApp(true);
        assertTrue(json(await("event " + PLUGIN + ".stateChanged")).getBoolean("outputMuted"));
        NativeRtcEngine.resetToIdleStatic();
        assertEquals("idle", json(await("event " + PLUGIN + ".stateChanged")).getString("phase"));
        // Resetting to idle also closes the peer connection, and the SIP call then ends.
        assertFalse(NativeRtcEngine.isPeerActive());
        waitFor(() -> sip.calls.containsValue("sip:ms-1@telsiz.test ended"));
    }

    @Test
    public void headlessRoutingFollowsTheDecisionAndWebRtcPlayoutFollowsTheRoute() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The route decisions below target the speaker, so the device must be listed first.
        HostEvents.addAudioDevice(app, "BUILTIN_SPEAKER");
        RouteState.RouteDecision speaker = decision(RouteState.AudioMode.COMMUNICATION, AudioAttributes.USAGE_VOICE_COMMUNICATION);
        RouteState.RouteDecision media = decision(RouteState.AudioMode.MEDIA, AudioAttributes.USAGE_MEDIA);
        // isRouteReady is true only for the decision last applied; applying media makes speaker
        // not ready.
        NativeRtcEngine.applyAudioRouting(speaker);
        assertTrue(NativeRtcEngine.isRouteReady(speaker));
        assertFalse(NativeRtcEngine.isRouteReady(media));
        NativeRtcEngine.applyAudioRouting(media);
        assertTrue(NativeRtcEngine.isRouteReady(media));
        assertFalse(NativeRtcEngine.isRouteReady(speaker));
        // MODE_IN_CALL counts as a phone call, while MODE_IN_COMMUNICATION, the app's own voice
        // mode, does not.
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertTrue(NativeRtcEngine.isPhoneCallActive());
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertFalse(NativeRtcEngine.isPhoneCallActive());

        connect("{}");
        // The microphone is requested first, so the route change tests below start with capture
        // running.
        NativeRtcEngine.requestMicActive(true);
        JavaAudioDeviceModule module = audioDeviceModule();
        NativeRtcEngine.dispatchRouteChange(speaker);
        // A change of audio mode pauses capture until WebRTC has been pointed at the new route.
        NativeRtcEngine.onRouteStopped(media);
        assertFalse(recording());
        NativeRtcEngine.dispatchRouteChange(media);
        assertTrue(recording());
        // Dispatching a route points WebRTC playout at that decision's usage.
        assertEquals(AudioAttributes.USAGE_MEDIA, module.audioOutput.audioAttributes.getUsage());
        // An equal decision is applied again only after the device inventory changed.
        module.audioOutput.audioAttributes = speaker.buildAudioAttributes();
        NativeRtcEngine.dispatchRouteChange(media);
        // The same media decision dispatched again leaves the attributes untouched.
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, module.audioOutput.audioAttributes.getUsage());
        NativeRtcEngine.recordRouteEvent();
        // After recordRouteEvent, the same decision is applied again and USAGE_MEDIA is written
        // back.
        NativeRtcEngine.dispatchRouteChange(media);
        assertEquals(AudioAttributes.USAGE_MEDIA, module.audioOutput.audioAttributes.getUsage());
    }

    @Test
    public void digestAnswerFollowsRfc2617AndAWrongPasswordRejectsTheConnect() throws Exception {
        // A digest of fixed inputs is checked against its expected hex answer before the live
        // registration with a bad password.
        assertEquals("6629fae49393a05397450978507c4ef1", NativeRtcEngine.digestResponse("Mufasa",
            "testrealm@host.com", "Circle Of Life", "GET", "/dir/index.html",
            "dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", "0a4f113b", "auth"));
        // With the wrong password, registration fails, the connect rejects, and no registration is
        // left behind.
        call("configure", config("{\"sipPassword\":\"alice-wrong\"}"));
        call("connect", "{}");
        await("reject " + PLUGIN + ".connect sip_authentication_failed");
        assertTrue(sip.registrations.isEmpty());
    }

    @Test
    public void offerWaitsForAUsableCandidateOrTheGatheringDeadline() throws Exception {
        // A TURN server asks for a relay candidate; the stand-in gathers host candidates only.
        String turn = "{\"iceServers\":[{\"urls\":\"turn:127.0.0.1:3478\"}],\"iceGatheringMaxWaitMs\":2000";
        call("configure", config(turn + "}"));
        call("connect", "{}");
        seen.addAll(web.idle(500));
        // After 500 ms without a relay candidate, no INVITE has been sent.
        assertTrue(sip.calls.isEmpty());
        // A relay candidate counts as usable and releases the offer before the deadline.
        NativeRtcEngine.getInstance(app).onIceCandidate(
            new IceCandidate("0", 0, "candidate:2 1 udp 16777215 127.0.0.1 50000 typ relay"));
        assertTrue(json(await("resolve " + PLUGIN + ".connect")).getBoolean("connected"));

        call("configure", config(turn + ",\"mediaSessionId\":\"ms-2\"}"));
        call("connect", "{}");
        seen.addAll(web.idle(500));
        // The ms-2 session has not invited yet; the single entry is the earlier ms-1 call.
        assertEquals(1, sip.calls.size());
        // Reaching the 2000 ms deadline sends the offer with the candidates gathered so far.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(json(await("resolve " + PLUGIN + ".connect")).getBoolean("connected"));
        waitFor(() -> sip.calls.containsValue("sip:ms-2@telsiz.test confirmed"));
    }

    @Test
    public void lostMediaReconnectsAfterTheBackoffDelay() throws Exception {
        // Worked values: with the second argument 0 the first delay is half of 500 ms (250); with
        // it 1, index 3 gives 500 × 2³ = 4000; index 12 would be 500 × 4096, so it is held at the
        // 30 000 cap.
        assertEquals(250, DecisionMath.computeBackoffDelay(0, 0d, 500L, 30_000L));
        assertEquals(4_000, DecisionMath.computeBackoffDelay(3, 1d, 500L, 30_000L));
        assertEquals(30_000, DecisionMath.computeBackoffDelay(12, 1d, 500L, 30_000L));

        connect("{}");
        // Uptime follows the looper clock, so the elapsed time below measures the scheduled
        // backoff delay.
        long failedAt = SystemClock.uptimeMillis();
        NativeRtcEngine.getInstance(app).onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        assertEquals("ice_failed", json(await("event " + PLUGIN + ".stateChanged {\"phase\":\"reconnecting\""))
            .getString("error"));
        await("event " + PLUGIN + ".stateChanged {\"phase\":\"connected\"");
        // The reconnect was not attempted before the 250 ms minimum delay.
        assertTrue(SystemClock.uptimeMillis() - failedAt >= 250);
        // Reconnecting ends the old call and places a new one, so the server holds two call
        // entries.
        waitFor(() -> sip.calls.size() == 2 && sip.calls.containsValue("sip:ms-1@telsiz.test ended"));
    }

    /**
     * Only the mode and usage vary; the last argument is true just for COMMUNICATION, and the
     * remaining fields are the same in both decisions.
     */
    private static RouteState.RouteDecision decision(RouteState.AudioMode mode, int usage) {
        return new RouteState.RouteDecision(mode, RouteState.AudioDevice.SPEAKER, false, usage,
            AudioManager.STREAM_VOICE_CALL, 1, false, mode == RouteState.AudioMode.COMMUNICATION);
    }

    /**
     * Reads the engine's private module so tests can inspect and overwrite its playout attributes.
     */
    private JavaAudioDeviceModule audioDeviceModule() throws ReflectiveOperationException {
        Field field = NativeRtcEngine.class.getDeclaredField("audioDeviceModule");
        field.setAccessible(true);
        return (JavaAudioDeviceModule) field.get(NativeRtcEngine.getInstance(app));
    }

    /** Whether the WebRTC recorder's AudioRecord is recording (the field AudioRecordStopGuard reads too). */
    private boolean recording() throws ReflectiveOperationException {
        Object input = audioDeviceModule().audioInput;
        Field field = input.getClass().getDeclaredField("audioRecord");
        field.setAccessible(true);
        AudioRecord record = (AudioRecord) field.get(input);
        // A recorder that was never created counts as not recording.
        return record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * Builds a complete, valid config for session ms-1 on channel ch-1; each override key replaces
     * the default or adds a new one.
     */
    private String config(String overrides) throws Exception {
        JSONObject config = new JSONObject()
            .put("mediaSessionId", "ms-1").put("channelId", "ch-1").put("channelName", "Alpha")
            .put("sipWebSocketUrl", sip.url()).put("sipUri", "sip:alice@telsiz.test")
            .put("sipAuthorizationUser", "alice").put("sipPassword", "alice-secret").put("sipDomain", "telsiz.test")
            .put("mediaBindingUrl", binding.url() + "/bindings").put("applicationAuthToken", "app-token");
        JSONObject changes = new JSONObject(overrides);
        // JSONObject.keys returns an Iterator; casting a method reference to Iterable lets it
        // drive a for-each loop.
        for (String key : (Iterable<String>) changes::keys) config.put(key, changes.get(key));
        return config.toString();
    }

    /**
     * Returns the connect resolve but only after the connected stateChanged event, so callers
     * start from a live session.
     */
    private JSONObject connect(String overrides) throws Exception {
        call("configure", config(overrides));
        await("resolve " + PLUGIN + ".configure");
        call("connect", "{}");
        JSONObject state = json(await("resolve " + PLUGIN + ".connect"));
        await("event " + PLUGIN + ".stateChanged {\"phase\":\"connected\"");
        return state;
    }

    private void call(String method, String options) throws Exception {
        seen.addAll(web.call(PLUGIN, method, options));
    }

    /** The first line (from now on) starting with the prefix, waiting up to 3 s for it; earlier lines are dropped. */
    private String await(String prefix) throws Exception {
        // Scans, then idles 20 ms and rescans, for 150 rounds (3000 ms of looper time) before
        // failing with the unconsumed lines.
        for (int waited = 0; waited < 3000; waited += 20) {
            for (int i = 0; i < seen.size(); i++) {
                if (seen.get(i).startsWith(prefix)) {
                    String line = seen.get(i);
                    seen.subList(0, i + 1).clear();
                    return line;
                }
            }
            seen.addAll(web.idle(20));
        }
        fail("no line " + prefix + " in " + seen);
        // Not reached, since fail throws, but the method needs a return.
        return null;
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Same 3000 ms budget in 20 ms steps; the final assert gives a plain failure if the
        // condition never held.
        for (int waited = 0; waited < 3000 && !condition.getAsBoolean(); waited += 20) seen.addAll(web.idle(20));
        assertTrue(condition.getAsBoolean());
    }

    private static JSONObject json(String line) throws Exception {
        // Lines are "kind Plugin.member {json}", so the payload starts at the first brace; only
        // used on lines that carry one.
        return new JSONObject(line.substring(line.indexOf('{')));
    }
}
