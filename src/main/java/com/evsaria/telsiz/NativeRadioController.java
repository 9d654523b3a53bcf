/*
 * Turns hardware key intents, key events, rotary steps and named actions into push-to-talk,
 * channel-switch, channel-audio and emergency operations, and posts the push-to-talk, switch and
 * emergency requests to the server as JSON. All state is static and shared under stateLock. Each
 * background task captures an epoch counter and checks it again before writing, so a press, switch
 * or emergency that a newer one has overtaken drops its result. updateMediaContext must supply the
 * server URL, token and active channel before any action passes the readiness checks. A granted
 * press starts heartbeat and maximum-talk timers, and every release path cancels them.
 */
package com.evsaria.telsiz;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Handles push-to-talk, channel switching and emergency requests coming from
 * Android Auto and hardware keys, posting them straight to the radio server.
 */
abstract class NativeRadioController {

    /**
     * Guards the compound reads and writes of the push-to-talk, preview and switch fields, the
     * three ScheduledFuture fields and recentRequestIds; the volatile fields alone do not make
     * check-then-set sequences atomic.
     */
    private static final Object stateLock = new Object();
    /**
     * Every network call in this class is handed to this hub, through a method named for the kind
     * of operation: press, release, channel switch, emergency or heartbeat.
     */
    private static final ExecutorHub dispatcher = new ExecutorHub();
    /**
     * Single thread that fires the 2-second heartbeat and the maximum-talk timeout for the current
     * floor.
     */
    private static final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * Separate single thread for the 500 ms channel-preview settle timer, so preview timing runs
     * apart from the floor timers.
     */
    private static final ScheduledExecutorService previewScheduler =
        Executors.newSingleThreadScheduledExecutor();
    /**
     * Seeded with wall-clock milliseconds; nextSequence keeps every value it hands out strictly
     * increasing.
     */
    private static final AtomicLong sequenceClock =
        new AtomicLong(System.currentTimeMillis());
    /**
     * Incremented when the server URL or token changes or native control is turned off; emergency
     * tasks stop once it no longer matches the value they captured.
     */
    private static final AtomicLong mediaEpoch = new AtomicLong();
    /**
     * Incremented by each accepted channel switch and by a credential change; a switch response is
     * applied only while its captured value is still current.
     */
    private static final AtomicLong channelSwitchEpoch = new AtomicLong();
    /**
     * Incremented by each rotary step, by each switch attempt and when native control is disabled,
     * so an older preview timer finds a mismatch and does nothing.
     */
    private static final AtomicLong previewEpoch = new AtomicLong();
    /**
     * Incremented by every press, every release and every forced release; async push-to-talk
     * results compare their captured operationId with it to learn whether they still apply.
     */
    private static final AtomicLong pttEpoch = new AtomicLong();
    /**
     * Insertion-ordered set of recent channel-select request ids, trimmed to 64 by rememberRequest
     * and touched only under stateLock.
     */
    private static final LinkedHashMap<String, Boolean>
        recentRequestIds = new LinkedHashMap<>();

    private static volatile boolean nativeControlEnabled;
    private static volatile String serverBaseUrl;
    private static volatile String authToken;
    private static volatile String activeChannelId;
    private static volatile String activeChannelName;
    /**
     * Non-null while a switch request is in flight; presses are refused until it clears.
     */
    private static volatile String pendingChannelId;
    /**
     * Channel shown by rotary or channel-key steps but not yet switched to; cleared when the
     * settle timer fires or a switch starts.
     */
    private static volatile String previewChannelId;
    private static volatile boolean talkAvailable;
    private static volatile boolean mediaReady;
    /**
     * Both start as true, so presses are refused until updateMediaContext or a switch response
     * clears them.
     */
    private static volatile boolean pttRestricted = true;
    private static volatile boolean channelLocked = true;
    private static volatile boolean takeOverAllowed;
    private static volatile boolean pttPressed;
    /**
     * Set as soon as a press is sent, before the server answers; floorGranted and pttPressed
     * become true only on a grant that carries a lease.
     */
    private static volatile boolean pttActive;
    private static volatile boolean floorGranted;
    private static volatile boolean channelAudioMuted;
    /**
     * Together with hardwareKey, records which hardware key is holding a hold-mode transmission,
     * so key repeats and releases from other keys are ignored.
     */
    private static volatile boolean hardwareHoldActive;
    /**
     * Set when a release arrives while the press is still waiting for the server; the grant
     * handler then releases at once.
     */
    private static volatile boolean releaseRequested;
    private static volatile String pttMode = "ptt";
    private static volatile long lastEmergencyMillis;
    private static volatile String hardwareKey;
    private static volatile int lastRotaryDirection;
    private static volatile long lastRotaryMillis;
    /**
     * Lease returned in the server's floor grant; heartbeats must quote it, and releases send it
     * when present.
     */
    private static volatile String pttLeaseId;
    /**
     * Source of the current press, reused for its release so both requests report the same source.
     */
    private static volatile String pendingPttSource;
    /**
     * Consecutive heartbeat failures for the current lease; the third one releases the floor.
     */
    private static volatile int heartbeatFailures;
    private static volatile List<RadioMediaBrowserService.CatalogChannel> channelList =
        Collections.emptyList();
    /**
     * Not volatile; read and replaced under stateLock, apart from the direct writes in
     * startFloorTimers and cancelFloorTimers.
     */
    private static ScheduledFuture previewFuture;
    private static ScheduledFuture heartbeatFuture;
    private static ScheduledFuture maxTalkFuture;

    /**
     * Maps the known push-to-talk broadcast actions to a ptt1 press or release and the channel
     * intents to rotary steps; a null or unknown action returns false so the caller can handle the
     * intent itself.
     */
    static boolean handleHardwareIntent(String action) {
        if (action == null) {
            return false;
        }
        switch (action) {
            case "com.zello.ptt.down":
            case "com.zello.intent.buttonExtra1.down":
            case "android.intent.action.ptt.down":
            case "unipro.hotkey.ptt.down":
                return handleHardwareKey("ptt1", "press");
            case "com.zello.ptt.up":
            case "com.zello.intent.buttonExtra1.up":
            case "android.intent.action.ptt.up":
            case "unipro.hotkey.ptt.up":
                return handleHardwareKey("ptt1", "release");
            case "com.zello.intent.channelUp":
                return handleRotary(1);
            case "com.zello.intent.channelDown":
                return handleRotary(-1);
            default:
                return false;
        }
    }

    /**
     * With an action, only the first ACTION_DOWN (repeat count 0) runs it, and later repeats and
     * the ACTION_UP are consumed without effect. Without an action the key acts as push-to-talk:
     * in "ptt" mode down presses and up releases; in "toggle" mode only down counts, and it
     * releases when pttPressed is true. Example: toggle mode with pttPressed true, so down sends
     * requestPtt(false).
     */
    static boolean handleKeyEvent(KeyEvent event, String action) {
        if (!isAvailable()) {
            return false;
        }
        if (action != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
                return handleAction(action, null);
            }
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN
            && event.getRepeatCount() == 0) {
            requestPtt(
                !"toggle".equals(pttMode) || !pttPressed,
                false,
                "hardware");
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP
            && !"toggle".equals(pttMode)) {
            requestPtt(false, false, "hardware");
        }
        return true;
    }

    /**
     * Debounces by direction: a second +1 within 150 ms of the last +1 is logged, ignored and
     * still reported as handled, while a step in the other direction always passes. The timestamp
     * uses elapsedRealtime, so wall-clock changes do not affect it.
     */
    private static boolean handleRotary(int direction) {
        if (!isAvailable()) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        synchronized (stateLock) {
            if (lastRotaryDirection == direction
                && now - lastRotaryMillis < 150) {
                Log.d(
                    "AcmeNativeRadio",
                    "Ignored duplicate m3_h rotary direction=" + direction);
                return true;
            }
            lastRotaryDirection = direction;
            lastRotaryMillis = now;
        }
        Log.i(
            "AcmeNativeRadio",
            "m3_h rotary direction=" + direction + "; switching channel");
        return handleAction(
            direction > 0 ? "channel-next" : "channel-previous",
            null);
    }

    static boolean handleAction(String action, String argument) {
        return dispatchAction(action, argument, null);
    }

    /**
     * requestId matters only for channel-select, where it deduplicates repeats; a blank argument
     * is consumed without effect. ptt-toggle uses isPttHeld, so a press still waiting for the
     * server counts as held and the toggle releases it. Every branch except default returns true,
     * including those whose request is later dropped because the state does not allow it.
     */
    static boolean dispatchAction(
        String action,
        String argument,
        String requestId) {
        if (!isAvailable()) {
            return false;
        }
        switch (action) {
            case "sos":
                sendEmergency();
                return true;
            case "channel-previous":
                cycleChannel(-1);
                return true;
            case "channel-next":
                cycleChannel(1);
                return true;
            case "ptt-start":
                requestPtt(true, false, "android-auto");
                return true;
            case "ptt-stop":
                requestPtt(false, false, "android-auto");
                return true;
            case "ptt-toggle":
                requestPtt(!isPttHeld(), false, "android-auto");
                return true;
            case "ptt-takeover":
                requestPtt(true, true, "android-auto");
                return true;
            case "channel-select":
                if (argument != null && !argument.trim().isEmpty()) {
                    switchChannel(argument.trim(), requestId);
                }
                return true;
            case "channel-audio-toggle":
                // The mute toggle stays local: it flips the flag and pushes it to the audio
                // engine, the media browser and the runtime service without contacting the server.
                channelAudioMuted = !channelAudioMuted;
                NativeRtcEngine.setOutputMutedFromApp(channelAudioMuted);
                RadioMediaBrowserService.setAutoplayBlocked(channelAudioMuted);
                NativeChannelRuntimeService.setTalking(channelAudioMuted);
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks only that context and flags are present; isAvailable adds the task-removal and
     * foreground-activity checks used at the entry points.
     */
    private static boolean isReady() {
        return nativeControlEnabled
            && talkAvailable
            && mediaReady
            && serverBaseUrl != null
            && authToken != null
            && activeChannelId != null;
    }

    static boolean isFloorGranted() {
        synchronized (stateLock) {
            return floorGranted;
        }
    }

    static boolean isTalkingOrPending() {
        synchronized (stateLock) {
            return pttActive || floorGranted;
        }
    }

    /**
     * Also counts pttPressed, which updateMediaContext can set from app state even when no native
     * press is in flight.
     */
    private static boolean isPttHeld() {
        synchronized (stateLock) {
            return pttPressed || pttActive || floorGranted;
        }
    }

    /**
     * Returns false only for a requestId already seen. A null id always passes and is not stored.
     * After insertion the oldest entries are evicted until 64 remain, so the 65th distinct id
     * removes the first. Must run under stateLock, because LinkedHashMap is not thread-safe.
     */
    private static boolean rememberRequest(String requestId) {
        if (requestId == null) {
            return true;
        }
        if (recentRequestIds.containsKey(requestId)) {
            return false;
        }
        recentRequestIds.put(requestId, Boolean.TRUE);
        while (recentRequestIds.size() > 64) {
            String oldest = recentRequestIds.keySet().iterator().next();
            recentRequestIds.remove(oldest);
        }
        return true;
    }

    /**
     * Strictly increasing even within one millisecond or after the clock steps back: with current
     * 1000 and now 1000 the result is 1001; with now 1500 it is 1500.
     */
    private static long nextSequence() {
        return sequenceClock.updateAndGet(
            current -> Math.max(System.currentTimeMillis(), current + 1));
    }

    private static String normalizeBaseUrl(String url) {
        String value = trimToNull(url);
        if (value == null) {
            return null;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Reads the URL and token into locals once, so a concurrent updateMediaContext cannot mix an
     * old URL with a new token in one request. The body is sent in fixed-length mode, the response
     * is read from the input stream on 2xx and from the error stream otherwise, and the connection
     * is disconnected in every case. A non-2xx status becomes an HttpStatusException carrying the
     * code and body. An empty 2xx body yields an empty JSONObject. Network IOExceptions propagate
     * unchanged.
     */
    private static JSONObject postJson(String path, JSONObject payload)
        throws Exception {
        String baseUrl = serverBaseUrl;
        String token = authToken;
        if (baseUrl == null || token == null) {
            throw new IllegalStateException("native_radio_context_missing");
        }

        HttpURLConnection connection =
            (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        int status;
        String response;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            status = connection.getResponseCode();
            response = readStream(
                status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());
        } finally {
            connection.disconnect();
        }
        if (status < 200 || status >= 300) {
            throw new HttpStatusException(
                status,
                "HTTP " + status + (response.isEmpty() ? "" : ": " + response));
        }
        return response.isEmpty() ? new JSONObject() : new JSONObject(response);
    }

    private static JSONObject postWithRetry(
        String path,
        JSONObject payload,
        int attempts) throws Exception {
        return postWithRetryWhile(path, payload, attempts, () -> true);
    }

    /**
     * Checks shouldContinue before each attempt and throws CancellationException once it turns
     * false. A status below 500 is thrown at once because repeating it would not help. A 5xx or
     * other failure is retried after a linear backoff. Example with attempts 3: try, wait 150 ms,
     * try, wait 300 ms, try, then throw the last error. An attempts value of 0 or less still makes
     * one attempt.
     */
    private static JSONObject postWithRetryWhile(
        String path,
        JSONObject payload,
        int attempts,
        BooleanSupplier shouldContinue) throws Exception {
        Exception lastError = null;
        for (int attempt = 1; attempt <= Math.max(1, attempts); attempt++) {
            if (!shouldContinue.getAsBoolean()) {
                throw new CancellationException();
            }
            try {
                return postJson(path, payload);
            } catch (Exception error) {
                lastError = error;
                if (error instanceof HttpStatusException
                    && ((HttpStatusException) error).statusCode < 500) {
                    throw error;
                }
                if (attempt >= attempts) {
                    throw error;
                }
                try {
                    Thread.sleep(attempt * 150L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw interrupted;
                }
            }
        }
        throw lastError != null
            ? lastError
            : new IllegalStateException("ptt_request_failed");
    }

    private static String operationIdFor(long operationId) {
        return "native-ptt-" + operationId;
    }

    /**
     * Joins lines without line separators, which is harmless for a JSON body. A null stream, as
     * getErrorStream can return, gives an empty string.
     */
    private static String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Decides everything under stateLock and captures a snapshot (channel, lease, sequence, new
     * operationId) for the async request. Presses mark pttActive optimistically and wait for the
     * grant. Releases clear local state and silence the microphone at once, then tell the server.
     * Because every accepted call increments pttEpoch, any in-flight result from an earlier press
     * finds a mismatch and is discarded.
     */
    private static void requestPtt(
        boolean pressed,
        boolean takeOver,
        String source) {
        final String channelId;
        final String previousLease;
        final long sequence;
        final long operationId;
        final String requestSource;
        final boolean playCue;
        synchronized (stateLock) {
            if (!isReady()) {
                return;
            }
            // Only presses are blocked by a phone call, a pending channel switch, a locked or
            // restricted channel, or a takeover the channel does not permit. A release must always
            // get through so the floor can be freed.
            if (pressed && (NativeRtcEngine.isPhoneCallActive()
                || pendingChannelId != null
                || channelLocked
                || pttRestricted
                || (takeOver && !takeOverAllowed))) {
                return;
            }
            if (pressed) {
                // A second press while one is active or granted is dropped unless it is a
                // takeover; a takeover goes ahead and supersedes the earlier press through the
                // epoch increment below.
                if ((pttActive || floorGranted) && !takeOver) {
                    return;
                }
                pttActive = true;
                playCue = false;
                pendingPttSource = source;
                previousLease = null;
                requestSource = source;
            } else {
                // Nothing held means nothing to release, for example a duplicate key-up.
                if (!pttActive && !floorGranted && !pttPressed) {
                    return;
                }
                // The press is still waiting for the server; release once it is granted.
                if (pttActive && !floorGranted && !pttPressed && pttLeaseId == null) {
                    releaseRequested = true;
                    hardwareHoldActive = false;
                    hardwareKey = null;
                    return;
                }
                // The release cue plays only if the floor had been granted or marked pressed, so
                // releasing a press the server never answered is silent.
                previousLease = pttLeaseId;
                playCue = floorGranted || pttPressed;
                // The release is reported under the press's source, not the caller's, when a press
                // source is recorded.
                requestSource = pendingPttSource != null
                    ? pendingPttSource
                    : source;
                pttActive = false;
                floorGranted = false;
                pttPressed = false;
                releaseRequested = false;
                pttLeaseId = null;
                pendingPttSource = null;
                heartbeatFailures = 0;
                cancelFloorTimers();
            }
            channelId = activeChannelId;
            sequence = nextSequence();
            // Incremented for releases too, which invalidates an in-flight press so its late grant
            // is handed back rather than opening the microphone.
            operationId = pttEpoch.incrementAndGet();
        }

        // Release effects happen here rather than after the server replies, so the microphone
        // closes immediately even when the server is slow or unreachable.
        if (!pressed) {
            NativeRtcEngine.requestMicActive(false);
            RadioMediaBrowserService.setDucked(false);
            RadioMediaBrowserService.setTalking(false);
            if (playCue) {
                NativeCuePlayer.pttCueWithSource(
                    false,
                    "native-ptt-" + sequence,
                    channelId,
                    operationId,
                    requestSource);
            }
        }
        Runnable request = () -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("channelId", channelId);
                payload.put("sequence", sequence);
                payload.put("source", requestSource);
                payload.put("operationId", operationIdFor(operationId));
                if (pressed && takeOver) {
                    payload.put("takeOver", true);
                }
                if (!pressed && previousLease != null) {
                    payload.put("leaseId", previousLease);
                }
                // A press stops retrying once a newer operation has changed pttEpoch; a release
                // keeps retrying for all 3 attempts whatever happens locally.
                JSONObject response = postWithRetryWhile(
                    pressed ? "/ptt/press" : "/ptt/release",
                    payload,
                    3,
                    () -> !pressed || operationId == pttEpoch.get());
                // Denial resets state only if this press is still current and the channel
                // unchanged; otherwise a newer operation owns the flags.
                if (pressed && !response.optBoolean("allowed", false)) {
                    synchronized (stateLock) {
                        if (operationId != pttEpoch.get()
                            || !channelId.equals(activeChannelId)) {
                            return;
                        }
                        pttActive = false;
                        floorGranted = false;
                        releaseRequested = false;
                        pttPressed = false;
                        pttLeaseId = null;
                        cancelFloorTimers();
                    }
                    NativeRtcEngine.requestMicActive(false);
                    RadioMediaBrowserService.setDucked(false);
                    RadioMediaBrowserService.setTalking(false);
                    Log.w(
                        "AcmeNativeRadio",
                        "Native PTT denied reason="
                            + response.optString("reason", "unknown"));
                    return;
                }
                // A successful release clears state again only when no newer operation has started
                // since, because the release already cleared it locally.
                if (!pressed) {
                    synchronized (stateLock) {
                        if (operationId != pttEpoch.get()
                            || !channelId.equals(activeChannelId)) {
                            return;
                        }
                        pttActive = false;
                        floorGranted = false;
                        releaseRequested = false;
                        pttPressed = false;
                        pttLeaseId = null;
                        cancelFloorTimers();
                    }
                    NativeRtcEngine.requestMicActive(false);
                    RadioMediaBrowserService.setDucked(false);
                    RadioMediaBrowserService.setTalking(false);
                    return;
                }

                JSONObject floor = response.optJSONObject("floor");
                // The lease sits under floor.leaseId; a missing floor object or a blank id yields
                // null.
                String newLeaseId = floor == null
                    ? null
                    : trimToNull(floor.optString("leaseId", null));
                boolean keepFloor;
                boolean releaseImmediately;
                synchronized (stateLock) {
                    // The grant is kept only if no newer operation has run, the press is still
                    // active and the channel has not changed; otherwise the grant goes back to the
                    // server with its lease so the floor is not left held.
                    keepFloor = operationId == pttEpoch.get()
                        && pttActive
                        && channelId.equals(activeChannelId);
                    if (!keepFloor) {
                        // The grant arrived for a superseded press; hand it back.
                        floorGranted = false;
                        pttPressed = false;
                        pttLeaseId = null;
                        cancelFloorTimers();
                        NativeRtcEngine.requestMicActive(false);
                        releaseStaleGrant(
                            channelId,
                            requestSource,
                            newLeaseId);
                        return;
                    } else {
                        floorGranted = true;
                        pttPressed = true;
                        pttLeaseId = newLeaseId;
                        // Takes over a release that arrived while the press was pending; the lease
                        // is stored first so the release below can quote it.
                        releaseImmediately = releaseRequested;
                        releaseRequested = false;
                        heartbeatFailures = 0;
                        // A grant with no lease can be neither renewed nor released by lease, so
                        // it is handed back at once and the press is treated as failed.
                        if (pttLeaseId == null) {
                            floorGranted = false;
                            pttActive = false;
                            releaseRequested = false;
                            pttPressed = false;
                            cancelFloorTimers();
                            NativeRtcEngine.requestMicActive(false);
                            releaseStaleGrant(
                                channelId,
                                requestSource,
                                null);
                            Log.e(
                                "AcmeNativeRadio",
                                "Native PTT grant missing floor lease");
                            return;
                        }
                        // Runs under stateLock, which guards the future fields that
                        // startFloorTimers replaces.
                        startFloorTimers(
                            channelId,
                            requestSource,
                            pttLeaseId,
                            takeOver);
                    }
                }
                if (releaseImmediately) {
                    // This release now finds floorGranted true and pttLeaseId set, so it takes the
                    // normal path and sends the lease to /ptt/release.
                    requestPtt(false, false, requestSource);
                    return;
                }
                RadioMediaBrowserService.setTalking(true);
                // Checks ownership twice, before waiting for the audio route and again once it is
                // ready, because the user may release or be superseded during either wait.
                Runnable openWhenRouteReady = () -> {
                    boolean stillHoldingFloor;
                    synchronized (stateLock) {
                        stillHoldingFloor = operationId == pttEpoch.get()
                            && pttActive
                            && floorGranted
                            && Objects.equals(activeChannelId, channelId);
                    }
                    if (!stillHoldingFloor) {
                        return;
                    }
                    AudioSessionManagerPlugin.whenCurrentRouteReady(() -> {
                        synchronized (stateLock) {
                            if (operationId != pttEpoch.get()
                                || !pttActive
                                || !floorGranted) {
                                return;
                            }
                        }
                        NativeRtcEngine.requestMicActive(true);
                    });
                };
                // Without a cue to wait for, open the microphone right away.
                if (!NativeCuePlayer.pttCueWithCallback(
                    true,
                    "native-ptt-" + sequence,
                    channelId,
                    operationId,
                    requestSource,
                    openWhenRouteReady).accepted) {
                    openWhenRouteReady.run();
                }
            } catch (Exception error) {
                // A press cancelled by postWithRetryWhile also lands here, but cancellation
                // happens only after pttEpoch has moved, so it returns at the epoch check without
                // touching state.
                synchronized (stateLock) {
                    if (operationId != pttEpoch.get()
                        || !channelId.equals(activeChannelId)) {
                        return;
                    }
                    // After a failed release, pttActive is already false from the synchronous
                    // step, so only a press has to clear it here.
                    if (pressed) {
                        pttActive = false;
                    }
                    floorGranted = false;
                    releaseRequested = false;
                    pttPressed = false;
                    pttLeaseId = null;
                    cancelFloorTimers();
                }
                NativeRtcEngine.requestMicActive(false);
                RadioMediaBrowserService.setDucked(false);
                RadioMediaBrowserService.setTalking(false);
                Log.e("AcmeNativeRadio", "Native PTT request failed", error);
            }
        };
        // A press runs only if its epoch is still current when the dispatcher reaches it; a
        // release always runs.
        if (pressed) {
            dispatcher.executeIfTrueOnPress(
                () -> operationId == pttEpoch.get(),
                request);
        } else {
            dispatcher.executeOnRelease(request);
        }
    }

    /**
     * Renews the lease with a renewalOnly press. It stops the timers if this lease is no longer
     * the one held on the active channel. A denial, or a 401 or 409, releases the floor at once.
     * Other failures count, and the third in a row releases with a timeout reason: with no answer
     * at 2, 4 and 6 seconds, the floor is dropped after the third failure. A successful renewal
     * resets the count only if the lease is still current.
     */
    private static void sendFloorHeartbeat(
        String channelId,
        String source,
        String leaseId) {
        final long sequence;
        final long operationId;
        synchronized (stateLock) {
            if (!floorGranted
                || !pttActive
                || !leaseId.equals(pttLeaseId)
                || !channelId.equals(activeChannelId)) {
                cancelFloorTimers();
                return;
            }
            sequence = nextSequence();
            operationId = pttEpoch.get();
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("channelId", channelId);
            payload.put("sequence", sequence);
            payload.put("source", source);
            payload.put("operationId", operationIdFor(operationId));
            payload.put("renewalOnly", true);
            payload.put("leaseId", leaseId);
            JSONObject response = postJson("/ptt/press", payload);
            if (!response.optBoolean("allowed", false)) {
                failIfCurrent(operationId, leaseId, "ptt-heartbeat-denied");
            } else {
                synchronized (stateLock) {
                    if (leaseId.equals(pttLeaseId)) {
                        heartbeatFailures = 0;
                    }
                }
            }
        } catch (Exception error) {
            boolean terminal = error instanceof HttpStatusException
                && (((HttpStatusException) error).statusCode == 401
                || ((HttpStatusException) error).statusCode == 409);
            if (terminal) {
                failIfCurrent(
                    operationId,
                    leaseId,
                    "ptt-heartbeat-rejected");
                return;
            }
            boolean escalate;
            synchronized (stateLock) {
                if (floorGranted && pttActive && leaseId.equals(pttLeaseId)) {
                    heartbeatFailures++;
                    escalate = heartbeatFailures >= 3;
                } else {
                    escalate = false;
                }
            }
            if (escalate) {
                failIfCurrent(
                    operationId,
                    leaseId,
                    "ptt-heartbeat-timeout");
            }
        }
    }

    static void setNativeControlEnabled(boolean enabled) {
        // A removed task forces the disabled path whatever the caller asked for.
        enabled = enabled && !TaskRemovalState.isTaskRemoved();
        if (!enabled) {
            // Incrementing mediaEpoch stops pending emergency tasks and their retries and result
            // reports.
            mediaEpoch.incrementAndGet();
            forceRelease("native-control-disabled");
        }
        nativeControlEnabled = enabled;
        if (!enabled) {
            synchronized (stateLock) {
                hardwareHoldActive = false;
                hardwareKey = null;
                pttActive = false;
                floorGranted = false;
                releaseRequested = false;
                pttLeaseId = null;
                // Clearing pendingChannelId makes an in-flight switch drop its response, since
                // completion requires the pending id to still match.
                pendingChannelId = null;
                previewChannelId = null;
                previewEpoch.incrementAndGet();
                if (previewFuture != null) {
                    previewFuture.cancel(false);
                }
                previewFuture = null;
            }
            NativeRtcEngine.requestMicActive(false);
        }
    }

    /**
     * Native controls act only while the app's activity is not resumed and the task still exists,
     * on top of the readiness checks.
     */
    private static boolean isAvailable() {
        return !TaskRemovalState.isTaskRemoved()
            && !MainActivity.isActivityResumed()
            && isReady();
    }

    /**
     * Always called under stateLock. Heartbeats start after 2 seconds and then run 2 seconds after
     * each one ends, handed to the dispatcher. The maximum-talk timer releases the floor after 60
     * seconds, or 240 for a takeover.
     */
    private static void startFloorTimers(
        String channelId,
        String source,
        String leaseId,
        boolean takeOver) {
        cancelFloorTimers();
        heartbeatFailures = 0;
        heartbeatFuture = scheduler.scheduleWithFixedDelay(
            () -> dispatcher.postOnce(
                () -> sendFloorHeartbeat(channelId, source, leaseId)),
            2,
            2,
            TimeUnit.SECONDS);
        maxTalkFuture = scheduler.schedule(
            () -> forceRelease("maximum-talk-duration"),
            takeOver ? 240 : 60,
            TimeUnit.SECONDS);
    }

    private static void switchChannel(String channelId, String requestId) {
        // -1 disables the preview-epoch check, so a direct selection is never skipped as a stale
        // preview.
        switchChannelInternal(channelId, requestId, -1L);
    }

    private static void switchChannelInternal(
        String channelId,
        String requestId,
        long expectedPreviewEpoch) {
        final RadioMediaBrowserService.CatalogChannel selected;
        final long epoch;
        // A timer-driven call passes the preview epoch it was scheduled under and gives up if a
        // newer step has moved it. Any switch attempt cancels the pending preview, even one that
        // the checks below then ignore.
        synchronized (stateLock) {
            if (expectedPreviewEpoch >= 0
                && expectedPreviewEpoch != previewEpoch.get()) {
                return;
            }
            previewChannelId = null;
            previewEpoch.incrementAndGet();
            if (previewFuture != null) {
                previewFuture.cancel(false);
            }
            previewFuture = null;
            // Ignores switching to the current channel, to one already pending, or for a repeated
            // requestId. A null requestId is never deduplicated.
            if (!isReady()
                || (channelId.equals(activeChannelId) && pendingChannelId == null)
                || channelId.equals(pendingChannelId)
                || !rememberRequest(requestId)) {
                return;
            }
            RadioMediaBrowserService.CatalogChannel target = null;
            for (RadioMediaBrowserService.CatalogChannel candidate : channelList) {
                if (candidate.id.equals(channelId)) {
                    target = candidate;
                    break;
                }
            }
            selected = target;
            // Unknown channels and channels needing location go through channel entry.
            if (selected == null
                || (selected.requiresLocationPermission
                && !HardwareKeyEventsPlugin.hasLocationPermission())) {
                RadioMediaBrowserService.setTalkStatus(TextIds.channelEntryRequired);
                HardwareKeyEventsPlugin.requestChannelEntry(channelId, requestId);
                return;
            }
            // Setting the pending id blocks new presses until the server answers.
            pendingChannelId = channelId;
            epoch = channelSwitchEpoch.incrementAndGet();
        }

        // The floor is released before the switch request so no transmission carries over to the
        // new channel.
        forceRelease("channel-switch");
        // The condition is checked when the task runs, so a switch superseded in the queue never
        // reaches the server.
        dispatcher.executeIfTrueOnChannelSwitch(
            () -> epoch == channelSwitchEpoch.get()
                && channelId.equals(pendingChannelId)
                && isReady(),
            () -> {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("operationId", "native-channel-switch-" + epoch);
                    JSONObject response = postJson(
                        "/channels/" + encodeSegment(channelId) + "/switch",
                        payload);
                    synchronized (stateLock) {
                        if (epoch != channelSwitchEpoch.get()
                            || !channelId.equals(pendingChannelId)) {
                            return;
                        }
                        activeChannelId = channelId;
                        JSONObject pttControl =
                            response.optJSONObject("pttControl");
                        // Talk stays restricted if the channel is locked or the server says
                        // talkAllowed is false. Without pttControl, only the lock counts, and
                        // takeover is off. Example: unlocked with pttControl {talkAllowed:true,
                        // canTakeOver:false} gives pttRestricted false and takeOverAllowed false.
                        pttRestricted = channelLocked || (pttControl != null
                            && !pttControl.optBoolean("talkAllowed", false));
                        takeOverAllowed = pttControl != null
                            && pttControl.optBoolean("canTakeOver", false);
                        activeChannelName = selected != null
                            ? selected.name
                            : null;
                        pttPressed = false;
                        pttActive = false;
                        floorGranted = false;
                        pttLeaseId = null;
                        pendingChannelId = null;
                    }
                    NativeRtcEngine.requestMicActive(false);
                    NativeRtcEngine.updateChannelStatic(
                        activeChannelId,
                        activeChannelName);
                    NativeCuePlayer.switchChannel(
                        requestId,
                        channelId,
                        epoch,
                        "android-auto");
                    RadioMediaBrowserService.applyPluginState(
                        activeChannelId,
                        activeChannelName,
                        !pttRestricted);
                    NativeChannelRuntimeService.setChannelName(
                        activeChannelName);
                } catch (Exception error) {
                    // Clearing pendingChannelId on failure lets the same channel be chosen again,
                    // since a matching pending id would otherwise be ignored.
                    synchronized (stateLock) {
                        if (epoch != channelSwitchEpoch.get()
                            || !channelId.equals(pendingChannelId)) {
                            return;
                        }
                        pendingChannelId = null;
                    }
                    RadioMediaBrowserService.setTalkStatus(TextIds.channelSwitchFailed);
                    Log.e(
                        "AcmeNativeRadio",
                        "Native channel switch failed",
                        error);
                }
            });
    }

    /**
     * Steps from the preview channel, else the pending channel, else the active one. An anchor
     * missing from the list starts at index 0, and floorMod wraps: with 5 channels, index 0 and
     * delta -1 gives 4. Each step restarts the 500 ms timer, so only the channel left in place for
     * half a second is switched to. The preview event is emitted after the lock is released.
     */
    private static void cycleChannel(int delta) {
        final RadioMediaBrowserService.CatalogChannel preview;
        synchronized (stateLock) {
            List<RadioMediaBrowserService.CatalogChannel> channels =
                channelList;
            if (!isReady() || channels.isEmpty()) {
                return;
            }
            String anchor = previewChannelId != null
                ? previewChannelId
                : pendingChannelId != null ? pendingChannelId : activeChannelId;
            int index = -1;
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).id.equals(anchor)) {
                    index = i;
                    break;
                }
            }
            int next = index < 0
                ? 0
                : Math.floorMod(index + delta, channels.size());
            preview = channels.get(next);
            previewChannelId = preview.id;
            long epoch = previewEpoch.incrementAndGet();
            if (previewFuture != null) {
                previewFuture.cancel(false);
            }
            // Switch only after the selection has settled for a moment.
            previewFuture = previewScheduler.schedule(() -> {
                synchronized (stateLock) {
                    if (epoch != previewEpoch.get()
                        || !preview.id.equals(previewChannelId)) {
                        return;
                    }
                    // The timer clears its own future and preview here, then passes its epoch, so
                    // a step taken before switchChannelInternal locks makes that call return
                    // early.
                    previewChannelId = null;
                    previewFuture = null;
                }
                switchChannelInternal(preview.id, null, epoch);
            }, 500, TimeUnit.MILLISECONDS);
        }
        HardwareKeyEventsPlugin.emitChannelPreview(preview.id, preview.name);
    }

    /**
     * Throttled to one per 1.5 seconds of wall-clock time, with a fresh requestId for each. The
     * captured mediaEpoch guards the dispatch, both attempts and the result report, so disabling
     * native control or changing credentials stops it. accepted:true reports "accepted" and any
     * other 2xx reports "rejected"; a status below 500 reports "rejected", and a 5xx, network
     * error or cancellation reports "failed".
     */
    private static void sendEmergency() {
        final String requestId = "native-emergency-" + UUID.randomUUID();
        final String channelId;
        final long epoch;
        synchronized (stateLock) {
            long now = System.currentTimeMillis();
            if (!isReady()
                || activeChannelId == null
                || now - lastEmergencyMillis < 1500) {
                return;
            }
            lastEmergencyMillis = now;
            channelId = activeChannelId;
            epoch = mediaEpoch.get();
        }
        BooleanSupplier epochMatches =
            () -> nativeControlEnabled && epoch == mediaEpoch.get();
        dispatcher.executeIfTrueOnEmergency(epochMatches, () -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("requestId", requestId);
                JSONObject response = postWithRetryWhile(
                    "/channels/" + encodeSegment(channelId)
                        + "/emergency",
                    payload,
                    2,
                    epochMatches);
                HardwareKeyEventsPlugin.reportEmergencyResult(
                    requestId,
                    channelId,
                    response.optBoolean("accepted", false)
                        ? "accepted"
                        : "rejected",
                    epochMatches);
            } catch (Exception error) {
                String status = error instanceof HttpStatusException
                        && ((HttpStatusException) error).statusCode < 500
                    ? "rejected"
                    : "failed";
                HardwareKeyEventsPlugin.reportEmergencyResult(
                    requestId,
                    channelId,
                    status,
                    epochMatches);
                Log.w(
                    "AcmeNativeRadio",
                    "Native emergency request failed",
                    error);
            }
        });
    }

    /**
     * Null or whitespace-only input gives null; anything else is returned trimmed.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Wraps the list read-only; the reference is replaced, not guarded by stateLock, and readers
     * take a local copy of the reference.
     */
    static void setChannelList(List<RadioMediaBrowserService.CatalogChannel> channels) {
        channelList = Collections.unmodifiableList(channels);
    }

    /**
     * Compares the normalized URL and token with the current ones. A change increments the media
     * and switch epochs and drops any pending switch. A held or pending transmission is
     * force-released when credentials changed, talk becomes unavailable, media is not ready or the
     * active channel changes. That release runs before the new values are stored, so its snapshot
     * captures the old channel and lease. The field writes after the lock are separate volatile
     * stores.
     */
    static void updateMediaContext(
        String baseUrl,
        String token,
        String channelId,
        String channelName,
        boolean available,
        boolean ready,
        boolean requiresPermit,
        boolean locked,
        boolean canTakeOver,
        boolean pttPressedState,
        boolean channelAudioState,
        String nextPttMode,
        boolean cuesEnabled,
        String pressSound,
        String releaseSound,
        double pressVolume,
        double releaseVolume) {
        boolean invalidateMedia;
        String normalizedChannel = trimToNull(channelId);
        synchronized (stateLock) {
            invalidateMedia =
                !Objects.equals(serverBaseUrl, normalizeBaseUrl(baseUrl))
                    || !Objects.equals(authToken, trimToNull(token));
            if (invalidateMedia) {
                mediaEpoch.incrementAndGet();
                channelSwitchEpoch.incrementAndGet();
                pendingChannelId = null;
            }
            invalidateMedia = (pttActive || floorGranted || pttPressed)
                && (invalidateMedia
                || !available
                || !ready
                || !Objects.equals(
                    activeChannelId,
                    normalizedChannel));
        }
        if (invalidateMedia) {
            forceRelease("media-context-invalidated");
        }
        serverBaseUrl = normalizeBaseUrl(baseUrl);
        authToken = trimToNull(token);
        activeChannelId = normalizedChannel;
        activeChannelName = trimToNull(channelName);
        talkAvailable = available;
        mediaReady = ready;
        pttRestricted = requiresPermit;
        channelLocked = locked;
        takeOverAllowed = canTakeOver;
        // A pressed state from the app is accepted only while talk is available and media is
        // ready.
        pttPressed = available && ready && pttPressedState;
        channelAudioMuted = channelAudioState;
        // Any mode other than "toggle", including null, falls back to hold-to-talk "ptt".
        pttMode = "toggle".equals(nextPttMode) ? "toggle" : "ptt";
        NativeCuePlayer.configure(
            cuesEnabled && !channelAudioState,
            pressSound,
            releaseSound,
            pressVolume,
            releaseVolume);
    }

    /**
     * Null-safe and idempotent. cancel(false) does not interrupt a heartbeat that is already
     * running, which is why sendFloorHeartbeat checks the lease itself.
     */
    private static void cancelFloorTimers() {
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
        if (maxTalkFuture != null) {
            maxTalkFuture.cancel(false);
            maxTalkFuture = null;
        }
    }

    /**
     * A caller can capture this value and later pass it to releaseForEpoch so that only that
     * operation is released.
     */
    static long getPttEpoch() {
        return pttEpoch.get();
    }

    private static String encodeSegment(String value) {
        // Uri.encode also percent-encodes '/', so a channel id stays a single path segment.
        return Uri.encode(value);
    }

    /**
     * Carries the HTTP status so callers can treat codes below 500 as final and single out 401 and
     * 409 in heartbeats.
     */
    private static final class HttpStatusException extends Exception {

        final int statusCode;

        HttpStatusException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    /**
     * Hands back a grant this client no longer wants. It is posted without an operationId and
     * without checking local state, and its sequence is taken now so it orders after the press. A
     * lease is sent only when one was granted. Failure is only logged.
     */
    private static void releaseStaleGrant(
        String channelId,
        String source,
        String leaseId) {
        long sequence = nextSequence();
        dispatcher.executeOnRelease(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("channelId", channelId);
                payload.put("sequence", sequence);
                payload.put("source", source);
                if (leaseId != null) {
                    payload.put("leaseId", leaseId);
                }
                postWithRetry("/ptt/release", payload, 3);
            } catch (Exception error) {
                Log.w(
                    "AcmeNativeRadio",
                    "Failed to compensate stale native PTT grant",
                    error);
            }
        });
    }

    /**
     * Releases only while the same operation still holds the same lease, so a late heartbeat
     * failure for an old lease cannot cut off a newer transmission. forceRelease takes stateLock
     * again, which is fine because synchronized is reentrant.
     */
    private static void failIfCurrent(
        long operationId,
        String leaseId,
        String reason) {
        synchronized (stateLock) {
            if (operationId != pttEpoch.get()
                || !leaseId.equals(pttLeaseId)) {
                return;
            }
            forceRelease(reason);
        }
    }

    static void forceRelease(String reason) {
        releaseInternal(reason, null);
    }

    /**
     * Always increments pttEpoch and clears every push-to-talk field, even when nothing is held,
     * which invalidates any in-flight press. The release cue plays only if the floor was granted
     * or pressed. The server is told only when something was held, a channel and press source are
     * known, and the URL and token are set; a pttPressed that came only from updateMediaContext
     * has no source and so sends nothing. With expectedOperationId, the call is skipped once a
     * newer operation has started.
     */
    private static void releaseInternal(
        String reason,
        Long expectedOperationId) {
        final String channelId;
        final String leaseId;
        final long sequence;
        final long operationId;
        final boolean playCue;
        final boolean notify;
        final String releaseSource;
        synchronized (stateLock) {
            if (expectedOperationId != null
                && expectedOperationId != pttEpoch.get()) {
                return;
            }
            notify = pttActive || floorGranted || pttPressed;
            playCue = floorGranted || pttPressed;
            channelId = activeChannelId;
            leaseId = pttLeaseId;
            releaseSource = pendingPttSource;
            sequence = nextSequence();
            operationId = pttEpoch.incrementAndGet();
            hardwareHoldActive = false;
            hardwareKey = null;
            pttActive = false;
            floorGranted = false;
            releaseRequested = false;
            pttPressed = false;
            pttLeaseId = null;
            pendingPttSource = null;
            heartbeatFailures = 0;
            cancelFloorTimers();
        }
        NativeRtcEngine.requestMicActive(false);
        RadioMediaBrowserService.setDucked(false);
        RadioMediaBrowserService.setTalking(false);
        if (playCue && channelId != null) {
            NativeCuePlayer.pttCueWithSource(
                false,
                "native-force-release-" + operationId,
                channelId,
                operationId,
                releaseSource != null ? releaseSource : "android-auto");
        }
        if (!notify || channelId == null
            || releaseSource == null
            || serverBaseUrl == null
            || authToken == null) {
            return;
        }
        dispatcher.executeOnRelease(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("channelId", channelId);
                payload.put("sequence", sequence);
                payload.put("source", releaseSource);
                payload.put(
                    "operationId",
                    operationIdFor(operationId));
                if (leaseId != null) {
                    payload.put("leaseId", leaseId);
                }
                postWithRetry("/ptt/release", payload, 3);
            } catch (Exception error) {
                Log.w(
                    "AcmeNativeRadio",
                    "Failed to release PTT during " + reason,
                    error);
            }
        });
    }

    static void releaseForEpoch(String reason, long operationId) {
        releaseInternal(reason, operationId);
    }

    /**
     * Click events on channel_down, channel_up and sos step channels or send an emergency. For
     * ptt1 and takeover, a click always toggles based on pttPressed. A press or hold_or_repeat is
     * ignored while the same key, or any hold, is already active, so repeats do not toggle again;
     * in toggle mode it flips, otherwise it starts a hold. requestPtt runs while holding
     * stateLock, which it takes again reentrantly.
     */
    static boolean handleHardwareKey(String key, String eventType) {
        if (!isAvailable() || key == null || eventType == null) {
            return false;
        }
        if ("channel_down".equals(key) && "click".equals(eventType)) {
            cycleChannel(-1);
            return true;
        }
        if ("channel_up".equals(key) && "click".equals(eventType)) {
            cycleChannel(1);
            return true;
        }
        if ("sos".equals(key) && "click".equals(eventType)) {
            sendEmergency();
            return true;
        }
        if (!"ptt1".equals(key) && !"takeover".equals(key)) {
            return false;
        }
        boolean click = "click".equals(eventType);
        boolean press = "press".equals(eventType)
            || "hold_or_repeat".equals(eventType);
        boolean release = "release".equals(eventType);
        if (!click && !press && !release) {
            return false;
        }
        boolean takeOver = "takeover".equals(key);
        synchronized (stateLock) {
            if (click) {
                requestPtt(!pttPressed, takeOver, "hardware");
                return true;
            }
            if (press) {
                if (key.equals(hardwareKey) || hardwareHoldActive) {
                    return true;
                }
                hardwareKey = key;
                if ("toggle".equals(pttMode)) {
                    requestPtt(!pttPressed, takeOver, "hardware");
                    return true;
                }
                hardwareHoldActive = true;
                requestPtt(true, takeOver, "hardware");
                return true;
            }
            // A release from a key other than the one that pressed is consumed without effect.
            if (hardwareKey != null && !hardwareKey.equals(key)) {
                return true;
            }
            hardwareKey = null;
            // Toggle mode ends on the next press, not on key-up, and a release with no hold active
            // has nothing to stop; a hold ends with an ordinary release, never a takeover.
            if ("toggle".equals(pttMode) || !hardwareHoldActive) {
                return true;
            }
            hardwareHoldActive = false;
            requestPtt(false, false, "hardware");
        }
        return true;
    }
}
