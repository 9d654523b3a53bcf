/*
 * Tracks the device's location and posts each accepted fix as a JSON POST to the configured base
 * URL plus "/location/update". start saves the settings, resets state through stopUpdates,
 * registers the GPS and network providers on the main looper, sends the best cached fix and starts
 * a 5 s heartbeat. Live fixes go from onLocationChanged to sendLocation, which copies the fix and
 * queues an upload on one background thread, tagged with the current syncGeneration. stopUpdates
 * bumps that generation, so queued or late uploads from an older session drop out or stay silent.
 * Status strings reach JavaScript as "statusChanged" events, which emitStatus sends on the main
 * thread.
 */
package com.evsaria.telsiz;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeLocationSync")
public class NativeLocationSyncPlugin extends Plugin implements LocationListener {
    private static final String TAG = "ArtekTalkLocation";
    private static final long MOVING_INTERVAL_MS = 1000L;
    private static final long STATIONARY_INTERVAL_MS = 30000L;
    /**
     * Equal to the 30 s stationary interval, so a fix the heartbeat may resend is never older than
     * the live-age limit.
     */
    private static final long MAX_LIVE_LOCATION_AGE_MS = STATIONARY_INTERVAL_MS;
    private static final long MAX_CACHED_LOCATION_AGE_MS = 60000L;
    private static final long FRESH_LOCATION_WINDOW_MS = 15000L;
    private static final float MAX_ACCEPTABLE_ACCURACY_METERS = 100f;
    private static final float MOVING_DISTANCE_METERS = 5f;
    private static final float MIN_JUMP_TOLERANCE_METERS = 30f;
    private static final float MAX_PLAUSIBLE_SPEED_METERS_PER_SECOND = 90f;
    /**
     * Held weakly so this static slot does not keep a destroyed plugin alive. load sets it and
     * stopIfRunning reads it.
     */
    private static WeakReference<NativeLocationSyncPlugin> activePlugin = new WeakReference<>(null);

    private LocationManager locationManager;
    private String apiBaseUrl;
    private String token;
    private String channelId;
    /**
     * Volatile because upload tasks read it on the executor thread.
     */
    private volatile boolean running;
    private boolean destroyed;
    private Location lastLocation;
    private Location lastSentLocation;
    private long lastSentAt;
    /**
     * Volatile so the executor thread sees the value that stopUpdates bumps on the main thread.
     */
    private volatile long syncGeneration;
    /**
     * Never reset by stopUpdates, so the sequence keeps counting across sessions.
     */
    private long requestSequence;
    private final Handler mainHandler = new Handler(
        Looper.getMainLooper()
    );
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Wraps the single-thread executor. stopUpdates and handleOnDestroy clear it, together with
     * the generation check, so uploads queued for an old session do not run.
     */
    private final SerialRunner uploads = new SerialRunner(networkExecutor);
    /**
     * Runs on the main thread every 5 s while running. Once running is false it returns without
     * re-posting itself, which ends the chain.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // A phone standing still gets no new fixes, so its last fix ages. Once that fix is
            // more than 30 s old, the heartbeat reports "stale" instead of resending it.
            if (lastLocation != null && System.currentTimeMillis() - lastSentAt >= STATIONARY_INTERVAL_MS) {
                if (isAcceptableLocation(lastLocation, null, STATIONARY_INTERVAL_MS)) {
                    sendLocation(lastLocation);
                } else {
                    emitStatus("stale");
                }
            }
            mainHandler.postDelayed(this, 5000L);
        }
    };

    @Override
    public void load() {
        super.load();
        // Lets stopIfRunning reach this instance from static code.
        activePlugin = new WeakReference<>(this);
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void handleOnDestroy() {
        // Set first, so a start already queued on the main handler resolves without registering
        // listeners.
        destroyed = true;
        stopUpdates();
        uploads.clear();
        // Interrupts an upload in flight as well as dropping the queued ones.
        networkExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Handler and listener state is only touched on the main thread. The call is resolved
        // later, from startOnMain.
        mainHandler.post(() -> startOnMain(call));
    }

    private void startOnMain(PluginCall call) {
        // After destroy, or when TaskRemovalState reports removal, the call resolves with no
        // status and nothing starts.
        if (destroyed || TaskRemovalState.isTaskRemoved()) {
            call.resolve();
            return;
        }
        String nextApiBaseUrl = normalizeBaseUrl(call.getString("apiBaseUrl", ""));
        String nextToken = call.getString("token", "");
        String nextChannelId = call.getString("channelId", "");
        // Missing keys default to empty strings, so an absent or empty value is rejected the same
        // way, and a running session keeps its settings.
        if (nextApiBaseUrl.isEmpty() || nextToken.isEmpty() || nextChannelId.isEmpty()) {
            call.reject("native_location_configuration_invalid");
            return;
        }
        // Saved before the permission check, so even a start that ends "denied" replaces the token
        // and channel a running session uploads with.
        apiBaseUrl = nextApiBaseUrl;
        token = nextToken;
        channelId = nextChannelId;
        if (!hasLocationPermission()) {
            emitStatus("denied");
            // A missing permission is reported as a resolved "denied" status, not a rejection.
            call.resolve(statusResult("denied"));
            return;
        }
        if (locationManager == null) {
            emitStatus("error");
            call.resolve(statusResult("error"));
            return;
        }
        // A fresh start replaces every old request generation.
        stopUpdates();
        // stopUpdates also reset lastSentAt to 0, so the first fix of this session is sent at
        // once.
        running = true;
        emitStatus("starting");
        try {
            // A provider that is switched off is registered too: its fixes start when the user
            // turns it on.
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // The distance filter is 0 m because movement is filtered in onLocationChanged
                // against the last sent fix.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MOVING_INTERVAL_MS,
                    0f,
                    this,
                    Looper.getMainLooper()
                );
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    2000L,
                    0f,
                    this,
                    Looper.getMainLooper()
                );
            }
            // Cached fixes up to 60 s old pass here, but sendLocation rechecks them against 30 s.
            // A 45 s old fix therefore becomes lastLocation yet only emits "stale".
            Location last = bestLastKnownLocation();
            if (last != null) {
                lastLocation = last;
                sendLocation(last);
            }
            // Cleared before posting so a repeated start never runs two heartbeat chains.
            mainHandler.removeCallbacks(heartbeat);
            mainHandler.postDelayed(heartbeat, 5000L);
            call.resolve(statusResult("starting"));
        } catch (SecurityException error) {
            stopUpdates();
            emitStatus("denied");
            call.resolve(statusResult("denied"));
        } catch (Exception error) {
            stopUpdates();
            emitStatus("error");
            call.reject("native_location_start_failed", error);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        mainHandler.post(() -> {
            stopUpdates();
            call.resolve();
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each live fix is judged against the last accepted fix, which feeds the order, accuracy
        // and jump checks.
        if (!running || !isAcceptableLocation(location, lastLocation, MAX_LIVE_LOCATION_AGE_MS)) {
            return;
        }
        // Copied so later changes to the framework's object cannot alter the stored fix.
        lastLocation = new Location(location);
        long now = System.currentTimeMillis();
        long elapsed = now - lastSentAt;
        // With nothing sent yet the distance is the largest float, so the distance test cannot
        // block. lastSentLocation is not cleared on stop, but lastSentAt is.
        float distance = lastSentLocation == null ? Float.MAX_VALUE : lastSentLocation.distanceTo(location);
        // The first fix after start always sends because lastSentAt is 0. After that, a fix is
        // sent once 1 s has passed and it is at least 5 m from the last sent fix, or once 30 s has
        // passed whatever the movement.
        if (lastSentAt == 0L || (elapsed >= MOVING_INTERVAL_MS && distance >= MOVING_DISTANCE_METERS) || elapsed >= STATIONARY_INTERVAL_MS) {
            sendLocation(lastLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {
        // Reports an error only when both GPS and network are off. Losing one of them alone is
        // silent.
        if (!hasUsableProvider()) {
            emitStatus("error");
        }
    }

    /**
     * Prefers the newest acceptable cached fix, and on equal times the one with a smaller reported
     * accuracy radius. A SecurityException on either provider ends the search with null.
     */
    private Location bestLastKnownLocation() {
        Location best = null;
        final String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
        for (String provider : providers) {
            try {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (candidate == null || !isAcceptableLocation(candidate, null, MAX_CACHED_LOCATION_AGE_MS)) {
                    continue;
                }
                boolean fresherTime = best == null || candidate.getTime() > best.getTime();
                boolean sameTimeButMoreAccurate = best != null
                    && candidate.getTime() == best.getTime()
                    && candidate.hasAccuracy()
                    && (!best.hasAccuracy() || candidate.getAccuracy() < best.getAccuracy());
                if (fresherTime || sameTimeButMoreAccurate) {
                    best = new Location(candidate);
                }
            } catch (SecurityException error) {
                return null;
            }
        }
        return best;
    }

    /**
     * Runs the checks in order and the first failure wins. The reason string only decides the
     * boolean result. Up to 10 s of future timestamp is tolerated. A fix with no accuracy skips
     * the accuracy checks.
     */
    private boolean isAcceptableLocation(Location candidate, Location previous, long maxAgeMs) {
        String rejectionReason = null;
        long now = System.currentTimeMillis();
        double latitude = candidate.getLatitude();
        double longitude = candidate.getLongitude();
        long timestamp = candidate.getTime();
        if (
            !Double.isFinite(latitude)
            || !Double.isFinite(longitude)
            || latitude < -90
            || latitude > 90
            || longitude < -180
            || longitude > 180
        ) {
            rejectionReason = "invalid-coordinate";
        } else if (timestamp <= 0 || timestamp > now + 10000L) {
            rejectionReason = "invalid-time";
        } else if (now - timestamp > maxAgeMs) {
            rejectionReason = "stale";
        } else if (
            candidate.hasAccuracy()
            && (
                !Float.isFinite(candidate.getAccuracy())
                || candidate.getAccuracy() <= 0
                || candidate.getAccuracy() > MAX_ACCEPTABLE_ACCURACY_METERS
            )
        ) {
            rejectionReason = "inaccurate";
        } else if (previous != null && timestamp + MOVING_INTERVAL_MS < previous.getTime()) {
            rejectionReason = "out-of-order";
        } else if (previous != null) {
            long referenceAgeMs = Math.max(0, now - previous.getTime());
            // Only applied while the previous fix is at most 15 s old by wall clock. The limit is
            // max(75, 3×previous): a previous fix of 10 m allows up to 75 m.
            if (
                referenceAgeMs <= FRESH_LOCATION_WINDOW_MS
                && previous.hasAccuracy()
                && candidate.hasAccuracy()
                && candidate.getAccuracy() > Math.max(75f, previous.getAccuracy() * 3f)
            ) {
                rejectionReason = "accuracy-regressed";
            } else {
                float movementMeters = previous.distanceTo(candidate);
                // Floored at 1 s, so equal or slightly earlier timestamps still get one second of
                // travel allowance.
                float elapsedSeconds = Math.max(
                    1f,
                    (timestamp - previous.getTime()) / 1000f
                );
                float combinedAccuracy =
                    (previous.hasAccuracy() ? previous.getAccuracy() : 0f)
                    + (candidate.hasAccuracy() ? candidate.getAccuracy() : 0f);
                // Example: accuracies of 10 m and 20 m, 2 s apart, give 10 + 20 + 30 + 2 × 90 =
                // 240 m allowed.
                float allowedMeters =
                    combinedAccuracy
                    + MIN_JUMP_TOLERANCE_METERS
                    + elapsedSeconds * MAX_PLAUSIBLE_SPEED_METERS_PER_SECOND;
                if (movementMeters > allowedMeters) {
                    rejectionReason = "implausible-jump";
                }
            }
        }
        return rejectionReason == null;
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough to start.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasUsableProvider() {
        return locationManager != null && (
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        );
    }

    private void stopUpdates() {
        // Bumping the generation makes queued uploads return early and suppresses status from
        // responses that arrive late.
        running = false;
        syncGeneration += 1;
        uploads.clear();
        lastLocation = null;
        lastSentAt = 0L;
        mainHandler.removeCallbacks(heartbeat);
        // Removal is attempted only with permission, since it can throw a SecurityException
        // otherwise.
        if (locationManager != null && hasLocationPermission()) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException error) {
                // Ignored: updates cannot be removed without permission.
            }
        }
    }

    /**
     * Entry point for code outside the plugin. It does nothing if no plugin has loaded or the
     * instance has been collected, and otherwise stops on the main thread.
     */
    static void stopIfRunning() {
        NativeLocationSyncPlugin plugin = activePlugin.get();
        if (plugin != null) {
            plugin.mainHandler.post(plugin::stopUpdates);
        }
    }

    private void emitStatus(String status) {
        // Sends directly when already on the main thread, and otherwise posts, so listeners are
        // always notified from the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListeners("statusChanged", statusResult(status));
            return;
        }
        mainHandler.post(() -> notifyListeners("statusChanged", statusResult(status)));
    }

    private JSObject statusResult(String status) {
        JSObject result = new JSObject();
        result.put("status", status);
        return result;
    }

    private void sendLocation(Location location) {
        // The settings stay null until a start succeeds, so nothing is sent before then.
        if (!running || channelId == null || token == null) {
            return;
        }
        if (!isAcceptableLocation(location, null, MAX_LIVE_LOCATION_AGE_MS)) {
            emitStatus("stale");
            return;
        }
        // Captured now, so a later start with new settings cannot change an upload that is already
        // queued.
        final String channel = channelId;
        final String sessionToken = token;
        final String baseUrl = apiBaseUrl;
        final long startedAt = System.currentTimeMillis();
        final long generation = syncGeneration;
        // Generation 2 with sequence 5 gives "location-2-5", sent as the operation id header.
        final String operationId = "location-" + generation + "-" + (++requestSequence);
        // Recorded when the upload is queued, not when it succeeds, so a failed upload still holds
        // off the next send by the 1 s / 5 m rule.
        lastSentAt = startedAt;
        final Location snapshot = new Location(location);
        lastSentLocation = snapshot;
        uploads.submit(() -> {
            HttpURLConnection connection = null;
            // Checked again on the executor because stop may have run while this task waited in
            // the queue.
            if (!running || generation != syncGeneration) {
                return;
            }
            // Time in the queue can push the fix past the 30 s age limit.
            if (!isAcceptableLocation(snapshot, null, MAX_LIVE_LOCATION_AGE_MS)) {
                return;
            }
            try {
                JSONObject payload = new JSONObject();
                payload.put("channelId", channel);
                payload.put("latitude", snapshot.getLatitude());
                payload.put("longitude", snapshot.getLongitude());
                payload.put("accuracy", snapshot.hasAccuracy() ? snapshot.getAccuracy() : JSONObject.NULL);
                payload.put("altitude", snapshot.hasAltitude() ? snapshot.getAltitude() : JSONObject.NULL);
                payload.put("heading", snapshot.hasBearing() ? snapshot.getBearing() : JSONObject.NULL);
                payload.put("speed", snapshot.hasSpeed() ? snapshot.getSpeed() : JSONObject.NULL);
                payload.put("timestamp", snapshot.getTime());
                connection = (HttpURLConnection) new URL(baseUrl + "/location/update").openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-ArtekTalk-Operation-Id", operationId);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // The exact body length is known, so the request streams it without buffering the
                // whole body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int status = connection.getResponseCode();
                // Status goes back through the main thread, where the generation check drops
                // replies from a stopped session.
                mainHandler.post(() -> {
                    if (running && generation == syncGeneration) {
                        emitStatus(status >= 200 && status < 300 ? "active" : "error");
                    }
                });
            } catch (Exception error) {
                // The log line carries ids, timing and the exception class only, not the token or
                // the coordinates.
                Log.e(
                    TAG,
                    "[LocationTrace] phase=request-error operationId=" + operationId
                        + " channelId=" + channel
                        + " generation=" + generation
                        + " stale=" + (!running || generation != syncGeneration)
                        + " durationMs=" + (System.currentTimeMillis() - startedAt)
                        + " error=" + error.getClass().getSimpleName()
                );
                mainHandler.post(() -> {
                    if (running && generation == syncGeneration) {
                        emitStatus("error");
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private String normalizeBaseUrl(String value) {
        String normalized = value.trim();
        // Strips every trailing slash, so " /api// " becomes "/api" and the appended
        // "/location/update" does not double the slash.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

}
