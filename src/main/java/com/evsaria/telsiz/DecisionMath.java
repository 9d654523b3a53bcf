/*
 * Pure helpers for retry delays and for boolean state checks.
 */
package com.evsaria.telsiz;

abstract class DecisionMath {

    /**
     * Doubles baseMillis per attempt, with the shift clamped to 0..30 and the result capped at
     * maxMillis. It then spreads that value over [exp/2, exp] using jitter clamped to 0..1.
     * Example: base 500, attempt 3, max 10000 and jitter 0.5 give exp 4000 and a delay of 3000.
     */
    static long computeBackoffDelay(int attemptCount, double jitter, long baseMillis, long maxMillis) {
        long exp = Math.min(maxMillis, baseMillis << Math.min(30, Math.max(0, attemptCount)));
        double adjustedFactor = Math.max(0.0, Math.min(1.0, jitter));
        double half = exp / 2.0;
        return Math.round(half + adjustedFactor * half);
    }

    static boolean shouldStart(boolean stableVariant, boolean generationCurrent, boolean peerActive) {
        return stableVariant && generationCurrent && !peerActive;
    }

    static boolean identity(boolean b) {
        return b;
    }

    static boolean matchesStalledState(long expectedState, long currentState,
                                       boolean busy, boolean panelOn, boolean webViewReady) {
        return !busy && panelOn && webViewReady && expectedState == currentState;
    }

    /**
     * Same as matchesStalledState, except that webViewReady must be false.
     */
    static boolean matchesIdleState(long expectedState, long currentState,
                                    boolean busy, boolean panelOn, boolean webViewReady) {
        return expectedState == currentState && !busy && panelOn && !webViewReady;
    }
}
