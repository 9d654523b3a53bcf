// Stands in for Capacitor's com.getcapacitor.JSObject: a JSONObject whose put methods return it and throw nothing.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getString and the other readers are inherited unchanged from JSONObject, so they throw on a
 * missing key, unlike Capacitor's JSObject, which gives null.
 */
public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public JSObject put(String key, String value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return set(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return set(key, value);
    }

    private JSObject set(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
