/*
 * Reads and writes the Bluetooth channel policy as a string in private shared preferences, mapping
 * between that text and RoutePolicy.
 */
package com.evsaria.telsiz;

import android.content.Context;

abstract class BluetoothChannelModePrefs {
    /**
     * Only the exact, case-sensitive text "balanced" maps to BALANCED; anything else, null
     * included, gives STABLE.
     */
    static RouteState.RoutePolicy parseChannelMode(String value) {
        return "balanced".equals(value) ? RouteState.RoutePolicy.BALANCED : RouteState.RoutePolicy.STABLE;
    }

    static RouteState.RoutePolicy loadChannelMode(Context context) {
        return parseChannelMode(context.getSharedPreferences("audio_routing", Context.MODE_PRIVATE)
                .getString("bluetooth_channel_mode_v2", "stable"));
    }

    /**
     * STABLE maps to "stable", and every other value, null included, maps to "balanced".
     */
    static String toPrefValue(RouteState.RoutePolicy mode) {
        return mode == RouteState.RoutePolicy.STABLE ? "stable" : "balanced";
    }

    static void saveChannelMode(Context context, RouteState.RoutePolicy mode) {
        context.getSharedPreferences("audio_routing", Context.MODE_PRIVATE)
                .edit().putString("bluetooth_channel_mode_v2", toPrefValue(mode)).apply();
    }
}
