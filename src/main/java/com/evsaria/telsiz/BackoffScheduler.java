/*
 * Runs an action after retry delays of 250, 750 and 1500 ms, handing each delayed call to the
 * injected scheduler. Each schedule or reset call bumps a generation counter, and every delayed
 * callback carries the value it was made with, so callbacks from an older generation do nothing.
 */
package com.evsaria.telsiz;

import java.util.function.BiConsumer;

final class BackoffScheduler {
    private static final long[] RETRY_DELAYS_MS = new long[] {250L, 750L, 1500L};

    private final BiConsumer<Runnable, Long> scheduler;
    private final Runnable action;

    private boolean pending;
    private int attempt;
    private long generation;

    BackoffScheduler(BiConsumer<Runnable, Long> scheduler, Runnable action) {
        this.scheduler = scheduler;
        this.action = action;
    }

    void scheduleBackoff() {
        if (pending) return;
        final long token = ++generation;
        // Once all three delays are used, nothing more is scheduled until reset clears attempt.
        if (attempt == RETRY_DELAYS_MS.length) return;
        pending = true;
        final long delay = RETRY_DELAYS_MS[attempt++];
        scheduler.accept(() -> fireIfCurrent(token), delay);
    }

    void scheduleTimeout() {
        final long token = ++generation;
        pending = false;
        // Resets attempts after 1500 × 2 = 3000 ms unless a later call bumps generation first.
        scheduler.accept(() -> resetIfCurrent(token), RETRY_DELAYS_MS[RETRY_DELAYS_MS.length - 1] * 2L);
    }

    void reset() {
        ++generation;
        attempt = 0;
        pending = false;
    }

    private void fireIfCurrent(long token) {
        if (token != generation) return;
        pending = false;
        action.run();
    }

    private void resetIfCurrent(long token) {
        if (token == generation) reset();
    }
}
