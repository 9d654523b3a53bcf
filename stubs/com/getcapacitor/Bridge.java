// Stands in for Capacitor's com.getcapacitor.Bridge: the host side of the web layer. It loads the plugins (registered
// ones and those named in assets/capacitor.plugins.json), forwards the lifecycle, takes web-layer messages
// {pluginId, methodName, options, callbackId}, calls the @PluginMethod and sends replies and events back as JSON
// strings to the web listener. It also asks the Activity for the permissions behind plugin aliases.
package com.getcapacitor;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    private static final String TAG = "Capacitor";
    private static volatile Bridge current;

    final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<String> listened = new LinkedHashSet<>();
    private final Map<String, List<String>> retained = new LinkedHashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private final Set<String> askedPermissions = new LinkedHashSet<>();
    private volatile Consumer<String> webListener;
    private int nextRequestCode = 1000;

    Bridge(Activity activity, List<Class<? extends Plugin>> registered) {
        this.activity = activity;
        webView = new WebView(activity);
        Set<Class<? extends Plugin>> classes = new LinkedHashSet<>(registered);
        try (InputStream in = activity.getAssets().open("capacitor.plugins.json")) {
            JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                classes.add(Class.forName(entries.getJSONObject(i).getString("classpath")).asSubclass(Plugin.class));
            }
        } catch (IOException | JSONException | ClassNotFoundException e) {
            Log.e(TAG, "Could not read capacitor.plugins.json", e);
        }
        for (Class<? extends Plugin> type : classes) {
            Plugin plugin;
            try {
                plugin = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create plugin " + type.getName(), e);
            }
            CapacitorPlugin annotation = type.getAnnotation(CapacitorPlugin.class);
            plugin.id = annotation == null || annotation.name().isEmpty() ? type.getSimpleName() : annotation.name();
            plugin.bridge = this;
            plugins.put(plugin.id, plugin);
            plugin.load();
        }
        current = this;
    }

    /** The live bridge, for services that hand messages to a plugin; null before the activity starts. */
    public static Bridge current() {
        return current;
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /** Where replies and events go: each is one JSON string, as the web layer receives it. */
    public void setWebListener(Consumer<String> listener) {
        webListener = listener;
    }

    /** The web layer listens to "Plugin.event" ("*" = every event); events kept for it are delivered now. */
    public synchronized void listen(String key) {
        listened.add(key);
        for (Iterator<Map.Entry<String, List<String>>> it = retained.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, List<String>> entry = it.next();
            if (key.equals("*") || key.equals(entry.getKey())) {
                it.remove();
                entry.getValue().forEach(this::toWeb);
            }
        }
    }

    /** A message as the web layer posts it: {pluginId, methodName, options, callbackId}. */
    public void postMessage(String json) throws JSONException {
        JSONObject message = new JSONObject(json);
        JSONObject options = message.optJSONObject("options");
        PluginCall call = new PluginCall(this, message.getString("pluginId"), message.getString("methodName"),
                message.optString("callbackId"), new JSObject(options == null ? "{}" : options.toString()));
        Plugin plugin = plugins.get(call.pluginId);
        if (plugin == null) {
            call.reject("unable to find plugin : " + call.pluginId);
            return;
        }
        // Unlike Capacitor, which keeps the addListener call open and delivers each event through
        // its callbackId, this stub only adds "Plugin.event" to the listened keys, never replies
        // to the call, and sends events as separate messages carrying pluginId and eventName.
        if ("addListener".equals(call.methodName)) {
            listen(call.pluginId + "." + call.getString("eventName"));
            return;
        }
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(call.methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                // The plugin method runs at once on the thread that posted the message, whereas
                // Capacitor hands plugin calls to its own background handler thread.
                invoke(plugin, method, call);
                return;
            }
        }
        call.reject("No method " + call.methodName + " found for plugin " + call.pluginId);
    }

    public synchronized void triggerEvent(String pluginId, String eventName, JSObject data, boolean retainUntilConsumed) {
        String event = new JSObject().put("pluginId", pluginId).put("eventName", eventName).put("data", data).toString();
        if (isListening(pluginId, eventName)) {
            toWeb(event);
        } else if (retainUntilConsumed) {
            retained.computeIfAbsent(pluginId + "." + eventName, key -> new ArrayList<>()).add(event);
        }
    }

    synchronized boolean isListening(String pluginId, String eventName) {
        return listened.contains("*") || listened.contains(pluginId + "." + eventName);
    }

    void sendResult(PluginCall call, boolean success, JSObject payload) {
        toWeb(new JSObject().put("callbackId", call.callbackId).put("pluginId", call.pluginId)
                .put("methodName", call.methodName).put("success", success)
                .put(success ? "data" : "error", payload).toString());
    }

    synchronized void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, () -> {
            synchronized (this) {
                askedPermissions.addAll(Arrays.asList(permissions));
            }
            for (Class<?> type = plugin.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Method method = type.getDeclaredMethod(callbackName, PluginCall.class);
                    method.setAccessible(true);
                    invoke(plugin, method, call);
                    return;
                } catch (NoSuchMethodException ignored) {
                }
            }
        });
        activity.requestPermissions(permissions, requestCode);
    }

    synchronized boolean wasAsked(String permission) {
        return askedPermissions.contains(permission);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable callback;
        synchronized (this) {
            callback = permissionCallbacks.remove(requestCode);
        }
        if (callback != null) {
            callback.run();
        }
    }

    void onPause() {
        plugins.values().forEach(Plugin::handleOnPause);
    }

    void onResume() {
        plugins.values().forEach(Plugin::handleOnResume);
    }

    void onDestroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
        if (current == this) {
            current = null;
        }
    }

    private void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Plugin method " + call.pluginId + "." + method.getName() + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No reply or event ever reaches the WebView here, unlike Capacitor, which evaluates it as
     * JavaScript in the WebView; with no listener set, the JSON is only logged and then dropped.
     */
    private void toWeb(String json) {
        Consumer<String> listener = webListener;
        if (listener != null) {
            listener.accept(json);
        } else {
            Log.d(TAG, "to web: " + json);
        }
    }
}
