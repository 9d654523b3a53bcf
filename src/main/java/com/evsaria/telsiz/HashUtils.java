/*
 * Mixes eight values into one int as h = 31 * h + part, in argument order. Booleans use
 * Boolean.hashCode and objects use Objects.hashCode, which gives 0 for null; overflow wraps.
 * RouteDecision.hashCode passes the same fields its equals compares.
 */
package com.evsaria.telsiz;

import java.util.Objects;

public abstract class HashUtils {
    public static int hash(boolean bluetoothSco, boolean delayed, boolean communication,
                    int usage, int legacyStreamType, int focusGain,
                    Object mode, Object device) {
        int h = 0;
        h = 31 * h + Boolean.hashCode(bluetoothSco);
        h = 31 * h + Boolean.hashCode(delayed);
        h = 31 * h + Boolean.hashCode(communication);
        h = 31 * h + usage;
        h = 31 * h + legacyStreamType;
        h = 31 * h + focusGain;
        h = 31 * h + Objects.hashCode(mode);
        h = 31 * h + Objects.hashCode(device);
        return h;
    }
}
