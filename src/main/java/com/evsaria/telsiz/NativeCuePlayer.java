/*
 * Plays short audio cues for push-to-talk, channel join and leave, arbitrary sound assets and an
 * emergency tone, and picks an audio route for each from the current route decision. Requests come
 * in through playNativeCue, the PTT methods, playSoundAsset or switchChannel, are deduplicated by
 * command key in startCue, and then go either to a preloaded SoundPool or to a new MediaPlayer.
 * That player is prepared asynchronously and started only if the route it was prepared for still
 * holds; otherwise it is rebuilt, or parked until startPendingPlayers retries it or a six-second
 * timeout stops it. All state is static, with separate locks for focus, recent commands, lifecycle
 * cues and PTT cues. init must run first, because playback and pool creation need the stored
 * context.
 */
package com.evsaria.telsiz;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

abstract class NativeCuePlayer {
    private static final String TAG = "WaveCallNativeCue";

    /**
     * Players that are not yet released. Listeners and stopPlayer use membership here as the
     * "still live" test, so removal happens exactly once per player.
     */
    private static final Set activePlayers = Collections.synchronizedSet(new HashSet());

    /**
     * Completion callback per player. stopPlayer removes it and runs it on the scheduler when that
     * player is released.
     */
    private static final Map playerCallbacks = Collections.synchronizedMap(new HashMap());

    /**
     * Prepared players parked until their route becomes ready, each with the request snapshot
     * needed to retry or rebuild it.
     */
    private static final Map playerCues = Collections.synchronizedMap(new HashMap());

    /**
     * Runs the route-wait timeouts posted by startPendingCue.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards focusPlayers, audioManager and focusRequest.
     */
    private static final Object focusLock = new Object();

    /**
     * Players currently counted as holding audio focus. Focus is requested when the first one
     * joins and abandoned when the last one leaves.
     */
    private static final Set focusPlayers = new HashSet();

    /**
     * Manager that granted the current focus; it is cleared when focus is abandoned.
     */
    private static AudioManager audioManager;

    private static AudioFocusRequest focusRequest;

    private static final AudioManager.OnAudioFocusChangeListener focusListener = (change) -> {
    };

    private static final Object recentLock = new Object();

    // Recently handled command keys, used to drop duplicate cue requests.
    private static final LinkedHashSet recentCommands = new LinkedHashSet();

    /**
     * A single thread, so emergency tones play one after another; each one blocks it for about
     * half a second.
     */
    private static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Runs the delayed join cue and every completion callback, so callbacks never run on the
     * caller's thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Guards the lifecycle pool, its id sets, the pending lifecycle cue and joinFuture.
     */
    private static final Object lifecycleLock = new Object();

    /**
     * Maps "join" and "leave" to lifecycle SoundPool sample ids. An entry is removed when its load
     * fails.
     */
    private static final Map lifecycleCueIds = new HashMap();

    private static final Set loadedLifecycleIds = new HashSet();

    /**
     * Stream ids that the lifecycle pool is playing, stopped before the next lifecycle sound
     * starts.
     */
    private static final Set activeLifecycleStreams = new HashSet();

    /**
     * Delayed join task from scheduleJoinCue, kept so that a newer lifecycle cue or stopAll can
     * cancel it.
     */
    private static ScheduledFuture joinFuture;

    /**
     * Guards the PTT pool, its maps, pttStreamId, pendingPttCue, pttRoute and currentPlayer.
     */
    private static final Object pttLock = new Object();

    /**
     * Maps an asset path to its sample id in the current PTT pool. It is cleared whenever the pool
     * is rebuilt, because ids belong to one pool.
     */
    private static final Map pttCueIds = new HashMap();

    private static final Set loadedPttIds = new HashSet();

    private static SoundPool pttSoundPool;

    /**
     * MediaPlayer playing the current PTT cue, stopped when the next PTT cue starts so presses and
     * releases never overlap.
     */
    private static MediaPlayer currentPlayer;

    /**
     * Stream id of the PTT SoundPool sound; 0 means none is playing.
     */
    private static int pttStreamId = 0;

    /**
     * Null until init runs. While it is null, startPlayback returns false and the pools are not
     * created.
     */
    private static volatile Context appContext;

    private static volatile boolean enabled = true;

    private static volatile String pressCuePath = "public/assets/sounds/press.mp3";

    private static volatile String releaseCuePath = "public/assets/sounds/release.mp3";

    private static volatile float pressVolume = 0.35F;

    private static volatile float releaseVolume = 0.35F;

    private static SoundPool lifecycleSoundPool;

    /**
     * Latest lifecycle cue that is waiting for its sample to load. A newer request replaces it.
     */
    private static String pendingLifecycleCue;

    private static PendingPttCue pendingPttCue;

    /**
     * Route the current PTT pool was built with, compared on each ensurePttSoundPool call.
     */
    private static AudioRoute pttRoute;

    /**
     * Loads a PTT asset into the current pool once per path. It does nothing without a pool or
     * context, and a returned id of 0 is not stored. Callers hold pttLock.
     */
    private static void preloadPttCue(String assetPath) {
        if (pttSoundPool != null && appContext != null) {
            if (!pttCueIds.containsKey(assetPath)) {
                try (AssetFileDescriptor fd = appContext.getAssets().openFd(assetPath)) {
                    int id = pttSoundPool.load(fd, 1);
                    if (id != 0) {
                        pttCueIds.put(assetPath, id);
                    }
                } catch (Exception exception) {
                    Log.e(TAG, "Failed to preload native PTT cue=" + assetPath, exception);
                }
            }
        }
    }

    /**
     * Value pair of usage and legacy stream type. Value equality lets routes from separate resolve
     * calls be compared to detect a route change.
     */
    static final class AudioRoute {
        private final int streamType;

        private final int usage;

        AudioRoute(int usage, int streamType) {
            this.usage = usage;
            this.streamType = streamType;
        }

        /**
         * Content type is speech for voice-communication usage and sonification for any other
         * usage.
         */
        AudioAttributes toAudioAttributes() {
            return (new AudioAttributes.Builder()).setLegacyStreamType(this.streamType).setUsage(this.usage).setContentType(this.usage == AudioAttributes.USAGE_VOICE_COMMUNICATION ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        }

        public int getStreamType() {
            return this.streamType;
        }

        public int getUsage() {
            return this.usage;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj instanceof AudioRoute) {
                AudioRoute other = (AudioRoute) obj;
                return this.usage == other.usage && this.streamType == other.streamType;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Example: usage 2 and stream 0 give 62.
            return 31 * this.usage + this.streamType;
        }

        @Override
        public final String toString() {
            return "AudioRoute[usage=" + this.usage + ", streamType=" + this.streamType + "]";
        }
    }

    /**
     * Snapshot of one MediaPlayer request: the route and device at start time, which are checked
     * again when the player is ready, plus what is needed to rebuild it.
     */
    private static final class CuePlayback {
        final Context context;

        final String assetPath;

        final float volume;

        final String cueName;

        final boolean looping;

        final NativeCuePlayer.AudioRoute route;

        final RouteState.AudioDevice routeType;

        /**
         * Number of rebuilds already made for route changes; it starts at 0.
         */
        final int retries;

        CuePlayback(Context context, String assetPath, float volume, String cueName, boolean looping, NativeCuePlayer.AudioRoute route, RouteState.AudioDevice routeType, int retries) {
            this.context = context;
            this.assetPath = assetPath;
            this.volume = volume;
            this.cueName = cueName;
            this.looping = looping;
            this.route = route;
            this.routeType = routeType;
            this.retries = retries;
        }
    }

    /**
     * A PTT request waiting for its SoundPool sample to load. The path and name let the load
     * listener fall back to MediaPlayer.
     */
    private static final class PendingPttCue {
        final int sampleId;

        final float volume;

        final String assetPath;

        final String cueName;

        PendingPttCue(int sampleId, float volume, String assetPath, String cueName) {
            this.sampleId = sampleId;
            this.volume = volume;
            this.assetPath = assetPath;
            this.cueName = cueName;
        }
    }

    /**
     * Reasons produced here are "accepted", "disabled", "unknown-cue", "invalid-asset",
     * "duplicate-command" and "player-unavailable".
     */
    static final class CueResult {
        final boolean accepted;

        final String reason;

        private CueResult(boolean accepted, String reason) {
            this.accepted = accepted;
            this.reason = reason;
        }

        static CueResult accepted() {
            return new CueResult(true, "accepted");
        }

        static CueResult rejected(String reason) {
            return new CueResult(false, reason);
        }
    }

    /**
     * Retries parked players, for example after the route decision changes. It copies the map
     * first because startIfRouteMatches removes entries or adds rebuilt players while it runs.
     */
    static void startPendingPlayers() {
        Map snapshot;
        synchronized(playerCues) {
            snapshot = new HashMap(playerCues);
        }
        Iterator iterator = snapshot.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            startIfRouteMatches((MediaPlayer)entry.getKey(), (CuePlayback)entry.getValue());
        }
    }

    /**
     * Join, leave, channel-switch and emergency are always reported as accepted, even when their
     * playback later fails. Only the PTT cues return a real result.
     */
    static NativeCuePlayer.CueResult playNativeCue(String cueName) {
    switch (cueName) {
        case "ptt-press":
            return pttCue(true);
        case "ptt-release":
            return pttCue(false);
        case "channel-switch":
            scheduleJoinCue();
            return NativeCuePlayer.CueResult.accepted();
        case "join":
            playLifecycleCue("join");
            return NativeCuePlayer.CueResult.accepted();
        case "leave":
            playLifecycleCue("leave");
            return NativeCuePlayer.CueResult.accepted();
        case "emergency":
                playEmergencyTone();
            return NativeCuePlayer.CueResult.accepted();
        default:
            break;
    }

        android.util.Log.w(TAG, "Ignored unknown native cue=".concat(cueName));
        return CueResult.rejected("unknown-cue");
    }

    /**
     * Converts milliseconds to a sample count at 44100 Hz, rounding down. Example: 15 ms gives
     * 661500 / 1000 = 661 samples.
     */
    private static int toSamples(int durationMs) {
        return durationMs * 44100 / 1000;
    }

    /**
     * Example: "/assets/sounds/beep.mp3" loses its leading slashes, gains the "public/" prefix and
     * is accepted as "public/assets/sounds/beep.mp3". Any path containing ".." or a backslash, or
     * lying outside that folder, returns the fallback.
     */
    private static String resolveAssetPath(String value, String fallback) {
        int start;
        String path;
        if (value == null) {
            return fallback;
        }
        for(path = value.trim(), start = 0; start < path.length() && path.charAt(start) == '/'; ) {
            ++start;
        }
        path = path.substring(start);
        if (path.startsWith("assets/sounds/")) {
            path = "public/" + path;
        }
        if (path.startsWith("public/assets/sounds/") && !path.contains("..") && !path.contains("\\")) {
            return path;
        }
        return fallback;
    }

    /**
     * NaN or infinity gives the 0.35 default; other values are clamped, so 1.7 becomes 1.0 and
     * -0.2 becomes 0.0.
     */
    private static float clampVolume(double value) {
        if (!Double.isFinite(value)) {
            return 0.35F;
        }
        return (float)Math.max(0.0, Math.min(1.0, value));
    }

    private static boolean playAsset(String assetPath, float volume, String cueName) {
        return playAssetWithCallback(assetPath, volume, cueName, false, null);
    }

    private static boolean playAssetWithCallback(String assetPath, float volume, String cueName, boolean looping, Runnable callback) {
        return startPlayback(assetPath, volume, cueName, looping, callback, 0);
    }

    /**
     * Returns true once async preparation has started, not once sound is heard. The actual start
     * happens in the prepared listener via startIfRouteMatches.
     */
    private static boolean startPlayback(String assetPath, float volume, String cueName, boolean looping, Runnable callback, int retries) {
        Context context;
        MediaPlayer player;
        NativeCuePlayer.AudioRoute route;
        NativeCuePlayer.CuePlayback playback;
        context = appContext;
        // A volume of 0 is rejected here, so a muted cue is reported as unavailable by startCue.
        if (context == null || volume <= 0.0F) {
            return false;
        }
        player = new MediaPlayer();
        activePlayers.add(player);
        if (callback != null) {
            playerCallbacks.put(player, callback);
        }
        // Only one PTT sound plays at a time: any earlier PTT MediaPlayer or SoundPool stream and
        // any pending pool cue are cancelled before this player becomes current.
        if (isPttCue(cueName)) {
            synchronized(pttLock) {
                pendingPttCue = null;
                if (currentPlayer != null) {
                    stopPlayer(currentPlayer);
                }
                if (pttSoundPool != null && pttStreamId != 0) {
                    pttSoundPool.stop(pttStreamId);
                    pttStreamId = 0;
                }
                currentPlayer = player;
            }
        }
        route = currentRoute(cueName, looping);
        // Both the route and the device are captured now, so a route change during preparation can
        // be detected later.
        playback = new NativeCuePlayer.CuePlayback(context, assetPath, volume, cueName, looping, route, AudioRouteController.instance().getCurrentDecision().getDevice(), retries);
        AudioAttributes audioAttributes = route.toAudioAttributes();
        // Focus is requested only for PTT cues on media usage; every other route plays without it.
        if (isPttCue(cueName) && route.getUsage() == AudioAttributes.USAGE_MEDIA) {
            requestFocus(context, player, audioAttributes);
        }
        try (AssetFileDescriptor fd = context.getAssets().openFd(assetPath)) {
            player.setAudioAttributes(audioAttributes);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.setVolume(volume, volume);
            // A player stopped during preparation has already left activePlayers, and the check
            // keeps it from starting.
            player.setOnPreparedListener((MediaPlayer readyPlayer) -> {
                if (!activePlayers.contains(readyPlayer)) {
                    return;
                }
                startIfRouteMatches(readyPlayer, playback);
            });
            player.setOnCompletionListener(mp -> stopPlayer(mp));
            player.setOnErrorListener((MediaPlayer errorPlayer, int what, int extra) -> {
                Log.e(TAG, "Native cue playback failed cue=" + cueName + " route=" + route + " what=" + what + " extra=" + extra);
                stopPlayer(errorPlayer);
                return true;
            });
            player.prepareAsync();
            return true;
        }
        catch (Exception exception) {
            // stopPlayer also runs any completion callback already registered for this player, so
            // the caller's completion still fires on failure.
            stopPlayer(player);
            Log.e(TAG, "Failed to play native asset=" + assetPath, exception);
            return false;
        }

    }

    static NativeCuePlayer.CueResult playSoundAsset(String assetPath, double volume, String cueName, String commandId, String operationId, long operationSeq, String targetId, Runnable completion) {
        String resolved;
        // The empty fallback makes any path that resolveAssetPath refuses come back as an
        // "invalid-asset" rejection.
        resolved = resolveAssetPath(assetPath, "");
        if (resolved.isEmpty()) {
            return CueResult.rejected("invalid-asset");
        }
        return startCue(cueName, resolved, clampVolume(volume), commandId, operationId, operationSeq, targetId, completion);
    }

    // Plays the leave cue now and the join cue shortly after.
    static void scheduleJoinCue() {
        playNativeCue("leave");
        // Playing "leave" has already cancelled any older join task, so the cancel here only
        // covers a task scheduled in between.
        synchronized (lifecycleLock) {
            if (joinFuture != null) {
                joinFuture.cancel(false);
            }
            joinFuture = scheduler.schedule(() -> {
                // joinFuture is cleared before the join cue plays, so playLifecycleCue does not
                // cancel the task that is running it.
                synchronized (lifecycleLock) {
                    joinFuture = null;
                }
                playNativeCue("join");
            }, 120L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * reason serves as the operation sequence. Example: no commandId, sourceId "a" and reason 3
     * give the key "channel-switch:operation:3:a". With no key, the switch is never deduplicated.
     */
    static void switchChannel(String commandId, String sourceId, long reason, String sourceKey) {
        String key = commandKey("channel-switch", commandId, sourceId, reason);
        if (key != null && !markCommandSeen(key)) {
            return;
        }
        scheduleJoinCue();
    }

    static void playEmergencyTone() {
        callbackExecutor.execute(() -> {
            AudioTrack track = null;
            try {
                short[] samples = NativeCuePlayer.buildEmergencyTone();
                // The buffer size is the sample count times 2 bytes per short, so the whole tone
                // fits in the track at once.
                track = (new AudioTrack.Builder()).setAudioAttributes((new AudioAttributes.Builder()).setUsage(1).setContentType(1).build()).setAudioFormat((new AudioFormat.Builder()).setEncoding(2).setSampleRate(44100).setChannelMask(4).build()).setTransferMode(0).setBufferSizeInBytes(samples.length * 2).build();
                track.write(samples, 0, samples.length);
                track.setVolume(0.45F);
                track.play();
                // The tone lasts about 19404 / 44100 ≈ 440 ms. Sleeping 480 ms lets it finish
                // before the finally block stops and releases the track.
                Thread.sleep(480L);
            } catch (Exception exception) {
                Log.e(TAG, "Failed to play native emergency cue", exception);
            } finally {
                if (track != null) {
                    try {
                        track.stop();
                    } catch (Exception exception) {
                    }
                    track.release();
                }

            }

        });
    }

    /**
     * While external radio audio routing is active, the pool is bypassed and a MediaPlayer plays
     * the .wav directly at 0.3 on the resolved route.
     */
    private static void playLifecycleCue(String cueName) {
        if (DualMikeSppProbePlugin.isExternalRadioAudioRoutingActive()) {
            playAsset("public/assets/sounds/" + cueName + ".wav", 0.3F, cueName);
            return;
        }
        ensureLifecycleSoundPool();
        synchronized (lifecycleLock) {
            Integer cueId;
            // A direct join or leave supersedes any scheduled join.
            if (joinFuture != null) {
                joinFuture.cancel(false);
                joinFuture = null;
            }
            cueId = (Integer)lifecycleCueIds.get(cueName);
            if (lifecycleSoundPool == null || cueId == null) {
                playAsset("public/assets/sounds/" + cueName + ".wav", 0.3F, cueName);
                return;
            }
            // A sample that has not finished loading is parked as pendingLifecycleCue, and the
            // load listener plays it. Only the latest request is kept.
            if (loadedLifecycleIds.contains(cueId)) {
                pendingLifecycleCue = null;
                playLifecycleSound(cueName);
                return;
            }
            pendingLifecycleCue = cueName;
        }
    }

    /**
     * Callers hold lifecycleLock. Earlier lifecycle streams are stopped first so join and leave
     * never overlap.
     */
    private static void playLifecycleSound(String cueName) {
        Integer cueId = (Integer)lifecycleCueIds.get(cueName);
        if (lifecycleSoundPool != null && cueId != null) {
            for (Object stream : activeLifecycleStreams) {
                lifecycleSoundPool.stop((Integer) stream);
            }
            activeLifecycleStreams.clear();
            int playing = lifecycleSoundPool.play(cueId, 0.3F, 0.3F, 1, 0, 1.0F);
            if (playing != 0) {
                activeLifecycleStreams.add(playing);
            }
        }
    }

    /**
     * With no command id and a sequence of 0 there is no command key, so system PTT cues are never
     * deduplicated.
     */
    static NativeCuePlayer.CueResult pttCue(boolean pressed) {
        return pttCueWithSource(pressed, null, null, 0L, "system");
    }

    static NativeCuePlayer.CueResult pttCueWithSource(boolean pressed, String commandId, String operationId, long operationSeq, String source) {
        return pttCueWithCallback(pressed, commandId, operationId, operationSeq, source, null);
    }

    /**
     * The press or release path and volume come from the values last set by configure.
     */
    static NativeCuePlayer.CueResult pttCueWithCallback(boolean pressed, String commandId, String operationId, long operationSeq, String source, Runnable completion) {
        if (!enabled) {
            return CueResult.rejected("disabled");
        }
        String cueName = pressed ? "ptt-press" : "ptt-release";
        String assetPath = pressed ? pressCuePath : releaseCuePath;
        float volume = pressed ? pressVolume : releaseVolume;
        return startCue(cueName, assetPath, volume, commandId, operationId, operationSeq, source, completion);
    }

    /**
     * Returns true when a sample is only parked, so the cue counts as accepted before it is heard.
     * It returns false only when no pool or sample id is available, which makes startCue fall back
     * to MediaPlayer.
     */
    private static boolean playPttSoundPool(String assetPath, float volume, String cueName) {
        ensurePttSoundPool();
        synchronized(pttLock) {
            Integer sampleId;
            if (pttSoundPool == null) {
                return false;
            } else {
                sampleId = (Integer)pttCueIds.get(assetPath);
                if (sampleId == null) {
                    preloadPttCue(assetPath);
                    sampleId = (Integer)pttCueIds.get(assetPath);
                }
                if (sampleId == null) {
                    return false;
                }
                if (!loadedPttIds.contains(sampleId)) {
                    // Still loading; the load-complete listener plays it.
                    pendingPttCue = new NativeCuePlayer.PendingPttCue(sampleId, volume, assetPath, cueName);
                    return true;
                }
                pendingPttCue = null;
                return playPttStream(sampleId, volume);
            }
        }
    }

    /**
     * Callers hold pttLock. The earlier PTT MediaPlayer and stream are stopped so the
     * single-stream pool never stacks sounds. On failure pttStreamId is left at 0.
     */
    private static boolean playPttStream(int sampleId, float volume) {
        if (pttSoundPool == null) {
            return false;
        }
        if (currentPlayer != null) {
            stopPlayer(currentPlayer);
        }
        if (pttStreamId != 0) {
            pttSoundPool.stop(pttStreamId);
        }
        pttStreamId = pttSoundPool.play(sampleId, volume, volume, 1, 0, 1.0F);
        if (pttStreamId == 0) {
            Log.w(TAG, "PTT SoundPool returned no stream route=" + pttRoute);
        }
        return pttStreamId != 0;
    }

    /**
     * Returns false when the cue should wait for its route, and true when it may start. Routes
     * that are not voice communication, and devices below API level P, always pass.
     */
    private static boolean applyCommunicationSink(Context context, MediaPlayer player, NativeCuePlayer.AudioRoute route) {
        int sdkInt = android.os.Build.VERSION.SDK_INT;

        boolean readyRequired;
        int type;
        if (sdkInt >= Build.VERSION_CODES.P && route.getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
            AudioManager manager = (AudioManager)context.getSystemService("audio");
            if (manager == null) {
                return false;
            }
            AudioDeviceInfo candidate;
            // From API level S the system's communication device is used. Below that, the output
            // list is scanned only while Bluetooth SCO is on.
            if (sdkInt >= Build.VERSION_CODES.S) {
                candidate = manager.getCommunicationDevice();
            } else {
                candidate = null;
                if (manager.isBluetoothScoOn()) {
                    String preferredAddress = DualMikeSppProbePlugin.externalRadioAudioAddress();

                    // The first output of type 7 is kept unless one has an address matching the
                    // external radio address, ignoring case, in which case that one wins.
                    for(AudioDeviceInfo output : manager.getDevices(2)) {
                        if (output.getType() == 7) {
                            if (candidate == null) {
                                candidate = output;
                            }
                            if (preferredAddress != null && preferredAddress.equalsIgnoreCase(output.getAddress())) {
                                candidate = output;
                                break;
                            }
                        }
                    }
                }
            }
            // A ready sink is required for stream type 6 or a Bluetooth device decision. Without a
            // ready decision and a supported device type, the cue waits.
            readyRequired = route.getStreamType() == 6 || AudioRouteController.instance().getCurrentDecision().getDevice() == RouteState.AudioDevice.BLUETOOTH;
            if (readyRequired && !AudioSessionManagerPlugin.isDecisionRouteReady(AudioRouteController.instance().getCurrentDecision())) {
                return false;
            }
            if (readyRequired) {
                boolean supported = false;
                if (candidate != null) {
                    type = candidate.getType();
                    supported = type == 7 || android.os.Build.VERSION.SDK_INT >= 31 && type == 26;
                }
                if (!supported) {
                    Log.w(TAG, "Native cue Bluetooth communication sink not ready sdk=" + android.os.Build.VERSION.SDK_INT);
                    return false;
                }
            }
            if (candidate != null) {
                boolean preferredApplied = player.setPreferredDevice(candidate);
                Log.d(TAG, "Native cue communication sink type=" + candidate.getType() + " preferred=" + preferredApplied + " stream=" + route.getStreamType() + " streamVolume=" + manager.getStreamVolume(route.getStreamType()));
                // A rejected preference is only logged; playback still proceeds on the default
                // sink.
                if (!preferredApplied) {
                    Log.w(TAG, "Native cue rejected communication sink type=" + candidate.getType());
                }
            }
        }

        return true;
    }

    /**
     * A PTT cue on a communication decision takes the decision's own usage and stream. Every other
     * cue is derived from the looping and external-radio flags.
     */
    static NativeCuePlayer.AudioRoute resolveAudioRoute(String cueName, boolean looping, boolean externalRadioActive, RouteState.RouteDecision routeInfo) {
        if (isPttCue(cueName) && routeInfo.isCommunication()) {
            return new NativeCuePlayer.AudioRoute(routeInfo.getUsage(), routeInfo.getLegacyStreamType());
        }
        return new NativeCuePlayer.AudioRoute(resolveUsage(cueName, looping, externalRadioActive), resolveStreamType(cueName, looping, externalRadioActive));
    }

    /**
     * Three outcomes: start now, park until the route is ready, or rebuild because the route or
     * device changed since preparation began.
     */
    private static void startIfRouteMatches(MediaPlayer player, CuePlayback playback) {
        RouteState.RouteDecision decision;
        if (!activePlayers.contains(player)) {
            return;
        }
        decision = AudioRouteController.instance().getCurrentDecision();
        if (currentRoute(playback.cueName, playback.looping).equals(playback.route) && decision.getDevice() == playback.routeType) {
            // PTT cues also wait for the decision route to be ready before they start.
            if (isPttCue(playback.cueName) && !AudioSessionManagerPlugin.isDecisionRouteReady(decision)) {
                startPendingCue(player, playback);
                return;
            }
            if (!applyCommunicationSink(playback.context, player, playback.route)) {
                startPendingCue(player, playback);
                return;
            }
            // The entry is removed before start so a pending timeout does not stop a player that
            // is now playing.
            playerCues.remove(player);
            try {
                player.start();
                return;
            } catch (RuntimeException exception) {
                Log.e(TAG, "Native cue start failed cue=" + playback.cueName, exception);
                stopPlayer(player);
                return;
            }
        }
        // The route changed while preparing: rebuild the player for the new route, at most twice.
        Runnable callback = (Runnable)playerCallbacks.remove(player);
        // The callback was taken out first, so this stop does not run it and it moves to the
        // rebuilt player instead.
        stopPlayer(player);
        if (playback.retries < 2 && startPlayback(playback.assetPath, playback.volume, playback.cueName, playback.looping, callback, playback.retries + 1)) {
            Log.i(TAG, "Reprepared cue for changed route cue=" + playback.cueName);
            return;
        }
        Log.w(TAG, "Discarded cue after repeated route changes cue=" + playback.cueName);
        // When the cue is discarded, the completion still runs so the caller is not left waiting.
        if (callback != null) {
            scheduler.execute(callback);
        }
    }

    private static boolean isPttCue(String cueName) {
        return "ptt-press".equals(cueName) || "ptt-release".equals(cueName);
    }

    /**
     * Players are released outside the set's lock. Callbacks of players removed here are not run,
     * and their callback and pending-cue entries are dropped.
     */
    static void stopAll() {
        // Beyond the players, this cancels the pending join, stops lifecycle and PTT streams and
        // clears the pending cues. Both SoundPools stay built for later cues.
        MediaPlayer[] active;
        synchronized(activePlayers) {
            active = (MediaPlayer[])activePlayers.toArray(new MediaPlayer[0]);
            activePlayers.clear();
        }
        for (MediaPlayer player : active) {
            playerCues.remove(player);
            playerCallbacks.remove(player);
            releasePlayer(player);
        }
        synchronized(lifecycleLock) {
            if (joinFuture != null) {
                joinFuture.cancel(false);
                joinFuture = null;
            }
            if (lifecycleSoundPool != null) {
                for(Object streamId : activeLifecycleStreams) {
                    lifecycleSoundPool.stop((Integer) streamId);
                }
            }
            activeLifecycleStreams.clear();
            pendingLifecycleCue = null;
        }
        synchronized(pttLock) {
            pendingPttCue = null;
            if (pttSoundPool != null && pttStreamId != 0) {
                pttSoundPool.stop(pttStreamId);
            }
            pttStreamId = 0;
        }
    }

    /**
     * Callers remove the player from activePlayers first. stop may throw in some player states,
     * and that is ignored so release still runs.
     */
    private static void releasePlayer(MediaPlayer player) {
        synchronized(pttLock) {
            if (currentPlayer == player) {
                currentPlayer = null;
            }
        }
        releaseFocus(player);
        try {
            player.stop();
        } catch (Exception exception) {
        }
        player.release();
    }

    /**
     * Looping gives 3, external radio gives 6 and PTT gives 0; anything else gives 3. The looping
     * check runs first and takes precedence.
     */
    static int resolveStreamType(String cueName, boolean looping, boolean externalRadioActive) {
        if (looping) {
            return 3;
        }
        if (externalRadioActive) {
            return 6;
        }
        if (isPttCue(cueName)) {
            return 0;
        }
        return 3;
    }

    private static void releaseFocus(MediaPlayer player) {
        synchronized(focusLock) {
            Set focused = focusPlayers;
            // Removing a player that holds no focus changes nothing; focus is abandoned only when
            // the last holder leaves.
            if (focused.remove(player) && focused.isEmpty()) {
                AudioManager manager = audioManager;
                audioManager = null;
                if (manager == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (focusRequest != null) {
                        manager.abandonAudioFocusRequest(focusRequest);
                    }
                } else {
                    manager.abandonAudioFocus(focusListener);
                }
            }
        }

    }

    /**
     * Used when the press or release path changes: old sample ids are dropped with the pool, and
     * ensurePttSoundPool builds a new one and preloads the new paths.
     */
    private static void resetPttSounds() {
        synchronized(pttLock) {
            pendingPttCue = null;
            pttStreamId = 0;
            pttCueIds.clear();
            loadedPttIds.clear();
            if (pttSoundPool != null) {
                pttSoundPool.release();
                pttSoundPool = null;
            }

        }
        ensurePttSoundPool();
    }

    private static NativeCuePlayer.AudioRoute currentRoute(String cueName, boolean looping) {
        return resolveAudioRoute(cueName, looping, DualMikeSppProbePlugin.isExternalRadioAudioRoutingActive(), AudioRouteController.instance().getCurrentDecision());
    }

    static int focusGain() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    }

    // Square wave with a short linear fade in and out.
    private static void fillTone(short[] samples, int offset, int count, double frequency) {
        // The fade is capped at half the segment so the two ramps never overlap. With a count of 0
        // the loop does not run, so the fade divisions never see zero.
        int fadeSamples = Math.min(toSamples(15), count / 2);

        for(int index = 0; index < count; ++index) {
            // Phase within the current cycle. At 880 Hz one cycle is about 50 samples.
            double wave = (double)index * frequency / 44100.0 % 1.0;
            // The ramp rises from 0 over the first fadeSamples samples and falls to 0 at the last
            // sample.
            double envelope = index < fadeSamples ? (double)index / (double)fadeSamples : (index >= count - fadeSamples ? (double)(count - index - 1) / (double)fadeSamples : 1.0);
            double polarity = wave < 0.5 ? 1.0 : -1.0;
            // Peak amplitude is 0.18 × 32767 ≈ 5898, well inside the short range.
            samples[offset + index] = (short)(polarity * envelope * 0.18 * 32767.0);
        }
    }

    private static void startPendingCue(MediaPlayer player, CuePlayback playback) {
        // Only the first park of a player posts a timeout, so repeated retries do not stack
        // timers. After 6 s a player that is still parked is stopped, which also runs its
        // completion.
        if (playerCues.put(player, playback) == null) {
            mainHandler.postDelayed(() -> {
                if (playerCues.containsKey(player)) {
                    Log.w(TAG, "Cue route timed out cue=" + playback.cueName);
                    stopPlayer(player);
                }
            }, 6000L);
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        } else {
            value = value.trim();
            return value.isEmpty() ? null : value;
        }
    }

    /**
     * Example: commandId " abc " gives "ptt-press:command:abc". With no command id, sequence 5 and
     * operation "x" give "ptt-press:operation:5:x". A sequence of 0 or less gives null, which
     * means no deduplication.
     */
    private static String commandKey(String cueName, String commandId, String operationId, long operationSeq) {
        String command = trimToNull(commandId);
        if (command != null) {
            return cueName + ":command:" + command;
        } else {
            String operation = trimToNull(operationId);
            if (operationSeq > 0L) {
                return cueName + ":operation:" + operationSeq + ":" + (operation == null ? "" : operation);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns false for a key already seen. Insertion order is kept, and beyond 128 keys the
     * oldest is evicted, so a very old command can play again.
     */
    private static boolean markCommandSeen(String key) {
        synchronized(recentLock) {
            if (recentCommands.contains(key)) {
                return false;
            } else {
                recentCommands.add(key);

                while (recentCommands.size() > 128) {
                    recentCommands.remove(recentCommands.iterator().next());
                }

                return true;
            }
        }
    }

    /**
     * Looping gives 1; otherwise PTT cues or active external radio routing give 2, and everything
     * else gives 1.
     */
    static int resolveUsage(String cueName, boolean looping, boolean externalRadioActive) {
        if (looping) {
            return 1;
        }
        return !isPttCue(cueName) && !externalRadioActive ? 1 : 2;
    }

    /**
     * Only the first holder actually requests focus; later players just join the set. The request
     * object is built once, with the attributes from its first call, and reused.
     */
    private static void requestFocus(Context context, MediaPlayer player, AudioAttributes attributes) {
        synchronized(focusLock) {
            Set players = focusPlayers;
            if (players.isEmpty()) {
                AudioManager manager = (AudioManager)context.getSystemService("audio");
                if (manager == null) {
                    return;
                }
                int focusResult;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (focusRequest == null) {
                        focusRequest = (new AudioFocusRequest.Builder(focusGain())).setAudioAttributes(attributes).setOnAudioFocusChangeListener(focusListener, new Handler(Looper.getMainLooper())).setWillPauseWhenDucked(false).build();
                    }

                    focusResult = manager.requestAudioFocus(focusRequest);
                } else {
                    focusResult = manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, focusGain());
                }

                // A denied request adds nothing, so the next PTT cue asks again.
                if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioManager = manager;
                    players.add(player);
                }

                return;
            }
            players.add(player);
        }

    }

    /**
     * 180 ms at 880 Hz, 60 ms of silence and 200 ms at 660 Hz give 7938 + 2646 + 8820 = 19404
     * samples. The gap stays silent because a new short array is zero-filled.
     */
    private static short[] buildEmergencyTone() {
        int firstDuration = NativeCuePlayer.toSamples(180);
        int silenceDuration = NativeCuePlayer.toSamples(60);
        int secondDuration = NativeCuePlayer.toSamples(200);
        int totalDuration = firstDuration + silenceDuration + secondDuration;
        short[] samples = new short[totalDuration];
        NativeCuePlayer.fillTone(samples, 0, firstDuration, 880.0);
        NativeCuePlayer.fillTone(samples, firstDuration + silenceDuration, secondDuration, 660.0);
        return samples;
    }

    private static NativeCuePlayer.CueResult startCue(String cueName, String assetPath, float volume, String commandId, String operationId, long operationSeq, String sourceId, Runnable completion) {
        String key;
        boolean played;
        boolean radioPlaying;
        AudioRoute route;
        boolean bluetoothRouteActive;
        // Deduplication runs before any sound, so a repeated command id is rejected without side
        // effects.
        key = commandKey(cueName, commandId, operationId, operationSeq);
        if (key != null && !markCommandSeen(key)) {
            return CueResult.rejected("duplicate-command");
        }
        radioPlaying = RadioMediaBrowserService.isNativeRadioPlaying();
        // The radio-playing state is passed as the looping flag. While native radio plays, cues
        // take usage 1 and stream 3, unless a PTT cue is on a communication decision.
        route = currentRoute(cueName, radioPlaying);
        bluetoothRouteActive = route.getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION && (route.getStreamType() == 6 || AudioRouteController.instance().getCurrentDecision().getDevice() == RouteState.AudioDevice.BLUETOOTH);
        played = false;
        // PTT cues without a completion callback try the low-latency SoundPool first.
        if (completion == null && isPttCue(cueName)) {
            // SoundPool offers no completion event, so only cues without a callback can use it;
            // media usage and Bluetooth voice routes go to MediaPlayer.
            boolean useSoundPool = route.getUsage() != AudioAttributes.USAGE_MEDIA && !bluetoothRouteActive;
            if (useSoundPool) {
                played = playPttSoundPool(assetPath, volume, cueName);
            }
        }
        // If the pool path fails, the same request is retried on a MediaPlayer.
        if (!played) {
            played = playAssetWithCallback(assetPath, volume, cueName, radioPlaying, completion);
        }
        return played ? CueResult.accepted() : CueResult.rejected("player-unavailable");
    }

    private static void stopPlayer(MediaPlayer player) {
        // The remove result makes this idempotent: after an error, completion, timeout or stopAll,
        // later calls do nothing, so this path runs the callback at most once per player.
        if (activePlayers.remove(player)) {
            playerCues.remove(player);
            Runnable callback = (Runnable)playerCallbacks.remove(player);
            releasePlayer(player);
            if (callback != null) {
                scheduler.execute(callback);
            }
        }
    }

    /**
     * Keeps the application context for later asset and audio-service calls, then builds both
     * pools.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
        ensureLifecycleSoundPool();
        ensurePttSoundPool();
    }

    private static void ensureLifecycleSoundPool() {
        synchronized (lifecycleLock) {
            if (lifecycleSoundPool != null || appContext == null) {
                return;
            }
            // Built once, with up to 3 streams; it loads both lifecycle samples while
            // lifecycleLock is held.
            lifecycleSoundPool = (new android.media.SoundPool.Builder()).setMaxStreams(3).setAudioAttributes((new AudioAttributes.Builder()).setUsage(1).setContentType(4).setLegacyStreamType(3).build()).build();
            lifecycleSoundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                synchronized(lifecycleLock) {
                    if (status == 0) {
                        loadedLifecycleIds.add(sampleId);
                    }
                    // A pending cue plays only when its own sample loaded successfully. If its
                    // load failed, it is dropped rather than retried.
                    if (pendingLifecycleCue != null) {
                        Integer cueId = (Integer)lifecycleCueIds.get(pendingLifecycleCue);
                        if (cueId != null && cueId == sampleId && status == 0) {
                            String cue = pendingLifecycleCue;
                            pendingLifecycleCue = null;
                            playLifecycleSound(cue);
                        } else if (cueId != null && cueId == sampleId) {
                            pendingLifecycleCue = null;
                        }
                    }
                    // A failed load drops its id, so later join and leave cues fall back to
                    // MediaPlayer.
                    if (status != 0) {
                        lifecycleCueIds.values().remove(sampleId);
                    }
                }
            });
            loadLifecycleCue("join", "public/assets/sounds/join.wav");
            loadLifecycleCue("leave", "public/assets/sounds/leave.wav");
        }
    }

    // Rebuilds the PTT SoundPool whenever the PTT route changes.
    private static void ensurePttSoundPool() {
        // The route is resolved for a non-looping "ptt-press" cue, and a change of route releases
        // the pool together with every id tied to it.
        synchronized(pttLock) {
            NativeCuePlayer.AudioRoute requested;
            if (appContext == null) {
                return;
            }
            requested = currentRoute("ptt-press", false);
            if (pttSoundPool != null && !requested.equals(pttRoute)) {
                pttSoundPool.release();
                pttSoundPool = null;
                pendingPttCue = null;
                pttStreamId = 0;
                pttCueIds.clear();
                loadedPttIds.clear();
            }
            if (pttSoundPool == null) {
                pttRoute = requested;
                pttSoundPool = (new android.media.SoundPool.Builder()).setMaxStreams(1).setAudioAttributes(requested.toAudioAttributes()).build();
                pttSoundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                    synchronized(pttLock) {
                        // Events from an already released pool are ignored so they cannot change
                        // the new pool's state.
                        if (pool != pttSoundPool) {
                            return;
                        }
                        // A failed load removes the path's id, so the next request reloads it
                        // through preloadPttCue.
                        if (status == 0) {
                            loadedPttIds.add(sampleId);
                        } else {
                            pttCueIds.values().remove(sampleId);
                        }
                        // A parked cue plays as soon as its sample is ready. If loading or playing
                        // fails, it falls back to a MediaPlayer without a callback.
                        if (pendingPttCue != null && pendingPttCue.sampleId == sampleId) {
                            NativeCuePlayer.PendingPttCue pending = pendingPttCue;
                            pendingPttCue = null;
                            if (status != 0 || !playPttStream(sampleId, pending.volume)) {
                                Log.w(TAG, "PTT SoundPool load/play failed status=" + status);
                                playAsset(pending.assetPath, pending.volume, pending.cueName);
                            }
                        }
                    }
                });
            }
            // Both configured paths are preloaded on each call; preloadPttCue skips paths already
            // mapped.
            preloadPttCue(pressCuePath);
            preloadPttCue(releaseCuePath);
        }
    }

    /**
     * Called with lifecycleLock held, after the pool and context are known to exist. The id is
     * stored at once, and a later failed load removes it in the listener.
     */
    private static void loadLifecycleCue(String cueName, String assetPath) {
        try (AssetFileDescriptor fd = appContext.getAssets().openFd(assetPath)) {
            int id = lifecycleSoundPool.load(fd, 1);
            lifecycleCueIds.put(cueName, id);
        } catch (Exception exception) {
            Log.e(TAG, "Failed to preload native lifecycle cue=" + cueName, exception);
        }
    }

    /**
     * Invalid paths fall back to the default press or release files rather than being rejected,
     * and volumes are clamped.
     */
    static void configure(boolean nextEnabled, String press, String release, double nextPressVolume, double nextReleaseVolume) {
        String nextPress;
        String nextRelease;
        boolean changed;
        nextPress = resolveAssetPath(press, "public/assets/sounds/press.mp3");
        nextRelease = resolveAssetPath(release, "public/assets/sounds/release.mp3");
        // The comparison runs before the assignments, so it compares the old paths with the new
        // ones.
        changed = !Objects.equals(pressCuePath, nextPress) || !Objects.equals(releaseCuePath, nextRelease);
        enabled = nextEnabled;
        pressCuePath = nextPress;
        releaseCuePath = nextRelease;
        pressVolume = clampVolume(nextPressVolume);
        releaseVolume = clampVolume(nextReleaseVolume);
        // Changed paths need a full pool reset. Otherwise ensurePttSoundPool still rebuilds the
        // pool if the PTT route has changed.
        if (changed) {
            resetPttSounds();
        } else {
            ensurePttSoundPool();
        }
    }
}
