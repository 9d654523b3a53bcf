// Stands in for Capacitor's com.getcapacitor.PluginCall: one call from the web layer, its options and its reply.
package com.getcapacitor;

import android.util.Log;

import org.json.JSONArray;

public class PluginCall {
    final String pluginId;
    final String methodName;
    final String callbackId;
    private final Bridge bridge;
    private final JSObject data;

    PluginCall(Bridge bridge, String pluginId, String methodName, String callbackId, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.callbackId = callbackId;
        this.data = data;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.sendResult(this, true, data);
    }

    public void reject(String msg) {
        reject(msg, null);
    }

    public void reject(String msg, Exception ex) {
        if (ex != null) {
            Log.e("Capacitor", pluginId + "." + methodName + ": " + msg, ex);
        }
        bridge.sendResult(this, false, new JSObject().put("message", msg));
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any number is narrowed here, so 1.5 gives 1 and 3000000000 gives -1294967296, unlike
        // Capacitor's PluginCall, which gives the default when the value is not an Integer.
        return value instanceof Number ? (Integer) ((Number) value).intValue() : defaultValue;
    }

    public Long getLong(String name) {
        return getLong(name, null);
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Long) ((Number) value).longValue() : defaultValue;
    }

    public Double getDouble(String name) {
        return getDouble(name, null);
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Double) ((Number) value).doubleValue() : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        if (value == null) {
            return null;
        }
        JSArray array = new JSArray();
        for (int i = 0; i < value.length(); i++) {
            array.put(value.opt(i));
        }
        return array;
    }
}
