/*
 * Receives the outcome of one health ping and records it on the shared engine under the engine's
 * lock. A result whose token no longer matches the engine's current ping token is ignored, so only
 * the latest ping clears the in-flight markers and, on success, updates the round-trip time.
 */
package com.evsaria.telsiz;

import android.os.SystemClock;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class HealthCallback implements Callback {
    final HealthPingTask owner;
    final long token;
    final long sentAt;
    HealthCallback(HealthPingTask owner, long token, long sentAt) {
        this.owner = owner;
        this.token = token;
        this.sentAt = sentAt;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (response) { applyResult(response.isSuccessful()); }
    }

    @Override
    public void onFailure(Call call, IOException error) { applyResult(false); }

    private void applyResult(boolean success) {
        synchronized (owner.engine) {
            if (token != owner.engine.pingToken) return;
            // Clearing pingSentAt lets the next ping go out without waiting for the rest of the
            // 15 s window.
            owner.engine.pingSentAt = 0L;
            owner.engine.pingCall = null;
            if (success) {
                owner.engine.rttMeasuredAt = SystemClock.elapsedRealtime();
                // Round trip is measured from the send time, so a ping sent at 10,000 ms and
                // answered at 10,180 ms gives 180 ms.
                owner.engine.rttMs = owner.engine.rttMeasuredAt - sentAt;
            }
        }
    }
}
