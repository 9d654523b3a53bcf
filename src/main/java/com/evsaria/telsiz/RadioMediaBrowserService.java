/*
 * Plays internet radio streams through one MediaPlayer, keeps the vehicle channel catalog in
 * SharedPreferences, and publishes both through a media session and a browse tree for car clients.
 * Plugin calls set static fields and then reach the main thread through onMain. Each radio change
 * ends in stateChanged, which sends a snapshot to the registered listeners, rebuilds the session
 * metadata and playback state, and updates the foreground notification when a service instance
 * exists. Session callbacks and media keys go to the radio or to PTT/channel controls depending on
 * isRadioMode. Audio focus and catalog storage need remember to have stored a context first.
 */
package com.evsaria.telsiz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internet radio player, vehicle channel catalog and the media session Android Auto browses.
 * Every entry point is static and works on process-wide state, with or without a live service;
 * player and session work runs on the main thread.
 */
public final class RadioMediaBrowserService extends MediaBrowserServiceCompat {
    private static final String TAG = "RadioMediaBrowser";
    /**
     * Browse tree ids: the root holds the channels node and, when at least one station is
     * vehicle-browsable, the radio node; notifyChildren uses the same ids.
     */
    private static final String ROOT_ID = "root";
    private static final String CHANNELS_ID = "channels";
    private static final String RADIO_ID = "radio";
    /**
     * Media ids are a prefix plus a channel id or a stream URL; onPlayFromMediaId strips the
     * prefix to decide what to select.
     */
    private static final String CHANNEL_PREFIX = "channel:";
    private static final String STATION_PREFIX = "station:";
    /**
     * The stored value is one JSON object with userId, updatedAt and a channels array, written by
     * saveCatalog and read by loadCatalog.
     */
    private static final String CATALOG_PREFS = "vehicle_channel_catalog";
    private static final String CATALOG_KEY = "catalog";
    private static final String NOTIFICATION_CHANNEL = "radio_playback";
    private static final int NOTIFICATION_ID = 4303;
    /**
     * Multiplier for a lowered radio: at volume 0.5 a ducked or communication-routed player plays
     * at 0.1.
     */
    private static final float DUCK_FACTOR = 0.2f;
    /**
     * How long a setTalkStatus message overrides the session subtitle, counted on the
     * elapsedRealtime clock.
     */
    private static final long TALK_STATUS_MS = 4_000L;
    /**
     * With a 256-byte capture the FFT yields 127 usable bins, so each of the 16 bands covers 7
     * bins and bins 113 to 127 fall outside every band.
     */
    private static final int VISUALIZER_BANDS = 16;
    private static final int VISUALIZER_CAPTURE_SIZE = 256;
    /**
     * The capture rate is in millihertz: 10,000 asks for ten FFT frames per second.
     */
    private static final int VISUALIZER_RATE_MILLIHERTZ = 10_000;
    /**
     * Shared by the player and the focus request, so both describe the same kind of media audio.
     */
    private static final AudioAttributes MEDIA_ATTRIBUTES = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();

    /**
     * Stays null until remember runs; until then audioManager returns null and getCatalog does not
     * load.
     */
    private static volatile Context appContext;
    /**
     * Set in onCreate and cleared in onDestroy; static code reaches the running service only
     * through this field, after a null check.
     */
    private static volatile RadioMediaBrowserService instance;
    /**
     * Exists from onCreate until releaseSession; refreshSession does nothing while it is null.
     */
    private static volatile MediaSessionCompat session;
    /**
     * Copy-on-write, so stateChanged and deliverVisualizerFrame iterate a snapshot while listeners
     * are added or removed from other threads.
     */
    private static final Set<NativeRadioListener> listeners = new CopyOnWriteArraySet<>();

    // Radio state; changed on the main thread only.
    private static List<RadioStation> stations = Collections.emptyList();
    /**
     * -1 means no selection, or a current URL that is not in the station list.
     */
    private static int currentIndex = -1;
    /**
     * Can hold a requested URL that matches no station; it is then played as is, with currentIndex
     * at -1.
     */
    private static String currentUrl;
    /**
     * Display text for the configured URL; selectStation clears both overrides.
     */
    private static String titleOverride;
    private static String descriptionOverride;
    /**
     * One of idle, loading, playing, paused, stopped or error; radioPlaybackState turns it into a
     * session state.
     */
    private static String status = "idle";
    /**
     * Code of the last failure, such as "no-station", "open-failed" or "media-error-" plus the
     * player's what value; openPlayer clears it.
     */
    private static String error;
    /**
     * At most one player at a time; its listeners compare themselves with this field, so callbacks
     * from a released player are dropped.
     */
    private static MediaPlayer player;
    private static Visualizer visualizer;
    private static AudioFocusRequest focusRequest;
    /**
     * Reused for every frame, so listeners receive the same array each time and it is overwritten
     * by the next capture.
     */
    private static final float[] visualizerFrame = new float[VISUALIZER_BANDS];
    /**
     * Already true while a stream is loading, not only while status is "playing".
     */
    private static volatile boolean playing;
    private static volatile boolean muted;
    private static volatile float volume = 1f;
    private static volatile boolean ducked;
    private static volatile boolean talking;
    private static volatile boolean autoplayBlocked;
    private static volatile boolean visualizerEnabled;
    /**
     * A communication route lowers the radio just as ducking does (see effectiveVolume).
     */
    private static volatile RouteState.RouteDecision route;

    /**
     * Unmodifiable, never null, and replaced as a whole rather than edited in place.
     */
    private static volatile List<CatalogChannel> catalog = Collections.emptyList();
    /**
     * False until a load, save or clear; remember resets it when the application context changes.
     */
    private static volatile boolean catalogLoaded;

    // Vehicle context from the web layer (updateMediaSession) or the native controller.
    private static volatile boolean vehicleEnabled;
    /**
     * Vehicle controls and custom actions appear only while both vehicleEnabled and this flag are
     * true.
     */
    private static volatile boolean connected;
    /**
     * Picks the label of the channel-audio-toggle action: unmute while set, mute otherwise.
     */
    private static volatile boolean channelAudioMuted;
    /**
     * Together with radioPlaying, keeps the session in radio mode from web-layer state even while
     * the native player is idle.
     */
    private static volatile boolean radioMediaAvailable;
    private static volatile boolean radioPlaying;
    private static volatile String channelId;
    private static volatile String channelName;
    private static volatile String channelStatus;
    private static volatile String channelAvatarUrl;
    /**
     * Status set by the web layer, applyPluginState or setTalking; this file only writes it.
     */
    private static volatile String pttUiStatus = "not-ready";
    /**
     * "start", "stop" and "takeover" each become a PTT custom action; any other value shows none.
     */
    private static volatile String pttUiAction = "none";
    private static volatile String activeSpeakerLabel;
    /**
     * 0 means no message; otherwise a string resource shown until talkStatusUntil passes.
     */
    private static volatile int talkStatusRes;
    private static volatile long talkStatusUntil;

    /**
     * Focus callbacks are handed to the main thread through onMain, because player state is only
     * changed there.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        // Transient losses (cues, calls) are left to the ducking rules; only a permanent loss pauses.
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            onMain(RadioMediaBrowserService::pausePlayback);
        }
    };

    /**
     * Android creates the service through this public no-argument constructor.
     */
    public RadioMediaBrowserService() {}

    /**
     * Receives a full state snapshot after each radio change, plus FFT band frames while the
     * visualizer runs.
     */
    interface NativeRadioListener {
        void onNativeRadioStateChanged(JSObject data);

        void onNativeRadioVisualizerFrame(float[] values, double peak, double rms);
    }

    /**
     * Immutable catalog entry; participantCount is null when unknown, and id is the key used for
     * de-duplication and media ids.
     */
    static final class CatalogChannel {
        final String id;
        final String name;
        final String description;
        final Integer participantCount;
        final String participantSummary;
        final String avatarUrl;
        /**
         * Read back as true when the saved entry lacks this field.
         */
        final boolean requiresLocationPermission;

        CatalogChannel(
            String id,
            String name,
            String description,
            Integer participantCount,
            String participantSummary,
            String avatarUrl,
            boolean requiresLocationPermission
        ) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.participantCount = participantCount;
            this.participantSummary = participantSummary;
            this.avatarUrl = avatarUrl;
            this.requiresLocationPermission = requiresLocationPermission;
        }
    }

    /**
     * Immutable station; url is its identity for lookup, selection and media ids, and only
     * vehicleBrowsable stations are offered to the car.
     */
    static final class RadioStation {
        final String id;
        final String title;
        final String description;
        final String url;
        final boolean vehicleBrowsable;

        RadioStation(String id, String title, String description, String url, boolean vehicleBrowsable) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.url = url;
            this.vehicleBrowsable = vehicleBrowsable;
        }
    }

    /**
     * Returns the original string untrimmed: "  " gives null, while " a " comes back as " a ".
     */
    static String nonBlankOrNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }

    /**
     * Blank values count as missing: ("  ", "x") gives "x", (" a ", "x") gives " a ".
     */
    static String defaultIfBlank(String value, String fallback) {
        return nonBlankOrNull(value) != null ? value : fallback;
    }

    /**
     * Null when the count is missing or not a non-negative number.
     */
    static Integer parseParticipantCount(JSONObject channel) {
        // isNull is true both for an absent key and for JSON null; a value that cannot be read as
        // an int gives -1 and so null, as does -3, while 12 gives 12.
        if (channel.isNull("participantCount")) return null;
        int count = channel.optInt("participantCount", -1);
        return count >= 0 ? count : null;
    }

    /**
     * Hands over the application context (NativeServices) and loads the saved catalog. A context
     * of another application than the remembered one means a fresh process: the catalog is read
     * again from its preferences.
     */
    static void init(Context context) {
        // Going through getCatalog means the first load of the process also hands the catalog to
        // NativeRadioController.
        remember(context);
        getCatalog();
    }

    /**
     * Compares application contexts by identity; a new one forces the next getCatalog to read the
     * preferences again.
     */
    private static void remember(Context context) {
        Context app = context.getApplicationContext();
        if (app != appContext) {
            appContext = app;
            catalogLoaded = false;
        }
    }

    /**
     * On the main thread the task runs inline and its effects are visible on return; from any
     * other thread it is posted and runs later.
     */
    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    // ---- Native radio player (NativeRadioPlayerPlugin, main thread) ----

    static void applyStations(
        Context context,
        List<RadioStation> sources,
        String requestedUrl,
        String title,
        String description
    ) {
        // Stored first so audio focus and catalog storage have a context even when this is the
        // first call of the process.
        remember(context);
        onMain(() -> {
            // Captured before the overwrite so a change of selection can be detected below.
            String previousUrl = currentUrl;
            stations = Collections.unmodifiableList(new ArrayList<>(sources));
            String url = nonBlankOrNull(requestedUrl);
            // A blank request keeps the old selection only if the new list still holds it: old "a"
            // with new stations [a, b] stays "a", while a dropped "a" becomes null.
            if (url == null && indexOfStation(previousUrl) >= 0) {
                url = previousUrl;
            }
            currentUrl = url;
            // A requested URL that is not in the list stays selected with index -1, and its title
            // then comes only from the override.
            currentIndex = indexOfStation(url);
            titleOverride = nonBlankOrNull(title);
            descriptionOverride = nonBlankOrNull(description);
            // A running stream follows a changed selection; configure alone never starts one.
            if (!Objects.equals(previousUrl, currentUrl)) {
                // Captured before the release; since releasePlayer leaves playing untouched,
                // startPlayback sees no player and opens the new URL, or picks station 0 when the
                // URL became null.
                boolean resume = playing;
                releasePlayer();
                if (resume) startPlayback();
            }
            // Root is notified as well, because the radio node appears only while some station is
            // vehicle-browsable.
            notifyChildren(ROOT_ID);
            notifyChildren(RADIO_ID);
            stateChanged();
        });
    }

    static void playRadio(Context context) {
        // Keeps the context so focus can be requested even if the service start below fails.
        remember(context);
        try {
            // Started (not only bound) so the session outlives the car's connection.
            context.startService(new Intent(context, RadioMediaBrowserService.class));
        } catch (IllegalStateException | SecurityException startError) {
            // Starting a service can be refused, for example while the app is in the background;
            // playback below still goes ahead without the service.
            Log.w(TAG, "Radio service start deferred", startError);
        }
        onMain(RadioMediaBrowserService::startPlayback);
    }

    static void pauseRadio(Context context) {
        remember(context);
        // Posted, so a pause from another thread runs after any play already queued.
        onMain(RadioMediaBrowserService::pausePlayback);
    }

    static void stopRadio(Context context) {
        remember(context);
        onMain(() -> {
            // Unlike a pause, the player and focus are both dropped, so the next play opens the
            // stream again.
            releasePlayer();
            abandonFocus();
            status = "stopped";
            playing = false;
            stateChanged();
        });
    }

    /**
     * Steps through the stations in order and wraps at both ends; from no selection +1 gives the
     * first station and -1 the last. A playing or loading radio starts the new station.
     */
    static void skipRadio(Context context, int delta) {
        remember(context);
        onMain(() -> {
            // With no stations there is nothing to step to, and the state stays unchanged.
            if (stations.isEmpty()) return;
            int size = stations.size();
            // With 3 stations: index 2 and +1 gives floorMod(3, 3) = 0; index 0 and -1 gives 2; no
            // selection and -1 gives 2.
            int next = currentIndex < 0
                ? (delta > 0 ? 0 : size - 1)
                : Math.floorMod(currentIndex + delta, size);
            // Read before the switch; a paused radio stays released with status "paused", so a
            // later play opens the new station.
            boolean resume = playing;
            // Clears the title and description overrides, which belonged to the configured URL.
            selectStation(next);
            releasePlayer();
            if (resume) openPlayer();
            stateChanged();
        });
    }

    static void setMuted(boolean value) {
        // Set before posting, so a snapshot taken in the meantime already shows the new value.
        muted = value;
        onMain(() -> {
            applyVolume();
            stateChanged();
        });
    }

    static void setVolume(float value) {
        // Clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0; muting and ducking are applied on top
        // in effectiveVolume.
        volume = Math.max(0f, Math.min(1f, value));
        onMain(() -> {
            applyVolume();
            stateChanged();
        });
    }

    /**
     * Reads the static fields without posting, so any thread may call it; nulls become
     * JSONObject.NULL so every key is present in the result.
     */
    static JSObject nativeStateSnapshot() {
        RadioStation station = currentStation();
        JSObject state = new JSObject();
        state.put("playing", playing);
        state.put("status", status);
        state.put("currentUrl", orNull(currentUrl));
        state.put("currentId", orNull(station != null ? station.id : null));
        state.put("currentIndex", currentIndex);
        state.put("stationCount", stations.size());
        state.put("title", orNull(effectiveTitle()));
        state.put("description", orNull(effectiveDescription()));
        state.put("muted", muted);
        state.put("volume", volume);
        state.put("ducked", ducked);
        state.put("talking", talking);
        state.put("autoplayBlocked", autoplayBlocked);
        state.put("error", orNull(error));
        return state;
    }

    /**
     * The flag is stored at once; startVisualizer still needs a playing player and at least one
     * listener.
     */
    static void setVisualizerEnabled(boolean enabled) {
        visualizerEnabled = enabled;
        onMain(() -> {
            if (enabled) {
                startVisualizer();
            } else {
                stopVisualizer();
            }
        });
    }

    /**
     * Registering alone starts no capture; the visualizer starts at the next prepare or resume, or
     * at setVisualizerEnabled(true).
     */
    static void registerNativeListener(NativeRadioListener listener) {
        listeners.add(listener);
    }

    static void unregisterNativeListener(NativeRadioListener listener) {
        listeners.remove(listener);
    }

    /**
     * Also true while a stream is still loading.
     */
    static boolean isNativeRadioPlaying() {
        return playing;
    }

    /**
     * JSONObject.NULL keeps the key in the snapshot, whereas a plain null value would not be
     * stored.
     */
    private static Object orNull(Object value) {
        return value != null ? value : JSONObject.NULL;
    }

    private static int indexOfStation(String url) {
        // Exact URL comparison, first match wins; a null URL skips the loop and gives -1.
        for (int index = 0; url != null && index < stations.size(); index++) {
            if (stations.get(index).url.equals(url)) return index;
        }
        return -1;
    }

    private static RadioStation currentStation() {
        // Both fields are read once into locals, so the bounds check and the get work on the same
        // values even when called off the main thread.
        int index = currentIndex;
        List<RadioStation> list = stations;
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private static void selectStation(int index) {
        // The caller must pass a valid index into stations.
        currentIndex = index;
        currentUrl = stations.get(index).url;
        // The display override described the configured item, not the one selected now.
        titleOverride = null;
        descriptionOverride = null;
    }

    private static String effectiveTitle() {
        RadioStation station = currentStation();
        // Override first, then the station's own title; null when neither exists, and callers then
        // show the URL.
        return titleOverride != null ? titleOverride : station != null ? station.title : null;
    }

    private static String effectiveDescription() {
        RadioStation station = currentStation();
        return descriptionOverride != null ? descriptionOverride : station != null ? station.description : null;
    }

    private static void startPlayback() {
        // With no selection, play means the first station; with no stations either, play ends in
        // the "no-station" error.
        if (currentUrl == null && !stations.isEmpty()) {
            selectStation(0);
        }
        if (currentUrl == null) {
            status = "error";
            error = "no-station";
            stateChanged();
            return;
        }
        // A paused player resumes in place without buffering again; focus is requested again
        // because a permanent loss may have paused it.
        if (player != null && "paused".equals(status)) {
            requestFocus();
            player.start();
            status = "playing";
            playing = true;
            applyVolume();
            startVisualizer();
            stateChanged();
            return;
        }
        // A player that is already loading or playing is left alone, so repeated play requests do
        // not restart the stream; every other case opens a fresh one.
        if (player == null || !playing) {
            openPlayer();
            stateChanged();
        }
    }

    private static void openPlayer() {
        // Drops any earlier player first, so its late callbacks fail the identity checks below.
        releasePlayer();
        requestFocus();
        MediaPlayer created = new MediaPlayer();
        player = created;
        status = "loading";
        error = null;
        // Set before preparing, so a pause during loading takes the release path in pausePlayback.
        playing = true;
        created.setAudioAttributes(MEDIA_ATTRIBUTES);
        // The player is built on the main thread, so these callbacks arrive there too; playing is
        // already true, only status moves on.
        created.setOnPreparedListener(prepared -> {
            if (prepared != player) return;
            prepared.start();
            status = "playing";
            applyVolume();
            startVisualizer();
            stateChanged();
        });
        // Returning true marks the error handled, so MediaPlayer does not follow it with a
        // completion callback.
        created.setOnErrorListener((failed, what, extra) -> {
            if (failed == player) fail("media-error-" + what);
            return true;
        });
        // A stream that ends moves to "stopped" and drops the player; the next play opens it
        // again.
        created.setOnCompletionListener(completed -> {
            if (completed != player) return;
            releasePlayer();
            status = "stopped";
            playing = false;
            stateChanged();
        });
        try {
            created.setDataSource(currentUrl);
            // Set before preparing, so the first audio is already at the muted, ducked or talking
            // level.
            applyVolume();
            created.prepareAsync();
        } catch (IOException | RuntimeException openError) {
            // Failures of setDataSource or prepareAsync are reported through fail with the code
            // "open-failed".
            Log.w(TAG, "Unable to open radio stream " + currentUrl, openError);
            fail("open-failed");
        }
    }

    private static void pausePlayback() {
        // Does nothing when already paused, stopped or failed.
        if (!playing) return;
        if (player != null && "playing".equals(status)) {
            player.pause();
            stopVisualizer();
        } else {
            // Still preparing: dropped, and opened again on play.
            releasePlayer();
        }
        // Both paths end in "paused"; without a player, startPlayback skips the resume path and
        // opens the stream.
        status = "paused";
        playing = false;
        stateChanged();
    }

    private static void fail(String code) {
        // Player and focus are released before the error status is published to listeners.
        releasePlayer();
        abandonFocus();
        status = "error";
        error = code;
        playing = false;
        stateChanged();
    }

    private static void releasePlayer() {
        // The visualizer is attached to the player's audio session, so it is released first;
        // status and playing are left to the caller.
        stopVisualizer();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static float effectiveVolume() {
        RouteState.RouteDecision decision = route;
        // Talking or muting silences completely; ducking and a communication route lower: volume
        // 0.8 while ducked gives 0.16.
        boolean lowered = ducked || (decision != null && decision.isCommunication());
        return muted || talking ? 0f : volume * (lowered ? DUCK_FACTOR : 1f);
    }

    private static void applyVolume() {
        // Without a player there is nothing to set; openPlayer applies the level again before
        // preparing.
        if (player != null) {
            float level = effectiveVolume();
            player.setVolume(level, level);
        }
    }

    private static AudioManager audioManager() {
        Context context = appContext;
        // Null until remember has stored a context, in which case focus calls do nothing.
        return context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
    }

    private static void requestFocus() {
        AudioManager manager = audioManager();
        if (manager == null) return;
        // Built once and reused, so abandonFocus releases the very request that was granted, and
        // focusListener stays attached.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(MEDIA_ATTRIBUTES)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        }
        manager.requestAudioFocus(focusRequest);
    }

    private static void abandonFocus() {
        AudioManager manager = audioManager();
        // Nothing to abandon before the first request has been built.
        if (manager != null && focusRequest != null) {
            manager.abandonAudioFocusRequest(focusRequest);
        }
    }

    /**
     * Captures only while enabled, playing and listened to. Any failure (no permission, no
     * effect engine) just means no frames.
     */
    private static void startVisualizer() {
        // The visualizer != null check keeps a second capture from attaching to the same session.
        if (!visualizerEnabled || visualizer != null || player == null
            || !"playing".equals(status) || listeners.isEmpty()) {
            return;
        }
        try {
            // Attached to the player's audio session, so only this stream is measured.
            Visualizer created = new Visualizer(player.getAudioSessionId());
            created.setCaptureSize(VISUALIZER_CAPTURE_SIZE);
            created.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer source, byte[] waveform, int samplingRate) {}

                @Override
                public void onFftDataCapture(Visualizer source, byte[] fft, int samplingRate) {
                    deliverVisualizerFrame(fft);
                }
            }, VISUALIZER_RATE_MILLIHERTZ, false, true);
            created.setEnabled(true);
            visualizer = created;
        } catch (RuntimeException visualizerError) {
            Log.w(TAG, "Radio visualizer unavailable", visualizerError);
        }
    }

    private static void stopVisualizer() {
        // Safe to call repeatedly; the field is cleared so startVisualizer can attach again.
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    /**
     * The FFT holds the DC and Nyquist parts in bytes 0 and 1, then a real/imaginary pair per
     * bin. Each band is the loudest bin of its share, scaled so a full-scale bin gives 1.
     */
    private static void deliverVisualizerFrame(byte[] fft) {
        // A 256-byte capture gives 127 bins and 7 per band: band 0 reads bins 1 to 7, band 15
        // reads 106 to 112; fewer than 34 bytes leave no bin per band and the frame is skipped.
        int bins = fft.length / 2 - 1;
        int perBand = bins / VISUALIZER_BANDS;
        if (perBand == 0) return;
        double peak = 0;
        double sum = 0;
        for (int band = 0; band < VISUALIZER_BANDS; band++) {
            double level = 0;
            for (int bin = 1 + band * perBand; bin <= (band + 1) * perBand; bin++) {
                // Real and imaginary parts are signed bytes, so a bin's magnitude is at most about
                // 128 times the square root of 2, and dividing by that gives roughly 0..1.
                level = Math.max(level, Math.hypot(fft[2 * bin], fft[2 * bin + 1]) / (128 * Math.sqrt(2)));
            }
            // Clamped because a bin of -128 and -128 gives a little more than 1.
            visualizerFrame[band] = (float) Math.min(1, level);
            peak = Math.max(peak, visualizerFrame[band]);
            sum += visualizerFrame[band] * visualizerFrame[band];
        }
        // Root mean square of the bands: all 16 at 0.5 give rms 0.5, and peak is the loudest band.
        double rms = Math.sqrt(sum / VISUALIZER_BANDS);
        for (NativeRadioListener listener : listeners) {
            listener.onNativeRadioVisualizerFrame(visualizerFrame, peak, rms);
        }
    }

    private static void stateChanged() {
        // Order matters: listeners get the snapshot, then the session is rebuilt, then the
        // foreground notification follows the new playing flag.
        JSObject snapshot = nativeStateSnapshot();
        for (NativeRadioListener listener : listeners) {
            listener.onNativeRadioStateChanged(snapshot);
        }
        refreshSession();
        RadioMediaBrowserService service = instance;
        if (service != null) service.updateForeground();
    }

    // ---- Vehicle channel catalog (HardwareKeyEventsPlugin) ----

    /**
     * Keeps the first entry of each id, in order, and persists the list with its user and time.
     */
    static void saveCatalog(Context context, String userId, List<CatalogChannel> channels, long updatedAt) {
        // Stored first so catalogPrefs has a context.
        remember(context);
        LinkedHashMap<String, CatalogChannel> unique = new LinkedHashMap<>();
        // Ids [a, b, a] keep the first a and give [a, b].
        for (CatalogChannel channel : channels) unique.putIfAbsent(channel.id, channel);
        List<CatalogChannel> saved = Collections.unmodifiableList(new ArrayList<>(unique.values()));
        try {
            JSONArray array = new JSONArray();
            for (CatalogChannel channel : saved) {
                // JSONObject.put with a null value leaves the key out, so null fields read back as
                // null through optString and parseParticipantCount.
                JSONObject value = new JSONObject()
                    .put("id", channel.id)
                    .put("name", channel.name)
                    .put("description", channel.description)
                    .put("participantCount", channel.participantCount)
                    .put("participantSummary", channel.participantSummary)
                    .put("avatarUrl", channel.avatarUrl)
                    .put("requiresLocationPermission", channel.requiresLocationPermission);
                array.put(value);
            }
            JSONObject stored = new JSONObject()
                .put("userId", userId)
                .put("updatedAt", updatedAt)
                .put("channels", array);
            // apply() writes the preferences asynchronously; the in-memory catalog below is set
            // even when the JSON could not be built.
            catalogPrefs().edit().putString(CATALOG_KEY, stored.toString()).apply();
        } catch (JSONException saveError) {
            Log.w(TAG, "Unable to save channel catalog", saveError);
        }
        catalog = saved;
        // Marked loaded so a later getCatalog does not replace the new list with the preferences.
        catalogLoaded = true;
        notifyChildren(CHANNELS_ID);
    }

    /**
     * Never null. After a process restart the saved catalog is read once and handed to the
     * native controller.
     */
    static List<CatalogChannel> getCatalog() {
        // Without a context the current list is returned, empty in a fresh process, and nothing is
        // read.
        if (!catalogLoaded && appContext != null) {
            loadCatalog();
        }
        return catalog;
    }

    static void clearCatalog(Context context) {
        remember(context);
        // The key is removed from the preferences and the catalog is marked loaded, so a later
        // getCatalog keeps the empty list instead of reading storage.
        catalogPrefs().edit().remove(CATALOG_KEY).apply();
        catalog = Collections.emptyList();
        catalogLoaded = true;
        notifyChildren(CHANNELS_ID);
    }

    private static SharedPreferences catalogPrefs() {
        // Needs appContext to be set; every caller runs remember or checks the context first.
        return appContext.getSharedPreferences(CATALOG_PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized void loadCatalog() {
        // Checked again inside the lock, so two first calls parse the preferences only once.
        if (catalogLoaded) return;
        List<CatalogChannel> loaded = new ArrayList<>();
        try {
            // A missing key reads as "{}", which has no channels array and so yields an empty
            // catalog.
            JSONArray array = new JSONObject(catalogPrefs().getString(CATALOG_KEY, "{}")).optJSONArray("channels");
            for (int index = 0; array != null && index < array.length(); index++) {
                JSONObject value = array.getJSONObject(index);
                // Entries without an id or a name throw; the ones parsed before that point are
                // kept: a third entry lacking id leaves the first two.
                loaded.add(new CatalogChannel(
                    value.getString("id"),
                    value.getString("name"),
                    value.optString("description", null),
                    parseParticipantCount(value),
                    value.optString("participantSummary", null),
                    value.optString("avatarUrl", null),
                    value.optBoolean("requiresLocationPermission", true)
                ));
            }
        } catch (JSONException loadError) {
            Log.w(TAG, "Saved channel catalog unreadable", loadError);
        }
        catalog = Collections.unmodifiableList(loaded);
        catalogLoaded = true;
        // The controller gets the list even when it is empty.
        NativeRadioController.setChannelList(catalog);
    }

    private static void notifyChildren(String parentId) {
        // Posted to the main thread; without a running service there are no subscribers to notify,
        // so nothing happens.
        onMain(() -> {
            RadioMediaBrowserService service = instance;
            if (service != null) service.notifyChildrenChanged(parentId);
        });
    }

    static boolean hasLocationAccess() {
        Context context = appContext;
        // False before any context has been stored.
        return context != null && HardwareKeyEventsPlugin.hasLocationPermission(context);
    }

    // ---- Media session context and talk state ----

    static void updateMediaSession(
        boolean enabled,
        String id,
        String name,
        String statusText,
        String avatarUrl,
        boolean isConnected,
        boolean isTalking,
        boolean audioMuted,
        boolean radioAvailable,
        boolean radioIsPlaying,
        String uiStatus,
        String uiAction,
        String speakerLabel
    ) {
        // Talking is set here directly, so unlike setTalking the PTT fields are taken as given,
        // NativeChannelRuntimeService is not informed and listeners get no snapshot.
        vehicleEnabled = enabled;
        channelId = id;
        channelName = name;
        channelStatus = statusText;
        channelAvatarUrl = avatarUrl;
        connected = isConnected;
        talking = isTalking;
        channelAudioMuted = audioMuted;
        radioMediaAvailable = radioAvailable;
        radioPlaying = radioIsPlaying;
        pttUiStatus = uiStatus;
        pttUiAction = uiAction;
        activeSpeakerLabel = speakerLabel;
        // The talking flag may have changed the radio level, so volume is applied before the
        // session and notification are rebuilt.
        onMain(() -> {
            applyVolume();
            refreshSession();
            refreshForegroundStatic();
        });
    }

    /**
     * After a native channel switch: the channel's catalog avatar, no stale speaker or status,
     * and a PTT action only when talking is allowed there.
     */
    static void applyPluginState(String id, String name, boolean talkAllowed) {
        String avatar = null;
        // Linear scan in which the last match wins; a channel missing from the catalog gets no
        // avatar.
        for (CatalogChannel channel : getCatalog()) {
            if (channel.id.equals(id)) avatar = channel.avatarUrl;
        }
        channelId = id;
        channelName = name;
        channelAvatarUrl = avatar;
        // Status and speaker described the previous channel, so they are cleared rather than kept.
        channelStatus = null;
        activeSpeakerLabel = null;
        pttUiStatus = talkAllowed ? "muted" : "disabled";
        pttUiAction = talkAllowed ? "start" : "none";
        onMain(RadioMediaBrowserService::refreshSession);
    }

    /**
     * Shows the message for a few seconds; without a session it waits for one until it expires.
     */
    static void setTalkStatus(int resId) {
        talkStatusRes = resId;
        // elapsedRealtime keeps counting through sleep, so the message lasts four seconds of real
        // time.
        talkStatusUntil = SystemClock.elapsedRealtime() + TALK_STATUS_MS;
        onMain(() -> {
            refreshSession();
            // The delayed refresh runs after the deadline has passed and so drops the message; an
            // earlier refresh that falls inside a newer deadline leaves the message in place.
            new Handler(Looper.getMainLooper()).postDelayed(RadioMediaBrowserService::refreshSession, TALK_STATUS_MS);
        });
    }

    /**
     * Local transmit state: the radio is silenced (not paused) while talking and the PTT action
     * turns to stop, and back.
     */
    static void setTalking(boolean value) {
        // A repeated value changes nothing and informs no one.
        if (talking == value) return;
        talking = value;
        if (value) {
            pttUiStatus = "talking";
            pttUiAction = "stop";
        } else if ("stop".equals(pttUiAction)) {
            pttUiStatus = "muted";
            pttUiAction = "start";
        }
        // The runtime service hears of the change before the radio level is updated on the main
        // thread.
        NativeChannelRuntimeService.setTalkingState(value);
        onMain(() -> {
            applyVolume();
            stateChanged();
        });
    }

    /**
     * Lowers the radio while someone else talks; ignored while channel audio is muted.
     */
    static void setDucked(boolean value) {
        // While autoplay is blocked ducking stays off: setDucked(true) then stores false.
        boolean next = value && !autoplayBlocked;
        if (ducked == next) return;
        ducked = next;
        onMain(() -> {
            applyVolume();
            stateChanged();
        });
    }

    static void setAutoplayBlocked(boolean blocked) {
        autoplayBlocked = blocked;
        // Blocked autoplay also marks channel audio as muted, so the session offers unmute.
        channelAudioMuted = blocked;
        // Unblocking leaves ducked false until the next setDucked(true).
        if (blocked) ducked = false;
        onMain(() -> {
            applyVolume();
            stateChanged();
        });
    }

    static void updateRoute(RouteState.RouteDecision decision) {
        // Only the level follows the route here; onRouteChanged also rebuilds the session and the
        // notification.
        route = decision;
        onMain(RadioMediaBrowserService::applyVolume);
    }

    static void onRouteChanged(RouteState.RouteDecision decision) {
        route = decision;
        onMain(() -> {
            applyVolume();
            refreshSession();
            refreshForegroundStatic();
        });
    }

    static MediaSessionCompat currentSession() {
        // Null before onCreate and after releaseSession.
        return session;
    }

    static void refreshForegroundStatic() {
        onMain(() -> {
            RadioMediaBrowserService service = instance;
            // Resolved on the main thread, after any pending state change has run.
            if (service != null) service.updateForeground();
        });
    }

    /**
     * Last step of the task-removal cleanup: player, focus, session and service all go.
     */
    static void stopRadioService() {
        onMain(() -> {
            // Same teardown as stopRadio, but the session is released and the service leaves the
            // foreground and stops.
            releasePlayer();
            abandonFocus();
            status = "stopped";
            playing = false;
            RadioMediaBrowserService service = instance;
            if (service != null) {
                service.releaseSession();
                ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
            }
            // Published last so listeners see "stopped"; with the session already gone,
            // refreshSession does nothing here.
            stateChanged();
        });
    }

    // ---- Keys ----

    /**
     * Media keys in PTT/channel terms: consumed down and up, acted on once at the first down.
     */
    static boolean handleBluetoothKey(KeyEvent event, String source, String device) {
        // A null event or an unmapped key code returns false, so other handlers can take the key.
        String control = event != null ? MediaKeyMapper.mapMediaKeyToEvent(event.getKeyCode()) : null;
        if (control == null) return false;
        // Key up and repeats are consumed without action, so holding a key sends its control once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            Log.d(TAG, "Media key " + control + " from " + source + (device != null ? " " + device : ""));
            dispatchControl(event.getKeyCode(), control);
        }
        return true;
    }

    /**
     * Media buttons act on the radio while it is the active media, otherwise as PTT/channel keys.
     */
    static boolean handleHardwareKey(KeyEvent event) {
        // Radio meaning applies only while the radio is loading, playing or paused; otherwise keys
        // act as PTT or channel controls.
        if (!playing && !"paused".equals(status)) {
            return handleBluetoothKey(event, "media-button", null);
        }
        String command = MediaKeyMapper.mapRadioKeyToEvent(event.getKeyCode(), true);
        if (command == null) return false;
        Context context = appContext;
        // Without a stored context the key is consumed and ignored.
        if (context != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            switch (command) {
                case "radio-toggle":
                    if (playing) {
                        pauseRadio(context);
                    } else {
                        playRadio(context);
                    }
                    break;
                case "radio-play":
                    playRadio(context);
                    break;
                case "radio-pause":
                    pauseRadio(context);
                    break;
                case "radio-stop":
                    stopRadio(context);
                    break;
                case "radio-next":
                    skipRadio(context, 1);
                    break;
                // Any other command from the mapper is treated as a step back to the previous
                // station.
                default:
                    skipRadio(context, -1);
                    break;
            }
        }
        return true;
    }

    /**
     * A ptt-start or ptt-toggle right after a tracked hardware press is the same press again.
     */
    private static void dispatchControl(int keyCode, String control) {
        // A null control is dropped; PttDebouncer decides whether this control repeats a press
        // already handled.
        if (control == null || PttDebouncer.isSuppressed(control, false)) return;
        HardwareKeyEventsPlugin.dispatchMediaControl(keyCode, control);
    }

    // ---- Session ----

    private static boolean isRadioMode() {
        // Web-layer flags count too, so reported radio availability keeps radio transport in the
        // session while the native player is idle.
        return playing || "paused".equals(status) || radioMediaAvailable || radioPlaying;
    }

    private static int radioPlaybackState() {
        // Idle and stopped both map to STATE_STOPPED; loading counts as buffering.
        switch (status) {
            case "loading":
                return PlaybackStateCompat.STATE_BUFFERING;
            case "playing":
                return PlaybackStateCompat.STATE_PLAYING;
            case "paused":
                return PlaybackStateCompat.STATE_PAUSED;
            case "error":
                return PlaybackStateCompat.STATE_ERROR;
            default:
                return PlaybackStateCompat.STATE_STOPPED;
        }
    }

    /**
     * Rebuilds metadata and playback state from the static state: radio transport while the radio
     * is the media, otherwise the channel with PTT, channel and channel-audio controls.
     */
    private static void refreshSession() {
        MediaSessionCompat current = session;
        Context context = appContext;
        // Nothing to publish before onCreate, or before any context has been stored.
        if (current == null || context == null) return;
        boolean controls = vehicleEnabled && connected;
        // Once the deadline passes the message is dropped at the next refresh, without clearing
        // talkStatusRes.
        String talkStatus = talkStatusRes != 0 && SystemClock.elapsedRealtime() < talkStatusUntil
            ? context.getString(talkStatusRes)
            : null;
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder();
        if (isRadioMode()) {
            String title = effectiveTitle();
            // Title falls back to the URL, and an active talk message replaces the station
            // description as subtitle.
            metadata
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentUrl != null ? STATION_PREFIX + currentUrl : null)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title != null ? title : currentUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, talkStatus != null ? talkStatus : effectiveDescription());
            state.setState(radioPlaybackState(), PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
        } else {
            // The same artwork URI serves as display icon and as art, and both are left empty when
            // none is built.
            Uri art = VehicleArtworkProvider.buildChannelUri(channelId, channelAvatarUrl);
            metadata
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, channelId != null ? CHANNEL_PREFIX + channelId : null)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                    channelName != null ? channelName : context.getString(R.string.default_channel_name))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    talkStatus != null ? talkStatus : activeSpeakerLabel != null ? activeSpeakerLabel : channelStatus)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, art != null ? art.toString() : null)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, art != null ? art.toString() : null);
            // Without vehicle controls the state is NONE and only play-from-media-id is offered,
            // which keeps catalog items selectable; talking shows as PLAYING, idle as PAUSED.
            state.setState(
                    !controls ? PlaybackStateCompat.STATE_NONE
                        : talking ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | (controls
                    ? PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    : 0));
        }
        // PTT and channel-audio actions depend only on the vehicle controls, so they appear in
        // radio mode too.
        if (controls) {
            String ptt = "start".equals(pttUiAction) ? "ptt-start"
                : "stop".equals(pttUiAction) ? "ptt-stop"
                : "takeover".equals(pttUiAction) ? "ptt-takeover" : null;
            if (ptt != null) {
                state.addCustomAction(ptt, context.getString(
                    "ptt-start".equals(ptt) ? R.string.vehicle_action_ptt_start
                        : "ptt-stop".equals(ptt) ? R.string.vehicle_action_ptt_stop : R.string.vehicle_action_ptt_takeover),
                    "ptt-start".equals(ptt) ? R.drawable.ic_stat_radio_voice_chat
                        : "ptt-stop".equals(ptt) ? R.drawable.ic_stat_channel_talking : R.drawable.ic_stat_navigation_refresh);
            }
            state.addCustomAction("channel-audio-toggle",
                context.getString(channelAudioMuted
                    ? R.string.vehicle_action_channel_audio_unmute : R.string.vehicle_action_channel_audio_mute),
                R.drawable.ic_stat_hardware_speaker_phone);
        }
        // The active talk message is also reported as an aborted-action error alongside the state.
        if (talkStatus != null) {
            state.setErrorMessage(PlaybackStateCompat.ERROR_CODE_ACTION_ABORTED, talkStatus);
        }
        current.setMetadata(metadata.build());
        current.setPlaybackState(state.build());
    }

    /**
     * Session transport calls reach the same static paths as keys and plugin calls, through the
     * service as context.
     */
    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            if (isRadioMode()) {
                playRadio(RadioMediaBrowserService.this);
            } else {
                // Asks MediaKeyMapper for the event from true plus whether any PTT action is
                // offered, and sends it with the PLAY key code.
                dispatchControl(KeyEvent.KEYCODE_MEDIA_PLAY,
                    MediaKeyMapper.pttEventForState(true, !"none".equals(pttUiAction)));
            }
        }

        @Override
        public void onPause() {
            if (isRadioMode()) {
                pauseRadio(RadioMediaBrowserService.this);
            } else {
                dispatchControl(KeyEvent.KEYCODE_MEDIA_PAUSE, MediaKeyMapper.pttEventForState(false, true));
            }
        }

        @Override
        public void onStop() {
            // Outside radio mode stop has no channel meaning and is ignored.
            if (isRadioMode()) stopRadio(RadioMediaBrowserService.this);
        }

        @Override
        public void onSkipToNext() {
            if (isRadioMode()) {
                skipRadio(RadioMediaBrowserService.this, 1);
            } else {
                dispatchControl(KeyEvent.KEYCODE_MEDIA_NEXT, "channel-next");
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (isRadioMode()) {
                skipRadio(RadioMediaBrowserService.this, -1);
            } else {
                dispatchControl(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "channel-previous");
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Action ids come from refreshSession (ptt-start, ptt-stop, ptt-takeover,
            // channel-audio-toggle) and are passed on with key code 0.
            dispatchControl(0, action);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (mediaId == null) return;
            if (mediaId.startsWith(CHANNEL_PREFIX)) {
                // A fresh command id comes with each selection request.
                HardwareKeyEventsPlugin.dispatchVehicleChannelSelection(
                    RadioMediaBrowserService.this,
                    mediaId.substring(CHANNEL_PREFIX.length()),
                    HardwareKeyEventsPlugin.nextVehicleChannelCommandId()
                );
            } else if (mediaId.startsWith(STATION_PREFIX)) {
                int index = indexOfStation(mediaId.substring(STATION_PREFIX.length()));
                // An unknown URL is ignored; ids with neither prefix fall through and do nothing.
                if (index < 0) return;
                selectStation(index);
                // Dropping the player makes startPlayback open the chosen station rather than
                // resume a paused one.
                releasePlayer();
                playRadio(RadioMediaBrowserService.this);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Key events go through the same radio-or-PTT routing as hardware media buttons.
            return event != null && handleHardwareKey(event);
        }
    }

    // ---- Service ----

    @Override
    public void onCreate() {
        // Storing the context here lets a service started by the system work without a prior init
        // call.
        super.onCreate();
        remember(this);
        instance = this;
        NotificationChannel channel = new NotificationChannel(
            NOTIFICATION_CHANNEL,
            getString(R.string.radio_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        );
        // Low importance and no sound, so radio notifications never make a sound.
        channel.setSound(null, null);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        MediaSessionCompat created = new MediaSessionCompat(
            this,
            TAG,
            new ComponentName(this, RadioMediaButtonReceiver.class),
            null
        );
        created.setCallback(new SessionCallback());
        created.setActive(true);
        session = created;
        // MediaBrowserServiceCompat needs the session token before car clients can connect.
        setSessionToken(created.getSessionToken());
        // Publishes the current static state at once, including any playback that began before the
        // service existed.
        refreshSession();
        // The channel notification switches to the session's media style.
        NativeChannelRuntimeService.refreshNotification();
    }

    /**
     * START_NOT_STICKY: the service is not recreated after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateForeground();
        return START_NOT_STICKY;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The same root goes to every caller; caller identity and hints are not consulted.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // The root lists the channels node, and the radio node once, only when some station is
        // vehicle-browsable.
        if (ROOT_ID.equals(parentId)) {
            items.add(browsable(CHANNELS_ID, getString(R.string.vehicle_browse_channels)));
            for (RadioStation station : stations) {
                if (station.vehicleBrowsable) {
                    items.add(browsable(RADIO_ID, getString(R.string.vehicle_browse_radio)));
                    break;
                }
            }
        } else if (CHANNELS_ID.equals(parentId)) {
            for (CatalogChannel channel : getCatalog()) {
                Bundle extras = new Bundle();
                // Participant count travels as an extra only when known; the subtitle prefers the
                // summary over the description.
                if (channel.participantCount != null) extras.putInt("participantCount", channel.participantCount);
                items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(CHANNEL_PREFIX + channel.id)
                    .setTitle(channel.name)
                    .setSubtitle(channel.participantSummary != null ? channel.participantSummary : channel.description)
                    .setDescription(channel.description)
                    .setIconUri(VehicleArtworkProvider.buildChannelUri(channel.id, channel.avatarUrl))
                    .setExtras(extras)
                    .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        } else if (RADIO_ID.equals(parentId)) {
            for (RadioStation station : stations) {
                if (!station.vehicleBrowsable) continue;
                items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(STATION_PREFIX + station.url)
                    .setTitle(station.title != null ? station.title : station.url)
                    .setSubtitle(station.description)
                    .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        // Answered synchronously; an unknown parent id gets an empty list.
        result.sendResult(items);
    }

    private static MediaBrowserCompat.MediaItem browsable(String mediaId, String title) {
        return new MediaBrowserCompat.MediaItem(
            new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(),
            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        );
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Cleanup runs before the superclass handling of the task removal.
        TaskRemovalState.runTaskRemovalCleanup(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        releaseSession();
        // Cleared only if it still points here, so a newer instance is not lost.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void releaseSession() {
        MediaSessionCompat current = session;
        if (current == null) return;
        // Cleared before release, so later refreshes treat the session as gone.
        session = null;
        current.setActive(false);
        current.release();
        // The channel notification switches back now that this session no longer exists.
        NativeChannelRuntimeService.refreshNotification();
    }

    /**
     * Foreground with the own media notification only while the radio plays, the task is alive
     * and the channel notification (which carries the session too) is not already foreground.
     */
    private void updateForeground() {
        MediaSessionCompat current = session;
        if (TaskRemovalState.isTaskRemoved() || !playing || current == null
            || NativeChannelRuntimeService.isActiveForeground()) {
            // Removing the notification on every failed check also drops a stale one from an
            // earlier play.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            return;
        }
        String title = effectiveTitle();
        // Ongoing and silent, titled like the session, with the URL as fallback when a station has
        // no title.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title != null ? title : currentUrl)
            .setContentText(effectiveDescription())
            .setStyle(new MediaStyle().setMediaSession(current.getSessionToken()))
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .build();
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (IllegalStateException | SecurityException foregroundError) {
            // If promotion is refused the service keeps running without foreground status; the
            // next state change tries again.
            Log.w(TAG, "Radio foreground promotion deferred", foregroundError);
        }
    }
}
