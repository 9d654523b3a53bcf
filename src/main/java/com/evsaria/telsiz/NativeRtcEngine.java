/*
 * Runs one voice channel natively: a SIP user agent on a WebSocket registers with digest
 * authentication, and once media is wanted a WebRTC peer connection is built, its complete offer
 * goes out in an INVITE, the answer from the 2xx response is applied and acknowledged, and a media
 * binding is POSTed. The session turns "connected" only when ICE has connected and the binding has
 * succeeded. Session state changes under the engine's monitor, and the helpers return Runnables
 * (state delivery, teardown) that callers run after leaving it, so listeners and blocking releases
 * never run under the lock. A loss after the first connect reconnects with backoff; other failures
 * are final. Static hooks let the audio-routing code read route readiness, pause capture and point
 * WebRTC at a new output device.
 */
package com.evsaria.telsiz;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The native voice channel: a SIP user agent over a WebSocket (REGISTER with digest
 * authentication, INVITE carrying the WebRTC offer, ACK, BYE, OPTIONS keep-alive), the WebRTC peer
 * connection, the media binding POST and the health loop. One process-wide instance; session
 * state is guarded by its monitor, and listeners are called outside it.
 */
final class NativeRtcEngine extends WebSocketListener implements PeerConnection.Observer {
    private static final String TAG = "NativeRtcEngine";
    /**
     * Sent as the REGISTER Expires value; sendKeepAlive refreshes once 600 * 500 = 300 000 ms
     * (half the lifetime) have passed since the last successful REGISTER.
     */
    private static final int REGISTER_EXPIRES_S = 600;
    /**
     * Period of the OPTIONS keep-alive, which also gives the SIP round-trip time.
     */
    private static final long KEEP_ALIVE_MS = 15_000L;
    /**
     * Level polling period: 250 ms gives four level reports per second while monitoring is on.
     */
    private static final long LEVEL_INTERVAL_MS = 250L;

    /**
     * Volatile so the static hooks can read it without the class lock; set once by getInstance.
     */
    private static volatile NativeRtcEngine instance;
    /**
     * Set by startMediaLocked and recomputed at the end of each teardown task, so it is false only
     * when no newer peer connection has been started in the meantime.
     */
    private static volatile boolean peerActive;

    // Fields the health loop (HealthPingTask, HealthCallback) reads and writes under this monitor.
    Runnable healthTask;
    /**
     * Starts true; connectedIfReadyLocked clears it when it starts the health task and
     * stopHealthLocked sets it again.
     */
    boolean stopped = true;
    ChannelConfig channelConfig;
    /**
     * Every delayed task here (reconnect, keep-alive, ICE deadline, level polling, health, audio
     * retry) runs on the main looper.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    long pingSentAt;
    /**
     * stopHealthLocked increments it on each stop.
     */
    long pingToken;
    boolean ready;
    /**
     * -1 means no measurement; set from the OPTIONS round trip in handleSipLocked and reset to -1
     * by stopHealthLocked.
     */
    double rttMs = -1d;
    /**
     * elapsedRealtime of the last RTT measurement.
     */
    long rttMeasuredAt;
    Call pingCall;
    /**
     * Carries the SIP WebSocket and the media binding POST.
     */
    final OkHttpClient httpClient = new OkHttpClient();

    private final Context context;
    private final AudioManager audioManager;
    /**
     * One thread, so teardown tasks from failLocked and lostLocked run one after another, in the
     * order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Random random = new Random();
    /**
     * Copy-on-write lists let the delivery Runnables iterate outside the lock while listeners are
     * added or removed from other threads.
     */
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<AudioLevelListener> levelListeners = new CopyOnWriteArrayList<>();
    /**
     * requestMedia callbacks waiting for a settled state; guarded by the monitor and drained by
     * changedLocked.
     */
    private final List<StateListener> pendingConnect = new ArrayList<>();
    private final List<StateListener> pendingPreconnect = new ArrayList<>();
    /**
     * Candidate "typ" values seen for the current peer connection (host, srflx, relay, ...);
     * detachLocked clears them.
     */
    private final Set<String> candidateTypes = new HashSet<>();
    /**
     * Method references are kept in fields so removeCallbacks can cancel the very Runnable that
     * was posted.
     */
    private final Runnable reconnectTask = this::reconnect;
    private final Runnable keepAliveTask = this::sendKeepAlive;
    private final Runnable iceDeadlineTask = this::onIceDeadline;
    private final Runnable levelTask = this::reportLevels;
    /**
     * Schedules retryAudio on the main handler; used both to re-apply the output device after a
     * route change and to retry a failed mic start.
     */
    private final BackoffScheduler audioRetry = new BackoffScheduler((r, d) -> mainHandler.postDelayed(r, d), this::retryAudio);

    /**
     * One of idle, configured, connecting, registered, connected, reconnecting, failed.
     */
    private String phase = "idle";
    private String error;
    /**
     * Set by a full (not preconnect-only) requestMedia; decides whether the first REGISTER success
     * starts media, and survives reconnects so media comes back after re-registering.
     */
    private boolean mediaWanted;
    /**
     * Set at the first connect; lostLocked uses it to choose between reconnecting and failing.
     * Only resetToIdle and failLocked clear it.
     */
    private boolean established;
    /**
     * Passed to the backoff computation and then incremented; zeroed on connect and on reset.
     */
    private int reconnectAttempt;
    /**
     * Incremented for each new peer connection and handed to AudioSessionManagerPlugin on reset.
     */
    private long sessionGeneration;
    private boolean micActive;
    /**
     * Set when starting capture failed; retryAudio keeps retrying while it stays set, and any
     * setMicActive call clears it.
     */
    private boolean micRetry;
    /**
     * Set by onRouteStopped while a mode switch is in progress; dispatchRouteChange restarts
     * capture and clears it.
     */
    private boolean capturePaused;
    private boolean outputMuted;
    /**
     * Kept outside the track so a remote track created later starts with the same mute and volume.
     */
    private double outputVolume = 1d;
    private boolean levelMonitoring;
    /**
     * Set by recordRouteEvent; forces the next dispatchRouteChange to rewrite the playback
     * attributes even when the decision is unchanged.
     */
    private boolean routeEventPending;
    /**
     * True after applyAudioRouting applied a non-idle route, so only then does an IDLE decision
     * reset the platform.
     */
    private boolean platformRouted;
    /**
     * The decision last pushed to WebRTC; detachLocked nulls it so the next peer connection gets
     * attributes written again.
     */
    private RouteState.RouteDecision dispatchedDecision;

    // SIP user agent
    private WebSocket webSocket;
    /**
     * True from the first 2xx to REGISTER until detach; gates keep-alives and the un-REGISTER on
     * teardown.
     */
    private boolean registered;
    /**
     * elapsedRealtime of the last REGISTER success, for the half-lifetime refresh.
     */
    private long registeredAt;
    /**
     * elapsedRealtime when the last OPTIONS went out; a 2xx to OPTIONS turns it into an RTT.
     */
    private long keepAliveSentAt;
    /**
     * One counter for every request this agent sends; each request pre-increments it.
     */
    private int cseq;
    /**
     * The INVITE's CSeq, reused by the ACK for that INVITE.
     */
    private int inviteCseq;
    /**
     * Challenges answered since the last 2xx; a second one fails the channel.
     */
    private int authAttempts;
    /**
     * Digest nc counter, increased for every authorized message.
     */
    private int nonceCount;
    /**
     * The last WWW-Authenticate or Proxy-Authenticate value; null until challenged and reset per
     * socket.
     */
    private String challenge;
    /**
     * "Authorization" or "Proxy-Authorization", following the challenge's status code.
     */
    private String authorizationHeader;
    /**
     * localTag, contactUser and registerCallId are fresh random tokens for each socket opened.
     */
    private String localTag;
    private String contactUser;
    private String registerCallId;
    /**
     * New for each offer; responses and BYEs for other call-ids are not treated as this dialog's.
     */
    private String inviteCallId;
    /**
     * The SDP offer, kept so a challenged INVITE can be re-sent with the same body.
     */
    private String inviteBody;
    /**
     * The dialog's remote tag from the 2xx To header; non-null means the dialog exists and
     * teardown sends BYE.
     */
    private String remoteTag;

    // WebRTC
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule audioDeviceModule;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localTrack;
    private AudioTrack remoteTrack;
    /**
     * True when any configured ICE server URL is turn: or turns:; handed to CandidateFilter.
     */
    private boolean requireRelay;
    /**
     * True once gathering completed or the gathering deadline fired; then the offer goes out with
     * whatever candidates exist.
     */
    private boolean iceWaitOver;
    private boolean offerSent;
    private boolean iceConnected;
    /**
     * Lower-case name of the last ICE connection state, reported in stats.
     */
    private String iceState = "new";
    /**
     * The in-flight binding request; onBindingResult compares against it to drop results from a
     * cancelled or older call.
     */
    private Call mediaBindCall;
    private boolean bound;

    /**
     * One observer serves createOffer, setLocalDescription and setRemoteDescription, so
     * onSetSuccess fires for both the local offer and the remote answer; offerSent makes the
     * second call a no-op.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription description) {
            synchronized (NativeRtcEngine.this) {
                // The peer connection may have been detached while the offer was being created.
                if (peerConnection != null) peerConnection.setLocalDescription(this, description);
            }
        }

        @Override
        public void onSetSuccess() {
            synchronized (NativeRtcEngine.this) {
                sendOfferIfReadyLocked();
            }
        }

        @Override
        public void onCreateFailure(String reason) {
            // Both failures go through onMediaFailure, which ignores them once the peer connection
            // is gone and otherwise treats them as a network loss.
            onMediaFailure("webrtc_offer_failed");
        }

        @Override
        public void onSetFailure(String reason) {
            onMediaFailure("webrtc_description_rejected");
        }
    };

    private NativeRtcEngine(Context context) {
        this.context = context;
        // Only the application context is kept (getInstance passes it), so no activity is retained
        // by the singleton.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Synchronized on the class so two first callers cannot create two engines; later context
     * arguments are ignored.
     */
    static synchronized NativeRtcEngine getInstance(Context context) {
        if (instance == null) instance = new NativeRtcEngine(context.getApplicationContext());
        return instance;
    }

    /**
     * True only for the literal channel id "__prewarm__".
     */
    static boolean matchesPrewarm(String channelId) {
        return "__prewarm__".equals(channelId);
    }

    // ---- static hooks ----

    static void resetToIdleStatic() {
        // The static hooks read the volatile instance once into a local and do nothing before an
        // engine exists.
        NativeRtcEngine engine = instance;
        if (engine != null) engine.resetToIdle();
    }

    static void requestMicActive(boolean active) {
        NativeRtcEngine engine = instance;
        if (engine != null) engine.setMicActive(active);
    }

    /**
     * Changes only the mute flag: the current volume is read under the lock and passed back
     * unchanged.
     */
    static void setOutputMutedFromApp(boolean muted) {
        NativeRtcEngine engine = instance;
        if (engine == null) return;
        double volume;
        synchronized (engine) {
            volume = engine.outputVolume;
        }
        engine.setOutputMuted(muted, volume);
    }

    static void updateChannelStatic(String channelId, String channelName) {
        NativeRtcEngine engine = instance;
        if (engine != null) engine.updateChannel(channelId, channelName);
    }

    static boolean isPeerActive() {
        return peerActive;
    }

    /**
     * Counts ringing and call screening as a call too; false before an engine exists.
     */
    static boolean isPhoneCallActive() {
        NativeRtcEngine engine = instance;
        if (engine == null || engine.audioManager == null) return false;
        int mode = engine.audioManager.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
            || mode == AudioManager.MODE_CALL_SCREENING;
    }

    /**
     * Marks a device inventory change so the next dispatch rewrites attributes even for an equal
     * decision.
     */
    static void recordRouteEvent() {
        NativeRtcEngine engine = instance;
        if (engine == null) return;
        synchronized (engine) {
            engine.routeEventPending = true;
        }
    }

    /**
     * Headless readiness check, with the meaning of AudioSessionManagerPlugin.routeReady read from
     * the platform state.
     */
    static boolean isRouteReady(RouteState.RouteDecision decision) {
        // IDLE needs nothing and is ready at once; MEDIA needs normal mode with SCO off.
        if (decision.getMode() == RouteState.AudioMode.IDLE) return true;
        NativeRtcEngine engine = instance;
        if (engine == null || engine.audioManager == null) return false;
        AudioManager manager = engine.audioManager;
        if (decision.getMode() == RouteState.AudioMode.MEDIA) {
            return manager.getMode() == AudioManager.MODE_NORMAL && !manager.isBluetoothScoOn();
        }
        // Every other mode needs in-communication mode first.
        if (manager.getMode() != AudioManager.MODE_IN_COMMUNICATION) return false;
        RouteState.AudioDevice device = decision.getDevice();
        // From API 31 the platform's communication device is compared with the types the decision
        // accepts, e.g. WIRED is ready with a USB headset selected.
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo current = manager.getCommunicationDevice();
            // SYSTEM has no type list, so it is ready only when no communication device is set and
            // the speakerphone is off.
            if (device == RouteState.AudioDevice.SYSTEM) return current == null && !manager.isSpeakerphoneOn();
            if (current == null) return false;
            for (int type : deviceTypes(device)) {
                if (current.getType() == type) return true;
            }
            return false;
        }
        // Before API 31 Bluetooth is judged by the SCO state the runtime service tracks, and any
        // other device by the speakerphone flag: EARPIECE is ready with it off, SPEAKER with it
        // on.
        if (device == RouteState.AudioDevice.BLUETOOTH) return NativeChannelRuntimeService.isScoAudioOn();
        return manager.isSpeakerphoneOn() == (device == RouteState.AudioDevice.SPEAKER);
    }

    /**
     * Called before any platform change for a current decision: a switch of audio mode while the
     * mic is live pauses capture until dispatchRouteChange has pointed WebRTC at the new route.
     */
    static void onRouteStopped(RouteState.RouteDecision decision) {
        NativeRtcEngine engine = instance;
        if (engine == null) return;
        synchronized (engine) {
            RouteState.RouteDecision last = engine.dispatchedDecision;
            // Nothing to pause without live capture, when already paused, before any decision was
            // dispatched, or when the mode stays the same (a device change within COMMUNICATION
            // keeps capturing).
            if (!engine.micActive || engine.capturePaused || last == null || last.getMode() == decision.getMode()) return;
            engine.capturePaused = true;
            // Capture stops while the lock is held, so a concurrent dispatchRouteChange cannot
            // restart it in between.
            AudioRecordStopGuard.stopRecording(engine.audioDeviceModule);
        }
    }

    /** Platform routing when AudioSessionManagerPlugin is not running; main thread. */
    static void applyAudioRouting(RouteState.RouteDecision decision) {
        NativeRtcEngine engine = instance;
        if (engine == null || engine.audioManager == null) return;
        // An IDLE decision touches the platform only if this method earlier applied a non-idle
        // route, so settings it never changed are left alone.
        if (decision.getMode() == RouteState.AudioMode.IDLE && !engine.platformRouted) return;
        engine.platformRouted = decision.getMode() != RouteState.AudioMode.IDLE;
        AudioManager manager = engine.audioManager;
        try {
            // MEDIA and IDLE both end with no communication device or SCO, speaker off and normal
            // mode.
            if (decision.getMode() != RouteState.AudioMode.COMMUNICATION) {
                if (Build.VERSION.SDK_INT >= 31) {
                    manager.clearCommunicationDevice();
                } else {
                    manager.stopBluetoothSco();
                    manager.setBluetoothScoOn(false);
                }
                manager.setSpeakerphoneOn(false);
                manager.setMode(AudioManager.MODE_NORMAL);
                return;
            }
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo target = null;
                // Preferred types are the outer loop and target keeps the first match, so the
                // order in deviceTypes decides: with both available, a wired headset wins over a
                // USB headset.
                for (int type : deviceTypes(decision.getDevice())) {
                    for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                        if (target == null && device.getType() == type) target = device;
                    }
                }
                // No matching device leaves the choice to the platform.
                if (target == null) manager.clearCommunicationDevice();
                else manager.setCommunicationDevice(target);
            } else {
                // Before API 31 SCO is started only when the decision asks for it, and the
                // speakerphone flag selects speaker versus the rest.
                if (decision.isBluetoothSco()) {
                    manager.startBluetoothSco();
                    manager.setBluetoothScoOn(true);
                }
                manager.setSpeakerphoneOn(decision.getDevice() == RouteState.AudioDevice.SPEAKER);
            }
        } catch (RuntimeException routingError) {
            Log.e(TAG, "Headless audio routing failed", routingError);
        }
    }

    /** Points WebRTC's own playout (and paused capture) at a ready route; main thread. */
    static void dispatchRouteChange(RouteState.RouteDecision decision) {
        NativeRtcEngine engine = instance;
        if (engine == null) return;
        PeerConnection connection;
        JavaAudioDeviceModule module;
        boolean attributes;
        synchronized (engine) {
            connection = engine.peerConnection;
            module = engine.audioDeviceModule;
            RouteState.RouteDecision last = engine.dispatchedDecision;
            // Returns when there is no peer connection, or when the decision is unchanged and
            // neither a route event nor paused capture needs handling (&& binds tighter than ||).
            if (connection == null || decision.equals(last) && !engine.routeEventPending && !engine.capturePaused) return;
            // Each attribute write briefly stops playout, so it is done only when usage or stream
            // changed or the device inventory did.
            attributes = last == null || engine.routeEventPending || last.getUsage() != decision.getUsage()
                || last.getLegacyStreamType() != decision.getLegacyStreamType();
            // The decision is recorded before the unlocked calls below, so a concurrent dispatch
            // with the same decision is skipped.
            engine.dispatchedDecision = decision;
            engine.routeEventPending = false;
            // Paused capture resumes only now, after the new decision is recorded.
            if (engine.capturePaused) {
                engine.capturePaused = false;
                engine.startCaptureLocked();
            }
        }
        // Runs outside the lock with the references copied under it.
        if (attributes) WebRtcAudioRouter.setPlaybackAttributes(connection, module, decision.buildAudioAttributes());
        WebRtcAudioRouter.routeOutputDevice(module, decision, engine.audioManager);
        // The output device is re-applied a few times, as playout restarts after the attributes.
        engine.audioRetry.scheduleBackoff();
    }

    /**
     * Platform device types accepted for each route device, most preferred first; SYSTEM and any
     * other value get an empty list.
     */
    private static int[] deviceTypes(RouteState.AudioDevice device) {
        switch (device) {
            case BLUETOOTH:
                return new int[] {AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET};
            case WIRED:
                return new int[] {AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET,
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES};
            case SPEAKER:
                return new int[] {AudioDeviceInfo.TYPE_BUILTIN_SPEAKER};
            case EARPIECE:
                return new int[] {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE};
            default:
                return new int[0];
        }
    }

    // ---- instance API ----

    void configure(ChannelConfig config) {
        // Malformed URLs throw here, so the plugin's configure rejects them.
        new Request.Builder().url(config.wsUrl);
        // HttpUrl.get throws IllegalArgumentException for a malformed binding URL.
        HttpUrl.get(config.bindingUrl);
        Runnable changed;
        synchronized (this) {
            // Called without a reset when the transport is unchanged: the new object only carries
            // another channel, and the live session keeps running.
            channelConfig = config;
            // Only idle moves to configured; any other phase is left as it is.
            if ("idle".equals(phase)) phase = "configured";
            changed = changedLocked();
        }
        // A configured phase settles nothing, so only listeners (and preconnect callbacks if
        // already registered) hear of it.
        changed.run();
    }

    void resetToIdle() {
        Runnable close;
        Runnable changed;
        long generation;
        synchronized (this) {
            // The teardown releases the factory and device module as well, since the channel is
            // left entirely.
            close = detachLocked(true);
            stopHealthLocked();
            mainHandler.removeCallbacks(reconnectTask);
            channelConfig = null;
            phase = "idle";
            error = null;
            mediaWanted = false;
            established = false;
            reconnectAttempt = 0;
            // The generation of the last peer connection, so the plugin can tell which session
            // stopped.
            generation = sessionGeneration;
            changed = changedLocked();
        }
        // Unlike fail and lost, reset releases on the calling thread and blocks until the recorder
        // thread has stopped.
        close.run();
        // Posted, because the retry scheduler runs its tasks on the main handler.
        mainHandler.post(audioRetry::reset);
        AudioSessionManagerPlugin.onNativeRuntimeAudioSessionStopped(generation, true);
        changed.run();
    }

    /**
     * Answers at once when unconfigured (failed) or already there (connected, or registered for a
     * preconnect); otherwise queues the callback until changedLocked settles it.
     */
    void requestMedia(boolean preconnectOnly, StateListener callback) {
        Runnable changed;
        synchronized (this) {
            if (channelConfig == null) {
                ChannelSnapshot failed = new ChannelSnapshot(this, "failed", "native_channel_not_configured");
                changed = () -> callback.onStateChanged(failed);
            } else if ("connected".equals(phase) || preconnectOnly && registered) {
                ChannelSnapshot state = snapshotLocked();
                changed = () -> callback.onStateChanged(state);
            } else {
                (preconnectOnly ? pendingPreconnect : pendingConnect).add(callback);
                // A preconnect never clears a media request already made.
                mediaWanted |= !preconnectOnly;
                // While reconnecting the queued reconnectTask opens the socket, so none is opened
                // here; with a socket still registering, the REGISTER response starts media.
                if (webSocket == null && !"reconnecting".equals(phase)) {
                    phase = "connecting";
                    error = null;
                    openSocketLocked();
                } else if (registered && mediaWanted && peerConnection == null) {
                    phase = "connecting";
                    startMediaLocked();
                }
                // A full request made while registered releases any waiting preconnect callbacks
                // here, since registered is true.
                changed = changedLocked();
            }
        }
        changed.run();
    }

    synchronized JSObject snapshotJson() {
        return snapshotLocked().toJson();
    }

    void getConnectionStats(Consumer<JSObject> callback) {
        collectSnapshot(callback);
    }

    /** Always calls back, with a fresh object (the health loop adds its own keys to it). */
    void collectSnapshot(Consumer<JSObject> callback) {
        PeerConnection connection;
        JSObject stats = new JSObject();
        synchronized (this) {
            connection = peerConnection;
            stats.put("sipRegistered", registered);
            stats.put("iceConnectionState", iceState);
            stats.put("timestamp", System.currentTimeMillis());
        }
        if (connection == null) {
            callback.accept(stats);
            return;
        }
        connection.getStats(report -> {
            // When several entries share a type, the last one read wins; a missing candidate type
            // is stored as the text "null".
            for (RTCStats entry : report.getStatsMap().values()) {
                Object level = entry.getMembers().get("audioLevel");
                Object candidateType = entry.getMembers().get("candidateType");
                switch (entry.getType()) {
                    case "local-candidate":
                        stats.put("localCandidateType", String.valueOf(candidateType));
                        break;
                    case "remote-candidate":
                        stats.put("remoteCandidateType", String.valueOf(candidateType));
                        break;
                    case "media-source":
                        if (level instanceof Number) stats.put("localAudioLevel", ((Number) level).doubleValue());
                        break;
                    case "inbound-rtp":
                        if (level instanceof Number) stats.put("remoteAudioLevel", ((Number) level).doubleValue());
                        break;
                    default:
                        break;
                }
            }
            callback.accept(stats);
        });
    }

    /**
     * The removeCallbacks before posting keeps at most one polling chain alive.
     */
    void setLevelMonitoring(boolean enabled) {
        synchronized (this) {
            if (levelMonitoring == enabled) return;
            levelMonitoring = enabled;
            mainHandler.removeCallbacks(levelTask);
            if (enabled) mainHandler.post(levelTask);
        }
    }

    void setMicActive(boolean active) {
        Runnable changed;
        boolean talking;
        synchronized (this) {
            // Any explicit request cancels a pending mic retry, even one that then returns
            // unchanged.
            micRetry = false;
            if (active == micActive) return;
            // The mic cannot start without a local track (no media session) or on a listen-only
            // channel.
            if (active && (localTrack == null || channelConfig.listenOnly)) {
                Log.w(TAG, "Microphone refused: " + (localTrack == null ? "no media session" : "listen-only session"));
                return;
            }
            if (active) {
                micActive = true;
                startCaptureLocked();
            } else {
                micActive = false;
                capturePaused = false;
                // Disabling the track and stopping the recorder also clears a pause, so
                // dispatchRouteChange will not restart capture.
                localTrack.setEnabled(false);
                AudioRecordStopGuard.stopRecording(audioDeviceModule);
            }
            talking = micActive;
            changed = changedLocked();
        }
        // The runtime service hears the final state outside the lock; a refused or unchanged
        // request returned earlier without notifying.
        NativeChannelRuntimeService.setTalkingState(talking);
        changed.run();
    }

    void setOutputMuted(boolean muted, double volume) {
        Runnable changed;
        synchronized (this) {
            outputMuted = muted;
            outputVolume = volume;
            // Not through setAudioPlayout: WebRtcAudioRouter turns playout back on at each route.
            if (remoteTrack != null) remoteTrack.setVolume(muted ? 0d : volume);
            changed = changedLocked();
        }
        changed.run();
    }

    void updateChannel(String channelId, String channelName) {
        Runnable changed;
        synchronized (this) {
            // Ignored when unconfigured; a null name keeps the current one.
            if (channelConfig == null) return;
            // A new object, so health pings collected for the old channel are dropped.
            channelConfig = channelConfig.withChannel(channelId, channelName == null ? channelConfig.channelName : channelName);
            changed = changedLocked();
        }
        changed.run();
    }

    void addStateListener(StateListener listener) {
        // contains and add are separate steps, so duplicate protection holds only when callers do
        // not race.
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    void addAudioLevelListener(AudioLevelListener listener) {
        if (!levelListeners.contains(listener)) levelListeners.add(listener);
    }

    void removeAudioLevelListener(AudioLevelListener listener) {
        levelListeners.remove(listener);
    }

    // ---- session ----

    private ChannelSnapshot snapshotLocked() {
        return new ChannelSnapshot(this, phase, error);
    }

    /** Takes the snapshot and the connect callbacks it settles; the returned task delivers them. */
    private Runnable changedLocked() {
        ChannelSnapshot state = snapshotLocked();
        boolean settled = state.connected || "failed".equals(phase) || "idle".equals(phase);
        List<StateListener> callbacks = new ArrayList<>();
        if (settled || registered) {
            callbacks.addAll(pendingPreconnect);
            pendingPreconnect.clear();
        }
        if (settled) {
            callbacks.addAll(pendingConnect);
            pendingConnect.clear();
        }
        return () -> {
            // Pending request callbacks run before the general listeners.
            for (StateListener callback : callbacks) callback.onStateChanged(state);
            for (StateListener listener : stateListeners) listener.onStateChanged(state);
        };
    }

    private void openSocketLocked() {
        // Fresh tags and Call-ID per socket, and a cleared challenge, so the first REGISTER on a
        // new socket goes out unauthenticated.
        localTag = token();
        contactUser = token();
        registerCallId = token();
        challenge = null;
        authAttempts = 0;
        Request request = new Request.Builder().url(channelConfig.wsUrl).header("Sec-WebSocket-Protocol", "sip").build();
        // This engine is the listener for every socket; each callback checks the socket against
        // webSocket to drop events from older ones.
        webSocket = httpClient.newWebSocket(request, this);
    }

    private void stopHealthLocked() {
        if (healthTask != null) mainHandler.removeCallbacks(healthTask);
        healthTask = null;
        stopped = true;
        if (pingCall != null) pingCall.cancel();
        pingCall = null;
        pingSentAt = 0L;
        // stopHealthLocked bumps the token and clears the RTT on every stop.
        ++pingToken;
        rttMs = -1d;
    }

    private void startMediaLocked() {
        ChannelConfig config = channelConfig;
        // Created once and kept across reconnects; the recorder uses the voice-communication
        // source.
        if (factory == null) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .createAudioDeviceModule();
            factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory();
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        requireRelay = false;
        // Example: URLs "stun:a" and "turns:b" set requireRelay; only "stun:" entries leave it
        // false.
        for (IceServerSpec spec : config.iceServers) {
            servers.add(PeerConnection.IceServer.builder(spec.urls)
                .setUsername(spec.username).setPassword(spec.credential).createIceServer());
            for (String url : spec.urls) requireRelay |= url.startsWith("turn:") || url.startsWith("turns:");
        }
        audioSource = factory.createAudioSource(new MediaConstraints());
        localTrack = factory.createAudioTrack("mic", audioSource);
        // The local track stays disabled until the mic is turned on.
        localTrack.setEnabled(false);
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(servers), this);
        // Listen-only channels still attach the local track but negotiate receive-only.
        RtpTransceiver transceiver = peerConnection.addTransceiver(localTrack, new RtpTransceiver.RtpTransceiverInit(
            config.listenOnly ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
        remoteTrack = (AudioTrack) transceiver.getReceiver().track();
        // The new remote track starts with the stored mute and volume.
        remoteTrack.setVolume(outputMuted ? 0d : outputVolume);
        peerActive = true;
        sessionGeneration++;
        // Offer creation is asynchronous: sdpObserver sets the local description, and the offer is
        // sent by sendOfferIfReadyLocked once its conditions hold.
        peerConnection.createOffer(sdpObserver, new MediaConstraints());
        // The deadline forces the offer out even if gathering is still running.
        mainHandler.postDelayed(iceDeadlineTask, config.gatheringDeadlineMillis);
    }

    /**
     * Signalling is not trickled: the offer goes out once gathering completes, a usable candidate
     * (CandidateFilter) is in, or the gathering deadline has passed.
     */
    private void sendOfferIfReadyLocked() {
        if (offerSent || peerConnection == null) return;
        // Before the deadline or gathering completes, the offer waits until CandidateFilter
        // accepts the candidate types seen so far.
        if (!iceWaitOver && !CandidateFilter.isUsableCandidate(candidateTypes, requireRelay)) return;
        SessionDescription offer = peerConnection.getLocalDescription();
        // Candidates can arrive before the local description is set; onSetSuccess calls back in
        // here.
        if (offer == null) return;
        offerSent = true;
        mainHandler.removeCallbacks(iceDeadlineTask);
        // A new Call-ID for each offer, so responses to an older INVITE are ignored.
        inviteCallId = token();
        inviteBody = offer.description;
        sendInviteLocked();
    }

    private void onIceDeadline() {
        synchronized (this) {
            iceWaitOver = true;
            sendOfferIfReadyLocked();
        }
    }

    /**
     * On a failed start the mic is reported off and a retry is scheduled; posting keeps the
     * scheduler on the main thread and outside this lock.
     */
    private void startCaptureLocked() {
        localTrack.setEnabled(true);
        if (AudioRecordStopGuard.startRecordingSafely(audioDeviceModule)) return;
        localTrack.setEnabled(false);
        micActive = false;
        micRetry = true;
        mainHandler.post(audioRetry::scheduleBackoff);
    }

    /** BackoffScheduler action (main thread): re-applies the output device, and retries the mic. */
    private void retryAudio() {
        JavaAudioDeviceModule module;
        RouteState.RouteDecision decision;
        boolean retryMic;
        synchronized (this) {
            module = audioDeviceModule;
            decision = dispatchedDecision;
            retryMic = micRetry;
        }
        if (module != null && decision != null) WebRtcAudioRouter.routeOutputDevice(module, decision, audioManager);
        if (retryMic) setMicActive(true);
        boolean again;
        synchronized (this) {
            again = micRetry;
        }
        // While the mic still needs retrying the backoff continues; otherwise the scheduler is put
        // back on its timeout.
        if (again) audioRetry.scheduleBackoff();
        else audioRetry.scheduleTimeout();
    }

    private Runnable connectedIfReadyLocked() {
        // Needs both ICE connected and a successful binding, whichever arrives last; an already
        // connected session returns a no-op.
        if (!iceConnected || !bound || "connected".equals(phase)) return () -> { };
        phase = "connected";
        error = null;
        ready = true;
        established = true;
        reconnectAttempt = 0;
        // The health loop starts with the first connect and keeps running (as "recovering")
        // through reconnects.
        if (healthTask == null) {
            stopped = false;
            healthTask = new HealthPingTask(this);
            mainHandler.post(healthTask);
        }
        // The route pipeline runs again, so dispatchRouteChange reaches the new peer connection.
        mainHandler.post(() -> AudioRouteController.instance().scheduleNotify());
        return changedLocked();
    }

    /** A permanent failure: everything is torn down and pending connects reject. */
    private Runnable failLocked(String reason) {
        Log.w(TAG, "Channel failed: " + reason);
        Runnable close = detachLocked(true);
        stopHealthLocked();
        phase = "failed";
        error = reason;
        mediaWanted = false;
        established = false;
        Runnable changed = changedLocked();
        return () -> {
            worker.execute(close);
            changed.run();
        };
    }

    /** A network loss: an established session reconnects with backoff; a new one fails. */
    private Runnable lostLocked(String reason) {
        if (!established) return failLocked(reason);
        Log.w(TAG, "Channel lost (" + reason + "), reconnect attempt " + reconnectAttempt);
        Runnable close = detachLocked(false);
        phase = "reconnecting";
        error = reason;
        mainHandler.postDelayed(reconnectTask,
            DecisionMath.computeBackoffDelay(reconnectAttempt++, random.nextDouble(), 500L, 30_000L));
        Runnable changed = changedLocked();
        return () -> {
            worker.execute(close);
            changed.run();
        };
    }

    /**
     * Opens only if still reconnecting with no socket, as a reset, failure or new socket in
     * between makes the timer moot.
     */
    private void reconnect() {
        synchronized (this) {
            if ("reconnecting".equals(phase) && webSocket == null) openSocketLocked();
        }
    }

    private void onMediaFailure(String reason) {
        Runnable after;
        synchronized (this) {
            // Ignores failures reported after the peer connection was detached.
            if (peerConnection == null) return;
            after = lostLocked(reason);
        }
        after.run();
    }

    /**
     * Ends the SIP dialog and registration and detaches the session's media; the returned task
     * releases it outside the lock (it may block on the recorder thread and the peer connection).
     */
    private Runnable detachLocked(boolean releaseDevices) {
        // BYE is sent only for an established dialog, and the registration is removed with Expires
        // 0, both before the socket closes with code 1000.
        if (webSocket != null) {
            if (remoteTag != null) {
                String target = inviteTarget();
                sendLocked("BYE", target, inviteCallId, ++cseq, "<" + target + ">;tag=" + remoteTag, "", "");
            }
            if (registered) sendRegisterLocked(0);
            webSocket.close(1000, null);
        }
        // Nulling the socket first makes the closing callbacks of the old socket fail the identity
        // check in onSocketLost.
        webSocket = null;
        registered = false;
        remoteTag = null;
        inviteCallId = null;
        offerSent = false;
        iceWaitOver = false;
        iceConnected = false;
        iceState = "new";
        candidateTypes.clear();
        if (mediaBindCall != null) mediaBindCall.cancel();
        mediaBindCall = null;
        bound = false;
        ready = false;
        mainHandler.removeCallbacks(iceDeadlineTask);
        mainHandler.removeCallbacks(keepAliveTask);
        dispatchedDecision = null;
        // Recorder stop is needed only when capture was live and not already paused.
        boolean capturing = micActive && !capturePaused;
        micActive = false;
        micRetry = false;
        capturePaused = false;
        PeerConnection connection = peerConnection;
        AudioSource source = audioSource;
        AudioTrack track = localTrack;
        JavaAudioDeviceModule module = audioDeviceModule;
        PeerConnectionFactory oldFactory = factory;
        peerConnection = null;
        audioSource = null;
        localTrack = null;
        remoteTrack = null;
        // A reconnect keeps the factory and device module for the next peer connection.
        if (releaseDevices) {
            audioDeviceModule = null;
            factory = null;
        }
        // Releases in order: stop recording, wait for the recorder thread, then dispose the
        // connection, track and source, and the factory and module last.
        return () -> {
            if (capturing) AudioRecordStopGuard.stopRecording(module);
            AudioRecordStopGuard.awaitRecorderThreadStop(module);
            if (connection != null) connection.dispose();
            if (track != null) track.dispose();
            if (source != null) source.dispose();
            if (releaseDevices && oldFactory != null) {
                oldFactory.dispose();
                module.release();
            }
            // Inside the lambda this is the engine; a peer connection started meanwhile keeps
            // peerActive true.
            synchronized (this) {
                peerActive = peerConnection != null;
            }
        };
    }

    /**
     * Posts the media session, channel, listen-only flag, AOR and INVITE Call-ID as JSON with the
     * bearer key; the reply arrives on an OkHttp thread.
     */
    private void postBindingLocked() {
        ChannelConfig config = channelConfig;
        JSObject body = new JSObject();
        body.put("mediaSessionId", config.mediaSessionId);
        body.put("channelId", config.channelId);
        body.put("listenOnly", config.listenOnly);
        body.put("aor", config.aor);
        body.put("sipCallId", inviteCallId);
        Request request = new Request.Builder().url(config.bindingUrl)
            .header("Authorization", "Bearer " + config.bindingApiKey)
            .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
            .build();
        mediaBindCall = httpClient.newCall(request);
        mediaBindCall.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // Only the status code is used, so the body is closed at once.
                response.close();
                // Example: a 403 fails the channel for good with "media_binding_rejected_403";
                // only a transport failure is handled as a loss.
                onBindingResult(call, response.isSuccessful() ? null : "media_binding_rejected_" + response.code(), false);
            }

            @Override
            public void onFailure(Call call, IOException failure) {
                onBindingResult(call, "media_binding_unreachable", true);
            }
        });
    }

    private void onBindingResult(Call call, String failure, boolean network) {
        Runnable after;
        synchronized (this) {
            // A cancelled or older request is ignored.
            if (call != mediaBindCall) return;
            mediaBindCall = null;
            if (failure == null) {
                bound = true;
                after = connectedIfReadyLocked();
            } else {
                after = network ? lostLocked(failure) : failLocked(failure);
            }
        }
        after.run();
    }

    /**
     * Reschedules before sampling, so polling continues until monitoring is turned off; missing
     * levels are reported as 0.
     */
    private void reportLevels() {
        PeerConnection connection;
        synchronized (this) {
            if (!levelMonitoring) return;
            mainHandler.postDelayed(levelTask, LEVEL_INTERVAL_MS);
            connection = peerConnection;
        }
        if (connection == null) return;
        collectSnapshot(stats -> {
            double local = stats.optDouble("localAudioLevel", 0d);
            double remote = stats.optDouble("remoteAudioLevel", 0d);
            for (AudioLevelListener listener : levelListeners) listener.onAudioLevel(local, remote);
        });
    }

    // ---- WebRTC observer (signalling thread) ----

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        synchronized (this) {
            // Only completed gathering matters here: it ends the wait for a usable candidate.
            if (peerConnection == null || state != PeerConnection.IceGatheringState.COMPLETE) return;
            iceWaitOver = true;
            sendOfferIfReadyLocked();
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (peerConnection == null) return;
            // The candidate type is the token after "typ", e.g. "... 54321 typ relay raddr ..."
            // records "relay".
            String[] parts = candidate.sdp.split(" ");
            for (int i = 0; i + 1 < parts.length; i++) {
                if (parts[i].equals("typ")) candidateTypes.add(parts[i + 1]);
            }
            sendOfferIfReadyLocked();
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Runnable after = () -> { };
        synchronized (this) {
            if (peerConnection == null) return;
            iceState = state.name().toLowerCase(Locale.ROOT);
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                iceConnected = true;
                after = connectedIfReadyLocked();
            } else if (state == PeerConnection.IceConnectionState.FAILED) {
                after = lostLocked("ice_failed");
            }
        }
        after.run();
    }

    // ---- SIP over WebSocket (RFC 7118) ----

    @Override
    public void onOpen(WebSocket socket, Response response) {
        synchronized (this) {
            // The first REGISTER goes out as soon as the current socket opens.
            if (socket == webSocket) sendRegisterLocked(REGISTER_EXPIRES_S);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        Runnable after;
        synchronized (this) {
            if (socket != webSocket) return;
            // Parsed and acted on under the lock; the resulting delivery runs after release.
            after = handleSipLocked(text);
        }
        after.run();
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        onSocketLost(socket, "sip_transport_closed");
    }

    @Override
    public void onFailure(WebSocket socket, Throwable failure, Response response) {
        onSocketLost(socket, "sip_transport_failed");
    }

    private void onSocketLost(WebSocket socket, String reason) {
        Runnable after;
        synchronized (this) {
            if (socket != webSocket) return;
            // Cleared before lostLocked, so teardown does not send BYE or un-REGISTER on a dead
            // socket.
            webSocket = null;
            after = lostLocked(reason);
        }
        after.run();
    }

    /**
     * The INVITE's request URI: the media session id at the configured domain.
     */
    private String inviteTarget() {
        return "sip:" + channelConfig.mediaSessionId + "@" + channelConfig.domain;
    }

    /**
     * Expires 0 removes the registration; the To header is the AOR.
     */
    private void sendRegisterLocked(int expires) {
        sendLocked("REGISTER", "sip:" + channelConfig.domain, registerCallId, ++cseq,
            "<" + channelConfig.aor + ">", "Expires: " + expires + "\r\n", "");
    }

    private void sendInviteLocked() {
        String target = inviteTarget();
        // A challenged INVITE is re-sent with a new CSeq but the same Call-ID and body; the ACK
        // takes this CSeq.
        inviteCseq = ++cseq;
        sendLocked("INVITE", target, inviteCallId, inviteCseq, "<" + target + ">",
            "Content-Type: application/sdp\r\n", inviteBody);
    }

    private void sendLocked(String method, String uri, String callId, int sequence, String to, String headers, String body) {
        // The Via and Contact host is the per-socket random token under ".invalid".
        String host = contactUser + ".invalid";
        String message = method + " " + uri + " SIP/2.0\r\n"
            + "Via: SIP/2.0/WS " + host + ";branch=z9hG4bK" + token() + "\r\n"
            + "Max-Forwards: 70\r\n"
            + "From: <" + channelConfig.aor + ">;tag=" + localTag + "\r\n"
            + "To: " + to + "\r\n"
            + "Call-ID: " + callId + "\r\n"
            + "CSeq: " + sequence + " " + method + "\r\n"
            + "Contact: <sip:" + contactUser + "@" + host + ";transport=ws>\r\n"
            + authorizationLocked(method, uri)
            + headers
            + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n"
            + body;
        // Content-Length counts UTF-8 bytes, not characters.
        webSocket.send(message);
    }

    /** The Authorization line answering the last challenge, or "" before any challenge. */
    private String authorizationLocked(String method, String uri) {
        if (challenge == null) return "";
        ChannelConfig config = channelConfig;
        String user = config.authUsername.isEmpty()
            ? config.aor.replaceFirst("^sips?:", "").split("@")[0] : config.authUsername;
        String realm = digestParam(challenge, "realm");
        String nonce = digestParam(challenge, "nonce");
        String qop = digestParam(challenge, "qop");
        String opaque = digestParam(challenge, "opaque");
        StringBuilder line = new StringBuilder(authorizationHeader).append(": Digest username=\"").append(user)
            .append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
            .append("\", uri=\"").append(uri).append("\", algorithm=MD5");
        String cnonce = token();
        // Eight hex digits: the first authorized message sends "00000001"; the count keeps rising
        // for all later messages on the same challenge.
        String nc = String.format(Locale.ROOT, "%08x", ++nonceCount);
        // The challenge may offer several qop values; "auth" is the one answered.
        if (qop != null) qop = "auth";
        line.append(", response=\"")
            .append(digestResponse(user, realm, config.authPassword, method, uri, nonce, nc, cnonce, qop)).append('"');
        // cnonce and nc are generated either way but sent, and hashed, only with qop.
        if (qop != null) line.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        if (opaque != null) line.append(", opaque=\"").append(opaque).append('"');
        return line.append("\r\n").toString();
    }

    /** RFC 2617 digest (MD5), with qop=auth when qop is given. */
    static String digestResponse(String user, String realm, String password, String method, String uri,
                                 String nonce, String nc, String cnonce, String qop) {
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        return qop == null
            ? md5(ha1 + ":" + nonce + ":" + ha2)
            : md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    }

    /**
     * Lower-case hex, two digits per byte, 32 characters for MD5.
     */
    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /**
     * Strips the scheme, splits on commas and removes every quote; names match case-insensitively
     * and null means absent. qop is only tested for presence, so a quoted list such as
     * "auth,auth-int" still counts.
     */
    private static String digestParam(String header, String name) {
        for (String part : header.replaceFirst("^Digest\\s+", "").split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equalsIgnoreCase(name)) return pair[1].replace("\"", "");
        }
        return null;
    }

    private Runnable handleSipLocked(String text) {
        // Head and body split at the first blank line; without one the message has no body.
        int split = text.indexOf("\r\n\r\n");
        String[] lines = (split < 0 ? text : text.substring(0, split)).split("\r\n");
        String body = split < 0 ? "" : text.substring(split + 4);
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Header names are lower-cased and the first occurrence wins, so a reply echoes only
            // the first Via.
            if (colon > 0) headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        String callId = headers.getOrDefault("call-id", "");
        // A request: only a BYE for the current INVITE and OPTIONS get 200; anything else gets 501
        // and is ignored.
        if (!lines[0].startsWith("SIP/2.0 ")) {
            String method = lines[0].split(" ")[0];
            boolean ours = "BYE".equals(method) && callId.equals(inviteCallId);
            replyLocked(headers, ours || "OPTIONS".equals(method) ? "200 OK" : "501 Not Implemented");
            if (!ours) return () -> { };
            // Cleared so the teardown does not answer the peer's BYE with a BYE.
            remoteTag = null;
            return lostLocked("sip_call_ended");
        }
        // Characters 8 to 10 of the status line: "SIP/2.0 486 Busy Here" gives 486.
        int code = Integer.parseInt(lines[0].substring(8, 11));
        // The method from CSeq, e.g. "7 INVITE"; a missing CSeq maps to NONE and falls through.
        String method = headers.getOrDefault("cseq", "0 NONE").split(" ")[1];
        // Provisional responses and responses to an older INVITE are dropped.
        if (code < 200 || "INVITE".equals(method) && !callId.equals(inviteCallId)) return () -> { };
        if (code == 401 || code == 407) {
            // One answer per challenge: a second challenge means the credentials are wrong.
            if (++authAttempts > 1) return failLocked("sip_authentication_failed");
            // The challenge is kept for every later request on this socket, not only the one
            // re-sent.
            challenge = headers.get(code == 401 ? "www-authenticate" : "proxy-authenticate");
            authorizationHeader = code == 401 ? "Authorization" : "Proxy-Authorization";
            // Only REGISTER and INVITE are re-sent; a challenged OPTIONS still counts as an
            // attempt.
            if ("REGISTER".equals(method)) sendRegisterLocked(REGISTER_EXPIRES_S);
            else if ("INVITE".equals(method)) sendInviteLocked();
            return () -> { };
        }
        // Only a success resets the count, so two challenges separated by an error response still
        // fail.
        if (code < 300) authAttempts = 0;
        switch (method) {
            case "REGISTER":
                return onRegisterResponseLocked(code);
            case "INVITE":
                return onInviteResponseLocked(code, headers.getOrDefault("to", ""), body);
            case "OPTIONS":
                long now = SystemClock.elapsedRealtime();
                if (code < 300 && keepAliveSentAt != 0L) {
                    // Measured from the most recent OPTIONS sent, since each send overwrites
                    // keepAliveSentAt.
                    rttMs = now - keepAliveSentAt;
                    rttMeasuredAt = now;
                }
                return () -> { };
            default:
                return () -> { };
        }
    }

    private Runnable onRegisterResponseLocked(int code) {
        // A rejected REGISTER is a loss: reconnect once established, failure before that.
        if (code >= 300) return lostLocked("sip_registration_failed_" + code);
        boolean first = !registered;
        registered = true;
        registeredAt = SystemClock.elapsedRealtime();
        // Refresh responses only move registeredAt forward.
        if (!first) return () -> { };
        // The first success starts the keep-alive loop and, when media is wanted, the peer
        // connection; otherwise the phase rests at registered.
        mainHandler.post(keepAliveTask);
        if (mediaWanted && peerConnection == null) startMediaLocked();
        else if (!mediaWanted) phase = "registered";
        return changedLocked();
    }

    private Runnable onInviteResponseLocked(int code, String to, String body) {
        if (code >= 300) return lostLocked("sip_invite_failed_" + code);
        // A retransmitted 2xx after the dialog exists is neither re-ACKed nor applied again.
        if (remoteTag != null) return () -> { };
        int tag = to.indexOf(";tag=");
        // Example: "<sip:s@d>;tag=ab12;x=1" gives "ab12"; no tag gives "", which still marks the
        // dialog as established.
        remoteTag = tag < 0 ? "" : to.substring(tag + 5).split(";")[0];
        String target = inviteTarget();
        sendLocked("ACK", target, inviteCallId, inviteCseq, "<" + target + ">;tag=" + remoteTag, "", "");
        peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(SessionDescription.Type.ANSWER, body));
        // The binding is posted at once, in parallel with ICE; connectedIfReadyLocked waits for
        // both.
        postBindingLocked();
        return () -> { };
    }

    private void replyLocked(Map<String, String> headers, String status) {
        // Headers are echoed as received; a missing one is written as "null".
        webSocket.send("SIP/2.0 " + status + "\r\n"
            + "Via: " + headers.get("via") + "\r\n"
            + "From: " + headers.get("from") + "\r\n"
            + "To: " + headers.get("to") + "\r\n"
            + "Call-ID: " + headers.get("call-id") + "\r\n"
            + "CSeq: " + headers.get("cseq") + "\r\n"
            + "Content-Length: 0\r\n\r\n");
    }

    /** OPTIONS every 15 s while registered (its round trip is the RTT), refreshing REGISTER at half its lifetime. */
    private void sendKeepAlive() {
        synchronized (this) {
            if (!registered) return;
            mainHandler.postDelayed(keepAliveTask, KEEP_ALIVE_MS);
            long now = SystemClock.elapsedRealtime();
            // Example: REGISTER succeeded at 0 ms; the keep-alive at 300 000 ms or later
            // re-registers.
            if (now - registeredAt >= REGISTER_EXPIRES_S * 500L) sendRegisterLocked(REGISTER_EXPIRES_S);
            keepAliveSentAt = now;
            sendLocked("OPTIONS", "sip:" + channelConfig.domain, token(), ++cseq, "<sip:" + channelConfig.domain + ">", "", "");
        }
    }

    /**
     * 16 hex characters: the first half of a random UUID with its dashes removed.
     */
    private static String token() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    // ---- nested types ----

    interface StateListener {
        void onStateChanged(ChannelSnapshot state);
    }

    interface AudioLevelListener {
        void onAudioLevel(double local, double remote);
    }

    /** Immutable; updateChannel replaces it, so readers can compare by identity. */
    static final class ChannelConfig {
        final String mediaSessionId;
        final String channelId;
        final String channelName;
        final boolean listenOnly;
        final String wsUrl;
        final String aor;
        final String authUsername;
        final String authPassword;
        final String domain;
        final String bindingUrl;
        final String bindingApiKey;
        final List<IceServerSpec> iceServers;
        /**
         * Delay after createOffer before the offer is sent regardless of candidates.
         */
        final int gatheringDeadlineMillis;

        ChannelConfig(String mediaSessionId, String channelId, String channelName, boolean listenOnly, String wsUrl,
                      String aor, String authUsername, String authPassword, String domain, String bindingUrl,
                      String bindingApiKey, List<IceServerSpec> iceServers, int gatheringDeadlineMillis) {
            this.mediaSessionId = Objects.requireNonNull(mediaSessionId);
            this.channelId = Objects.requireNonNull(channelId);
            this.channelName = Objects.requireNonNull(channelName);
            this.listenOnly = listenOnly;
            this.wsUrl = Objects.requireNonNull(wsUrl);
            this.aor = Objects.requireNonNull(aor);
            this.authUsername = Objects.requireNonNull(authUsername);
            this.authPassword = Objects.requireNonNull(authPassword);
            this.domain = Objects.requireNonNull(domain);
            this.bindingUrl = Objects.requireNonNull(bindingUrl);
            this.bindingApiKey = Objects.requireNonNull(bindingApiKey);
            this.iceServers = Collections.unmodifiableList(new ArrayList<>(iceServers));
            this.gatheringDeadlineMillis = gatheringDeadlineMillis;
        }

        /**
         * Same transport and credentials, other channel id and name.
         */
        ChannelConfig withChannel(String channelId, String name) {
            return new ChannelConfig(mediaSessionId, channelId, name, listenOnly, wsUrl, aor, authUsername,
                authPassword, domain, bindingUrl, bindingApiKey, iceServers, gatheringDeadlineMillis);
        }
    }

    /**
     * Lists and strings are stored as given, without copying or null checks.
     */
    static final class IceServerSpec {
        final List<String> urls;
        final String username;
        final String credential;

        IceServerSpec(List<String> urls, String username, String credential) {
            this.urls = urls;
            this.username = username;
            this.credential = credential;
        }
    }

    /**
     * Copies engine fields at construction, so it has to be built under the engine's monitor, as
     * snapshotLocked and requestMedia do.
     */
    static final class ChannelSnapshot {
        final String phase;
        final String error;
        final boolean connected;
        final String channelId;
        private final String channelName;
        private final String mediaSessionId;
        private final boolean listenOnly;
        private final boolean registered;
        private final boolean micActive;
        private final boolean outputMuted;
        private final double outputVolume;

        private ChannelSnapshot(NativeRtcEngine engine, String phase, String error) {
            ChannelConfig config = engine.channelConfig;
            this.phase = phase;
            this.error = error;
            connected = "connected".equals(phase);
            channelId = config == null ? null : config.channelId;
            channelName = config == null ? null : config.channelName;
            mediaSessionId = config == null ? null : config.mediaSessionId;
            // Without a configuration every channel field is null and listenOnly false.
            listenOnly = config != null && config.listenOnly;
            registered = engine.registered;
            micActive = engine.micActive;
            outputMuted = engine.outputMuted;
            outputVolume = engine.outputVolume;
        }

        JSObject toJson() {
            JSObject json = new JSObject();
            json.put("phase", phase);
            json.put("connected", connected);
            // "configured" means a channel id exists; the channel keys and error are written only
            // when present.
            json.put("configured", channelId != null);
            if (error != null) json.put("error", error);
            if (channelId != null) {
                json.put("channelId", channelId);
                json.put("channelName", channelName);
                json.put("mediaSessionId", mediaSessionId);
            }
            json.put("listenOnly", listenOnly);
            json.put("sipRegistered", registered);
            json.put("micActive", micActive);
            json.put("outputMuted", outputMuted);
            json.put("outputVolume", outputVolume);
            return json;
        }
    }
}
