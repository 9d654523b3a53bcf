/*
 * Handles media-button broadcasts by passing their KeyEvent to the radio service's hardware-key
 * handler, and ignores other actions and intents that carry no key event.
 */
package com.evsaria.telsiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

public class RadioMediaButtonReceiver extends BroadcastReceiver {

  private KeyEvent extractKeyEvent(Intent intent) {
    // Android 13 and later use the typed getParcelableExtra; older releases only have the untyped
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return intent.getParcelableExtra(
          Intent.EXTRA_KEY_EVENT, KeyEvent.class);
    }
    return intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null ||
        !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
      return;
    }
    KeyEvent event = extractKeyEvent(intent);
    if (event != null) {
      RadioMediaBrowserService.handleHardwareKey(event);
    }
  }
}
