package com.evsaria.telsiz;

import android.os.SystemClock;

/**
 * Shared process-wide state. Every access is synchronized on the class, so the flag mask and the
 * timestamp change together.
 */
abstract class PttDebouncer {
    /**
     * A negative value means no connection is being tracked.
     */
    private static long lastConnectTime = -1L;
    private static int suppressFlags = 0;

    static synchronized long millisSinceConnect() {
        return lastConnectTime < 0L
            ? -1L
            : SystemClock.elapsedRealtime() - lastConnectTime;
    }

    static synchronized void setSuppressFlagNow(int profileBit, boolean connected, boolean initialSticky) {
        PttDebouncer.setSuppressFlag(profileBit, connected, initialSticky, SystemClock.elapsedRealtime());
    }

    /**
     * The last argument is the timestamp, taken from
     * the elapsedRealtime clock. Setting a flag that is already set is a no-op. The timestamp is
     * refreshed only when there is none yet or the old one is at least 4000 ms stale.
     */
    static synchronized void setSuppressFlag(int profileBit, boolean connected, boolean initialSticky, long now) {
        if (connected) {
            if ((suppressFlags & profileBit) != 0) {
                return;
            }
            suppressFlags |= profileBit;
            if (!initialSticky && (lastConnectTime < 0L || now - lastConnectTime >= 4_000L)) {
                lastConnectTime = now;
            }
            return;
        }
        // Clearing the last flag also forgets the connect time.
        suppressFlags &= ~profileBit;
        if (suppressFlags == 0) {
            lastConnectTime = -1L;
        }
    }

    static synchronized boolean isSuppressed(String control, boolean talking) {
        return PttDebouncer.isSuppressedAt(control, talking, SystemClock.elapsedRealtime());
    }

    /**
     * Suppression applies only within 4000 ms after the connection, and only to ptt-start and
     * ptt-toggle. A time before the connection is never suppressed.
     */
    static synchronized boolean isSuppressedAt(String control, boolean talking, long now) {
        if (talking || lastConnectTime < 0L || now < lastConnectTime || now - lastConnectTime >= 4_000L) {
            return false;
        }
        return "ptt-start".equals(control) || "ptt-toggle".equals(control);
    }
}
