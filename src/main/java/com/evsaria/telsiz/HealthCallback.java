package com.evsaria.telsiz;

import android.os.SystemClock;

import java.io.IOException;

import n8.b0_2;
import n8.e_2;
import n8.f_2;

/**
 * Completes a health ping; results from superseded pings are ignored via the token.
 */
class HealthCallback implements f_2 {
    final HealthPingTask owner;
    final long token;
    final long sentAt;
    HealthCallback(HealthPingTask owner, long token, long sentAt) {
        this.owner = owner;
        this.token = token;
        this.sentAt = sentAt;
    }

    @Override
    public void a(e_2 call, b0_2 response) {
        try (response) { applyResult(response.A()); }
    }

    @Override
    public void b(e_2 call, IOException error) { applyResult(false); }

    private void applyResult(boolean success) {
        synchronized (owner.engine) {
            if (token != owner.engine.connectAttempts) return;
            // Clearing mediaSequence lets the next ping go out without waiting for the rest of the
            // 15 s window.
            owner.engine.mediaSequence = 0L;
            owner.engine.bindingCall = null;
            if (success) {
                owner.engine.lastRouteChange = SystemClock.elapsedRealtime();
                owner.engine.localLevel = owner.engine.pingStart - sentAt;
            }
        }
    }
}
