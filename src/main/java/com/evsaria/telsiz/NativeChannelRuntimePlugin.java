/*
 * Bridges a Capacitor web layer to a NativeRtcEngine obtained in load. Plugin methods turn call
 * arguments into engine requests and mostly resolve with the engine's JSON snapshot. The plugin
 * also listens for engine state and audio levels and forwards them to JavaScript as "stateChanged"
 * and "audioLevel" events. Connected snapshots start a runtime service, and idle or prewarm
 * snapshots stop it. A static fingerprint, guarded by a static lock, records the transport last
 * applied, so a changed transport resets the engine before it is reconfigured.
 */
package com.evsaria.telsiz;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativeChannelRuntime")
public final class NativeChannelRuntimePlugin
    extends Plugin
    implements NativeRtcEngine.StateListener, NativeRtcEngine.AudioLevelListener {
  /**
   * Held across the fingerprint check, the reset and the configure, so concurrent configure or
   * disconnect calls cannot interleave these steps.
   */
  private static final Object TRANSPORT_CONFIGURATION_LOCK = new Object();
  // Fingerprint of the transport configuration last applied, shared by all
  // plugin instances.
  private static TransportFingerprint activeTransportFingerprint;

  private NativeRtcEngine runtime;
  /**
   * Stores startService's result, so later connected snapshots skip restarting. If the start
   * failed it stays false and the next connected snapshot retries.
   */
  private boolean runtimeServiceStarted;
  private boolean activityResumed;
  /**
   * Kept apart from activityResumed so that handleOnResume can restore what JavaScript last asked
   * for.
   */
  private boolean audioLevelMonitoringRequested;
  /**
   * A single thread, so disconnect teardowns run one at a time in submission order.
   */
  private final ExecutorService runtimeCleanupExecutor = Executors.newSingleThreadExecutor();
  /**
   * Generation counter for microphone requests: a deferred route callback acts only if no newer
   * setMicrophone call or destroy has bumped it since.
   */
  private final AtomicLong microphoneRouteRequest = new AtomicLong();

  /**
   * Each entry's "urls" may be a string or an array. Entries yielding no URL are skipped, and a
   * missing username or credential becomes an empty string. For example,
   * [{urls:"stun:a"},{urls:[]}] yields one spec.
   */
  private static List<NativeRtcEngine.IceServerSpec> parseIceServers(JSArray servers)
    throws JSONException {
    if (servers == null) {
      return Collections.emptyList();
    }
    final List<NativeRtcEngine.IceServerSpec> parsed = new ArrayList<>();
    for (int i = 0; i < servers.length(); i += 1) {
      final JSONObject source = servers.getJSONObject(i);
      final List<String> urls = new ArrayList<>();
      final Object rawUrls = source.opt("urls");
      if (rawUrls instanceof String) {
        urls.add((String) rawUrls);
      } else if (rawUrls instanceof JSONArray) {
        final JSONArray values = (JSONArray) rawUrls;
        for (int j = 0; j < values.length(); j += 1) {
          urls.add(values.getString(j));
        }
      }
      if (urls.isEmpty()) {
        continue;
      }
      parsed.add(
        new NativeRtcEngine.IceServerSpec(
          urls,
          source.optString("username", ""),
          source.optString("credential", "")
        )
      );
    }
    return parsed;
  }

  /**
   * Returns the trimmed value. A null or whitespace-only value such as "  " for channelId throws
   * "channelId_missing", which configure turns into a rejection.
   */
  private static String required(PluginCall call, String key) {
    final String value = call.getString(key);
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException(key + "_missing");
    }
    return value.trim();
  }

  /**
   * Phase "idle" stops the service, and so does channelId "__prewarm__" in any phase.
   */
  static boolean shouldStopRuntimeService(String phase, String channelId) {
    return "idle".equals(phase) || "__prewarm__".equals(channelId);
  }

  private void startRuntimeService() {
    if (runtimeServiceStarted) return;
    runtimeServiceStarted =
      NativeChannelRuntimeService.startService(getContext());
  }

  private void stopRuntimeService() {
    runtimeServiceStarted = false;
    NativeChannelRuntimeService.stopService(getContext());
  }

  @PluginMethod
  public void configure(PluginCall call) {
    try {
      // Only sipAuthorizationUser and sipPassword are optional strings. The ICE wait is clamped to
      // at least 1500 ms, so 500 becomes 1500, and it defaults to 6000 when absent.
      final NativeRtcEngine.ChannelConfig config = new NativeRtcEngine.ChannelConfig(
        required(call, "mediaSessionId"),
        required(call, "channelId"),
        required(call, "channelName"),
        call.getBoolean("listenOnly", false),
        required(call, "sipWebSocketUrl"),
        required(call, "sipUri"),
        call.getString("sipAuthorizationUser", ""),
        call.getString("sipPassword", ""),
        required(call, "sipDomain"),
        required(call, "mediaBindingUrl"),
        required(call, "applicationAuthToken"),
        parseIceServers(call.getArray("iceServers")),
        Math.max(1500, call.getInt("iceGatheringMaxWaitMs", 6000))
      );
      final TransportFingerprint fingerprint = TransportFingerprint.create(config);
      synchronized (TRANSPORT_CONFIGURATION_LOCK) {
        // A null fingerprint, seen on first configure or after disconnect, skips the reset.
        if (
          activeTransportFingerprint != null
            && !activeTransportFingerprint.equals(fingerprint)
        ) {
          // Transport settings changed: tear down the current session before
          // applying the new configuration.
          runtime.resetToIdle();
        }
        runtime.configure(config);
        activeTransportFingerprint = fingerprint;
      }
      call.resolve(runtime.snapshotJson());
    } catch (Exception error) {
      // Covers missing fields, malformed ICE JSON and any exception from the engine's reset or
      // configure.
      call.reject("native_channel_configuration_invalid", error);
    }
  }

  @PluginMethod
  public void connect(PluginCall call) {
    runtime.requestMedia(
      call.getBoolean("preconnectOnly", false),
      state -> {
        // A failed phase rejects with the engine's error text, or with a fallback code when that
        // is null.
        if ("failed".equals(state.phase)) {
          call.reject(
            state.error == null ? "native_channel_connect_failed" : state.error
          );
          return;
        }
        if (state.connected) startRuntimeService();
        call.resolve(state.toJson());
      }
    );
  }

  @PluginMethod
  public void disconnect(PluginCall call) {
    // Teardown runs on the cleanup executor, off the plugin call thread.
    runtimeCleanupExecutor.execute(
      () -> {
        // Clearing the fingerprint after the reset means the next configure applies without
        // comparing against the old transport.
        runtime.resetToIdle();
        synchronized (TRANSPORT_CONFIGURATION_LOCK) {
          activeTransportFingerprint = null;
        }
        stopRuntimeService();
        call.resolve(runtime.snapshotJson());
      }
    );
  }

  @PluginMethod
  public void getConnectionStats(PluginCall call) {
    // The call's resolve is handed to the engine, which supplies the stats result.
    runtime.getConnectionStats(call::resolve);
  }

  @PluginMethod
  public void getState(PluginCall call) {
    call.resolve(runtime.snapshotJson());
  }

  @Override
  protected synchronized void handleOnDestroy() {
    // Invalidates any pending microphone route callback so it cannot enable the microphone after
    // destroy.
    microphoneRouteRequest.incrementAndGet();
    activityResumed = false;
    audioLevelMonitoringRequested = false;
    if (runtime != null) {
      runtime.setLevelMonitoring(false);
      runtime.removeStateListener(this);
      runtime.removeAudioLevelListener(this);
    }
    // Already queued disconnect tasks still run, but no new tasks are accepted.
    runtimeCleanupExecutor.shutdown();
  }

  @Override
  protected synchronized void handleOnPause() {
    activityResumed = false;
    if (runtime != null) runtime.setLevelMonitoring(false);
  }

  @Override
  protected synchronized void handleOnResume() {
    activityResumed = true;
    // Restores monitoring only if JavaScript had requested it before the pause.
    if (runtime != null) runtime.setLevelMonitoring(audioLevelMonitoringRequested);
  }

  @Override
  public void load() {
    // Runs before any plugin method, which all dereference runtime. The listeners registered here
    // are removed in handleOnDestroy.
    runtime = NativeRtcEngine.getInstance(getContext());
    runtime.addStateListener(this);
    runtime.addAudioLevelListener(this);
  }

  @Override
  public void onAudioLevel(double local, double remote) {
    final JSObject data = new JSObject();
    data.put("local", local);
    data.put("remote", remote);
    // Not retained, whereas state changes are retained until a listener consumes them.
    notifyListeners("audioLevel", data, false);
  }

  @Override
  public void onStateChanged(NativeRtcEngine.ChannelSnapshot state) {
    if (state.connected) startRuntimeService();
    else if (
      shouldStopRuntimeService(state.phase, state.channelId)
    ) stopRuntimeService();
    notifyListeners("stateChanged", state.toJson(), true);
  }

  @PluginMethod
  public synchronized void setAudioLevelMonitoring(PluginCall call) {
    audioLevelMonitoringRequested = call.getBoolean("enabled", false);
    // Level monitoring only runs while the activity is in the foreground.
    runtime.setLevelMonitoring(activityResumed && audioLevelMonitoringRequested);
    call.resolve();
  }

  @PluginMethod
  public void setMicrophone(PluginCall call) {
    final boolean enable = call.getBoolean("enabled", false);
    // Incremented before branching, so a disable also supersedes an enable whose route is still
    // pending.
    final long routeRequest = microphoneRouteRequest.incrementAndGet();
    if (!enable) {
      AudioRouteController.instance().setOutputEnabled(false);
      runtime.setMicActive(false);
      call.resolve(runtime.snapshotJson());
      return;
    }
    // Output stays enabled while waiting for the route. After the microphone becomes active,
    // output is switched off again.
    AudioRouteController.instance().setOutputEnabled(true);
    AudioSessionManagerPlugin.whenCurrentRouteReady(
      () -> {
        if (
          routeRequest == microphoneRouteRequest.get()
        ) {
          runtime.setMicActive(true);
          AudioRouteController.instance().setOutputEnabled(false);
        }
        // Resolves even when a newer request superseded this one, without touching the microphone.
        call.resolve(runtime.snapshotJson());
      },
      () -> {
        // Timeout path: output is turned off only if this is still the latest request, and the
        // call is rejected either way.
        if (
          routeRequest == microphoneRouteRequest.get()
        ) AudioRouteController.instance().setOutputEnabled(false);
        call.reject("native_audio_route_timeout");
      }
    );
  }

  @PluginMethod
  public void setOutput(PluginCall call) {
    // Volume defaults to 1.0 when absent.
    runtime.setOutputMuted(
      call.getBoolean("muted", false),
      call.getDouble("volume", 1d)
    );
    call.resolve(runtime.snapshotJson());
  }

  @PluginMethod
  public void switchChannel(PluginCall call) {
    final String channelId = call.getString("channelId");
    final String channelName = call.getString("channelName");
    // Only null is rejected. Empty strings pass through to updateChannel.
    if (channelId == null || channelName == null) {
      call.reject("native_channel_switch_invalid");
      return;
    }
    runtime.updateChannel(channelId, channelName);
    call.resolve(runtime.snapshotJson());
  }
}
