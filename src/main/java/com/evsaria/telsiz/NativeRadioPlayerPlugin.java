/*
 * Bridges the web layer to the native radio service in both directions. Each command method posts
 * its work to the main thread through runRadioCommand, calls a static RadioMediaBrowserService
 * operation and resolves with the service's state snapshot. The plugin registers itself as the
 * service's listener in load(). State changes are forwarded as "stateChange" events. Visualizer
 * frames are stored in a shared slot guarded by visualizerLock, so frames that arrive while a
 * delivery is pending only replace the stored frame instead of posting another delivery. Pause,
 * resume and destroy switch the visualizer feed off and on around that slot.
 */
package com.evsaria.telsiz;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeRadioPlayer")
public final class NativeRadioPlayerPlugin
    extends Plugin
    implements RadioMediaBrowserService.NativeRadioListener {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Guards the three latest-frame fields and the pending flag below, which are written by the
   * frame callback and read by the main-thread delivery.
   */
  private final Object visualizerLock = new Object();

  private float[] latestVisualizerValues;
  private double latestVisualizerPeak;
  private double latestVisualizerRms;
  private boolean visualizerDeliveryPending;
  /**
   * Read without the lock at the top of onNativeRadioVisualizerFrame, so volatile makes lifecycle
   * writes visible there.
   */
  private volatile boolean visualizerActive;

  /**
   * A delivery that is already queued then finds a null frame and returns without sending an
   * event.
   */
  private void clearPendingVisualizerFrame() {
    synchronized (visualizerLock) {
      latestVisualizerValues = null;
      visualizerDeliveryPending = false;
    }
  }

  private void deliverLatestVisualizerFrame() {
    float[] values;
    double peak;
    double rms;
    // Takes the frame and empties the slot in one locked step, so the JSON below is built outside
    // the lock and the next incoming frame posts a fresh delivery.
    synchronized (visualizerLock) {
      values = latestVisualizerValues;
      peak = latestVisualizerPeak;
      rms = latestVisualizerRms;
      latestVisualizerValues = null;
      visualizerDeliveryPending = false;
    }
    if (values == null) return;

    JSONArray bands = new JSArray();
    for (float value : values) {
      try {
        // Clamps each band to 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        bands.put(Math.max(0f, Math.min(1f, value)));
      } catch (Exception ignored) {
        // Non-finite values cannot be stored in JSON; skip them.
      }
    }

    JSObject data = new JSObject();
    data.put("bands", bands);
    data.put("peak", Math.max(0d, Math.min(1d, peak)));
    data.put("rms", Math.max(0d, Math.min(1d, rms)));
    notifyListeners("visualizer", data);
  }

  private String optionalString(JSONObject object, String key) {
    return RadioMediaBrowserService.nonBlankOrNull(object.optString(key, null));
  }

  /**
   * Entries that are not objects or have no usable url are skipped, so the list can be shorter
   * than the input; a null or empty array yields the shared immutable empty list.
   */
  private List<RadioMediaBrowserService.RadioStation> readSources(JSArray values) {
    if (values == null || values.length() == 0) {
      return Collections.emptyList();
    }

    List<RadioMediaBrowserService.RadioStation> stations = new ArrayList<>(values.length());
    for (int index = 0; index < values.length(); index++) {
      JSONObject object = values.optJSONObject(index);
      if (object == null) continue;

      String url =
          RadioMediaBrowserService.nonBlankOrNull(object.optString("url", null));
      if (url == null) continue;

      // Only url is required; id, title and description may be null, and vehicleBrowsable defaults
      // to false.
      stations.add(
          new RadioMediaBrowserService.RadioStation(
              optionalString(object, "id"),
              optionalString(object, "title"),
              optionalString(object, "description"),
              url,
              object.optBoolean("vehicleBrowsable", false)));
    }
    return stations;
  }

  /**
   * Returns at once; the command and the snapshot both run later on the main thread, so the
   * snapshot reflects the command's effect, and any exception from either becomes a rejection with
   * a fixed message.
   */
  private void runRadioCommand(PluginCall call, Runnable command) {
    mainHandler.post(
        () -> {
          try {
            command.run();
            call.resolve(RadioMediaBrowserService.nativeStateSnapshot());
          } catch (Exception exception) {
            call.reject("Native radio command failed", exception);
          }
        });
  }

  @PluginMethod
  public void configure(PluginCall call) {
    // The sources are parsed inside the lambda, on the main thread; absent currentUrl, title or
    // description are passed as null.
    runRadioCommand(
        call,
        () ->
            RadioMediaBrowserService.applyStations(
                getContext(),
                readSources(call.getArray("sources")),
                call.getString("currentUrl"),
                call.getString("title"),
                call.getString("description")));
  }

  @PluginMethod
  public void getState(PluginCall call) {
    // An empty command, so the call simply resolves with the current snapshot.
    runRadioCommand(call, () -> {});
  }

  @Override
  protected void handleOnDestroy() {
    // Cleared first so frames that arrive during teardown are dropped. removeCallbacksAndMessages
    // also discards any queued commands and deliveries that have not yet run.
    visualizerActive = false;
    RadioMediaBrowserService.setVisualizerEnabled(false);
    RadioMediaBrowserService.unregisterNativeListener(this);
    mainHandler.removeCallbacksAndMessages(null);
    clearPendingVisualizerFrame();
    super.handleOnDestroy();
  }

  @Override
  protected void handleOnPause() {
    visualizerActive = false;
    // Drops any stored frame so a stale one is not sent after resume.
    clearPendingVisualizerFrame();
    RadioMediaBrowserService.setVisualizerEnabled(false);
    super.handleOnPause();
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    visualizerActive = true;
    RadioMediaBrowserService.setVisualizerEnabled(true);
  }

  @Override
  public void load() {
    super.load();
    visualizerActive = true;
    RadioMediaBrowserService.registerNativeListener(this);
    RadioMediaBrowserService.setVisualizerEnabled(true);
  }

  @PluginMethod
  public void next(PluginCall call) {
    runRadioCommand(
        call, () -> RadioMediaBrowserService.skipRadio(getContext(), 1));
  }

  @Override
  public void onNativeRadioStateChanged(JSObject data) {
    // The true flag asks Capacitor to retain the event until a listener is attached.
    mainHandler.post(() -> notifyListeners("stateChange", data, true));
  }

  @Override
  public void onNativeRadioVisualizerFrame(
      float[] values, double peak, double rms) {
    if (!visualizerActive) return;

    synchronized (visualizerLock) {
      // Stores a copy so later writes to the caller's array cannot change the queued frame.
      latestVisualizerValues = values.clone();
      latestVisualizerPeak = peak;
      latestVisualizerRms = rms;
      // For example, three frames arriving before the main thread runs produce one post and one
      // event, which carries the third frame.
      if (visualizerDeliveryPending) return;
      visualizerDeliveryPending = true;
    }

    mainHandler.post(this::deliverLatestVisualizerFrame);
  }

  @PluginMethod
  public void pause(PluginCall call) {
    runRadioCommand(
        call, () -> RadioMediaBrowserService.pauseRadio(getContext()));
  }

  @PluginMethod
  public void play(PluginCall call) {
    runRadioCommand(
        call, () -> RadioMediaBrowserService.playRadio(getContext()));
  }

  @PluginMethod
  public void previous(PluginCall call) {
    runRadioCommand(
        call, () -> RadioMediaBrowserService.skipRadio(getContext(), -1));
  }

  @PluginMethod
  public void setMuted(PluginCall call) {
    runRadioCommand(
        call, () ->
            RadioMediaBrowserService.setMuted(call.getBoolean("muted", false)));
  }

  @PluginMethod
  public void setVolume(PluginCall call) {
    runRadioCommand(
        call, () -> {
          Double value = call.getDouble("value");
          // A missing value sets full volume, 1.0.
          RadioMediaBrowserService.setVolume(value == null ? 1.0f : value.floatValue());
        });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    runRadioCommand(
        call, () -> RadioMediaBrowserService.stopRadio(getContext()));
  }
}
