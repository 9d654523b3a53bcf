package com.evsaria.telsiz;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidKeyStoreProvider;

/**
 * The web layer as the run command and the tests play it: starts MainActivity on the keystore stand-in, posts
 * plugin calls to the bridge as the web layer posts them, and turns what comes back into lines
 * ("resolve P.m {data}", "reject P.m message", "event P.e {data}"). It also plays the system's permission prompt,
 * answering each request with the grants the app holds.
 */
final class WebLayer {
    final MainActivity activity;
    final Bridge bridge;
    private final List<String> lines = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private int nextCallbackId;

    WebLayer() {
        // A phone's keystore outlives the app's process: install the stand-in once and keep its keys for the run.
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        bridge.setWebListener(this::receive);
        // "*" delivers every event at once, so none stays retained in the bridge.
        bridge.listen("*");
    }

    /** Posts the message for one call and returns the lines that came back. */
    List<String> call(String plugin, String method, String options) throws JSONException {
        bridge.postMessage(new JSONObject()
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .put("callbackId", String.valueOf(++nextCallbackId))
                .toString());
        ShadowLooper.idleMainLooper(); // the main thread runs what the call posted, as on a phone
        // Only after the looper ran, since that is where the call asks for permissions.
        answerPermissionPrompt();
        return take();
    }

    /** Lets real time and the main looper run, so background work can post back; returns the lines that came. */
    List<String> idle(long millis) throws InterruptedException {
        // In steps of 10 ms: idle(25) waits 30 ms, and idle(0) does not wait.
        for (long waited = 0; waited < millis; waited += 10) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        answerPermissionPrompt();
        return take();
    }

    /**
     * Synchronised with receive, which the bridge can call from other threads.
     */
    synchronized List<String> take() {
        List<String> taken = new ArrayList<>(lines);
        lines.clear();
        return taken;
    }

    private synchronized void receive(String json) {
        try {
            JSONObject message = new JSONObject(json);
            String plugin = message.getString("pluginId");
            if (message.has("eventName")) {
                lines.add("event " + plugin + "." + message.getString("eventName") + " " + message.get("data"));
            } else if (message.getBoolean("success")) {
                lines.add("resolve " + plugin + "." + message.getString("methodName") + " " + message.get("data"));
            } else {
                lines.add("reject " + plugin + "." + message.getString("methodName") + " "
                        + message.getJSONObject("error").getString("message"));
            }
        } catch (JSONException e) {
            // A reply that is not the expected JSON stops the run instead of vanishing.
            throw new IllegalStateException(json, e);
        }
    }

    private void answerPermissionPrompt() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the latest request is seen; comparing by identity answers each one once, and a
        // request replaced between checks goes unanswered.
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each permission gets the grant it already has, so the prompt never grants anything
            // new.
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
