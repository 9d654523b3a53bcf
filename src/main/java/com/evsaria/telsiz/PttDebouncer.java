package com.evsaria.telsiz;

import android.os.SystemClock;

/**
 * Shared process-wide state. Every access is synchronized on the class, so the flag mask and the
 * timestamp change together.
 */
abstract class PttDebouncer {
    /**
     * A negative value means no press is being tracked.
     */
    private static long lastPressTime = -1L;
    private static int suppressFlags = 0;

    static synchronized long millisSincePress() {
        return lastPressTime < 0L
            ? -1L
            : SystemClock.elapsedRealtime() - lastPressTime;
    }

    static synchronized void setSuppressFlagNow(int key, boolean touchTime, boolean resolveSource) {
        PttDebouncer.setSuppressFlag(key, touchTime, resolveSource, SystemClock.elapsedRealtime());
    }

    /**
     * The boolean is named now and the long resolveSource. The long is the timestamp, taken from
     * the elapsedRealtime clock. Setting a flag that is already set is a no-op. The timestamp is
     * refreshed only when there is none yet or the old one is at least 4000 ms stale.
     */
    static synchronized void setSuppressFlag(int key, boolean touchTime, boolean now, long resolveSource) {
        if (touchTime) {
            if ((suppressFlags & key) != 0) {
                return;
            }
            suppressFlags |= key;
            if (!now && (lastPressTime < 0L || resolveSource - lastPressTime >= 4_000L)) {
                lastPressTime = resolveSource;
            }
            return;
        }
        // Clearing the last flag also forgets the press time.
        suppressFlags &= ~key;
        if (suppressFlags == 0) {
            lastPressTime = -1L;
        }
    }

    static synchronized boolean isSuppressed(String keptSource, boolean nativeOverride) {
        return PttDebouncer.isSuppressedAt(keptSource, nativeOverride, SystemClock.elapsedRealtime());
    }

    /**
     * Suppression applies only within 4000 ms after the press, and only to ptt-start and
     * ptt-toggle. A time before the press is never suppressed.
     */
    static synchronized boolean isSuppressedAt(String keptSource, boolean nativeOverride, long resolveSource) {
        if (nativeOverride || lastPressTime < 0L || resolveSource < lastPressTime || resolveSource - lastPressTime >= 4_000L) {
            return false;
        }
        return "ptt-start".equals(keptSource) || "ptt-toggle".equals(keptSource);
    }
}
