// Stands in for Capacitor's com.getcapacitor.PermissionState: the state of a permission alias as the web layer sees it.
package com.getcapacitor;

import java.util.Locale;

/**
 * Lacks Capacitor's PROMPT_WITH_RATIONALE state.
 */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
