/*
 * Lets the web layer report one of four link states, which is signaled on a hardware status LED
 * only when Build.DEVICE matches DEVICE. The signal is an LED_ACTION broadcast carrying a color
 * code and on/off timings. lastAppliedState is static, so it is shared by every plugin instance
 * and skips rebroadcasting an unchanged state; a failure resets it so the next call retries. Every
 * accepted call resolves with the state and a supported flag.
 */
package com.evsaria.telsiz;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RadioStatusLed")
public final class RadioStatusLedPlugin extends Plugin {
  private static final String DEVICE = "m3_h";
  private static final String LED_ACTION = "unipro.led.set";
  private static final String TAG = "RadioLinkStatusLed";
  private static final int NOTIFICATION_ID = 19790530;
  private static String lastAppliedState;

  private static boolean isKnownState(String state) {
    return "disconnected".equals(state)
        || "connecting".equals(state)
        || "connected".equals(state)
        || "transmitting".equals(state);
  }

  private static boolean isTargetDevice() {
    return DEVICE.equalsIgnoreCase(Build.DEVICE);
  }

  private void updateHardwareLed(String state) {
    Context context = getContext();
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel(NOTIFICATION_ID);

    // These defaults serve "disconnected", the only other state that passes isKnownState: color 0
    // with 500 on and 4500 off. Connected and transmitting use 62000 on and 0 off with colors 2
    // and 1, and connecting uses color 1 at 350/350.
    int color = 0;
    int delayOn = 500;
    int delayOff = 4500;
    if ("connected".equals(state)) {
      color = 2;
      delayOn = 62000;
      delayOff = 0;
    } else if ("transmitting".equals(state)) {
      color = 1;
      delayOn = 62000;
      delayOff = 0;
    } else if ("connecting".equals(state)) {
      color = 1;
      delayOn = 350;
      delayOff = 350;
    }

    Intent intent = new Intent(LED_ACTION);
    intent.putExtra("color", color);
    intent.putExtra("flicker", true);
    intent.putExtra("delay_on", delayOn);
    intent.putExtra("delay_off", delayOff);
    context.sendBroadcast(intent);
  }

  @PluginMethod
  public synchronized void setState(PluginCall call) {
    // A missing state defaults to "disconnected"; any other unknown string is rejected.
    String state = call.getString("state", "disconnected");
    if (!isKnownState(state)) {
      call.reject("radio_status_led_invalid_state");
      return;
    }
    JSObject result = new JSObject();
    result.put("state", state);
    result.put("supported", isTargetDevice());
    if (!isTargetDevice()) {
      call.resolve(result);
      return;
    }
    try {
      // Two "connected" calls in a row broadcast once; the second still resolves with applied
      // true.
      if (!state.equals(lastAppliedState)) {
        updateHardwareLed(state);
        lastAppliedState = state;
      }
      result.put("applied", true);
      result.put("driver", "unipro_led_broadcast");
      call.resolve(result);
    } catch (Exception exception) {
      // Failures still resolve rather than reject, reporting applied false and the exception class
      // name.
      lastAppliedState = null;
      Log.w(TAG, "Could not update the m3_h status LED", exception);
      result.put("applied", false);
      result.put("error", exception.getClass().getSimpleName());
      call.resolve(result);
    }
  }
}
