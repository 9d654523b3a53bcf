/*
 * Builds a health report for the engine's current channel and POSTs it as JSON, with a bearer key,
 * to the channel's health URL. run reserves a ping token and captures the config and readiness
 * under the engine lock, then gathers the snapshot outside that lock. publishHealth sends only if
 * that token and config are still current, and HealthCallback later clears the in-flight marks for
 * the same token.
 */
package com.evsaria.telsiz;

import android.os.SystemClock;

import com.getcapacitor.JSObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends a health snapshot every 5 s while this task is the engine's health task, with at most one
 * request in flight per 15 s window.
 */
class HealthPingTask implements Runnable {
    final NativeRtcEngine engine;
    HealthPingTask(NativeRtcEngine engine) { this.engine = engine; }

    @Override
    public void run() {
        final long token;
        final NativeRtcEngine.ChannelConfig config;
        final boolean ready;
        synchronized (engine) {
            if (engine.healthTask != this || engine.stopped || engine.channelConfig == null) return;
            // Rescheduling happens before the skip checks, so the 5 s loop keeps running on
            // prewarm channels and while a ping is outstanding.
            engine.mainHandler.postDelayed(this, 5_000L);
            if (NativeRtcEngine.matchesPrewarm(engine.channelConfig.channelId)) return;
            long now = SystemClock.elapsedRealtime();
            // pingSentAt holds the send time of the in-flight ping; a zero value means no ping
            // is outstanding.
            if (engine.pingSentAt != 0L && now - engine.pingSentAt < 15_000L) return;
            engine.pingSentAt = now;
            token = ++engine.pingToken;
            config = engine.channelConfig;
            ready = engine.ready;
        }
        engine.collectSnapshot(snapshot -> publishHealth(token, config, ready, snapshot));
    }

    private void publishHealth(long token, NativeRtcEngine.ChannelConfig config, boolean ready, JSObject snapshot) {
        synchronized (engine) {
            // A stale snapshot is dropped, and pingSentAt then stays set until its 15 s window
            // lapses.
            if (token != engine.pingToken || engine.channelConfig != config || engine.stopped) return;
            snapshot.put("channelId", config.channelId);
            snapshot.put("mediaSessionId", config.mediaSessionId);
            // Reported as connected only when the engine was ready both when the ping was reserved
            // and now.
            snapshot.put("state", ready && engine.ready ? "connected" : "recovering");
            long now = SystemClock.elapsedRealtime();
            if (engine.rttMs >= 0d && now - engine.rttMeasuredAt < 15_000L) snapshot.put("rttMs", engine.rttMs);
            // Turns a binding URL that ends in /bindings into the sibling /health endpoint, so
            // .../v1/bindings becomes .../v1/health.
            String url = config.bindingUrl.replaceFirst("/bindings$", "/health");
            Request request = new Request.Builder().url(url)
                .header("Authorization", "Bearer " + config.bindingApiKey)
                .post(RequestBody.create(MediaType.get("application/json"), snapshot.toString()))
                .build();
            engine.pingCall = engine.httpClient.newCall(request);
            long sentAt = SystemClock.elapsedRealtime();
            engine.pingCall.enqueue(new HealthCallback(this, token, sentAt));
        }
    }
}
