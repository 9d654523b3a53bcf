// Stands in for Capacitor's com.getcapacitor.Plugin: the base of every plugin, with only the members the plugins use
// (events to the web layer, lifecycle hooks, permission aliases from @CapacitorPlugin).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * This stub declares no addListener, removeListener or removeAllListeners plugin methods, unlike
 * Capacitor's Plugin; the bridge handles addListener by name, and the other two are rejected as
 * unknown methods unless a plugin declares them.
 */
public class Plugin {
    Bridge bridge;
    String id;

    public Context getContext() {
        return bridge.activity;
    }

    public Activity getActivity() {
        return bridge.activity;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.triggerEvent(id, eventName, data, retainUntilConsumed);
    }

    protected boolean hasListeners(String eventName) {
        return bridge.isListening(id, eventName);
    }

    public boolean isPermissionDeclared(String alias) {
        Permission permission = permission(alias);
        if (permission == null) {
            return false;
        }
        try {
            PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] declared = info.requestedPermissions == null ? new String[0] : info.requestedPermissions;
            return Arrays.asList(declared).containsAll(Arrays.asList(permission.strings()));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        List<String> requested = new ArrayList<>();
        try {
            JSArray provided = call.getArray("permissions");
            if (provided != null) {
                requested = provided.toList();
            }
        } catch (JSONException ignored) {
        }
        List<String> strings = new ArrayList<>();
        for (Permission permission : permissions()) {
            if (requested.isEmpty() || requested.contains(permission.alias())) {
                strings.addAll(Arrays.asList(permission.strings()));
            }
        }
        if (strings.isEmpty()) {
            call.reject("No valid permission alias was requested of this plugin.");
            return;
        }
        bridge.requestPermissions(this, strings.toArray(new String[0]), call, "checkPermissions");
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        JSObject result = new JSObject();
        for (Permission permission : permissions()) {
            result.put(permission.alias(), getPermissionState(permission.alias()).toString());
        }
        call.resolve(result);
    }

    public PermissionState getPermissionState(String alias) {
        Permission permission = permission(alias);
        if (permission == null) {
            return null;
        }
        for (String name : permission.strings()) {
            if (getContext().checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                // Whether the result is DENIED or PROMPT depends only on whether this Bridge
                // object has asked during this run, unlike Capacitor, which reads a record kept in
                // the app's shared preferences.
                return bridge.wasAsked(name) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permission(alias).strings(), call, callbackName);
    }

    public void load() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }

    private Permission[] permissions() {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        return annotation == null ? new Permission[0] : annotation.permissions();
    }

    private Permission permission(String alias) {
        for (Permission permission : permissions()) {
            if (permission.alias().equals(alias)) {
                return permission;
            }
        }
        return null;
    }
}
