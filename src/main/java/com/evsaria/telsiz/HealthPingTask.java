package com.evsaria.telsiz;

import android.os.SystemClock;

import com.getcapacitor.JSObject;

import n8.a0_2;
import n8.w_2;
import n8.z_2;

/**
 * Sends a health snapshot every 5 s while this task is the engine's prewarm task, with at most one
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
            if (engine.prewarmTask != this || engine.stopped || engine.channelConfig == null) return;
            // The reschedule happens before the skip checks below, so the loop keeps running even
            // when this round sends nothing.
            engine.mainHandler.postDelayed(this, 5_000L);
            if (NativeRtcEngine.matchesPrewarm(engine.channelConfig.sipUser)) return;
            long now = SystemClock.elapsedRealtime();
            // mediaSequence holds the send time of the in-flight ping; a zero value means no ping
            // is outstanding.
            if (engine.mediaSequence != 0L && now - engine.mediaSequence < 15_000L) return;
            engine.mediaSequence = now;
            token = ++engine.connectAttempts;
            config = engine.channelConfig;
            ready = engine.ready;
        }
        engine.collectSnapshot(snapshot -> publishHealth(token, config, ready, snapshot));
    }

    private void publishHealth(long token, NativeRtcEngine.ChannelConfig config, boolean ready, JSObject snapshot) {
        synchronized (engine) {
            // Drops the snapshot if another ping started, the config changed or the engine stopped
            // while it was being collected.
            if (token != engine.connectAttempts || engine.channelConfig != config || engine.stopped) return;
            snapshot.m("channelId", config.sipUser);
            snapshot.m("mediaSessionId", config.mediaSessionId);
            snapshot.m("state", ready && engine.ready ? "connected" : "recovering");
            long now = SystemClock.elapsedRealtime();
            if (engine.peakLevel >= 0d && now - engine.pingStart < 15_000L) snapshot.put("rttMs", engine.peakLevel);
            // Turns a URL ending in "/bindings" into "/health"; any other URL is used unchanged.
            String url = config.bindingUrl.replaceFirst("/bindings$", "/health");
            z_2 request = new z_2.a_2().g(url)
                .b("Authorization", "Bearer " + config.bindingApiKey)
                .e(a0_2.c(w_2.f("application/json"), snapshot.toString()))
                .a();
            engine.bindingCall = engine.httpClient.z(request);
            long sentAt = SystemClock.elapsedRealtime();
            engine.bindingCall.d(new HealthCallback(this, token, sentAt));
        }
    }
}
