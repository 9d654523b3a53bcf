/*
 * Runs the app on Robolectric with the device name set to m3_h and checks three things. It drives
 * RadioStatusLed.setState through the web layer and compares the reply with the LED broadcasts
 * sent. It checks the window flags and soft-input mode PhoneSystem.window reports. It checks that
 * a microphone request goes through the system permission prompt and reports the state the
 * platform then holds.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The m3_h handset's status LED and window, and the microphone permission prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HandsetJobsTest {
    @Test
    public void ledBroadcastIsSentOncePerStateChangeOnTheHandset() throws Exception {
        ShadowBuild.setDevice("m3_h");
        WebLayer web = new WebLayer();
        NotificationManager manager = web.activity.getSystemService(NotificationManager.class);
        // Posts a notification under this id first. The last assertion shows it is gone once the
        // LED states have been set.
        manager.notify(19790530, new Notification.Builder(web.activity, "x").build());
        List<String> replies = new ArrayList<>();
        // Five calls: a repeated "connecting" and, for null, an empty argument object.
        for (String state : new String[] {"connecting", "connecting", "connected", "transmitting", null}) {
            replies.addAll(web.call("RadioStatusLed", "setState", state == null ? "{}" : "{\"state\":\"" + state + "\"}"));
        }
        // The fifth reply shows that a call with no state resolves as "disconnected".
        assertEquals("resolve RadioStatusLed.setState {\"state\":\"disconnected\",\"supported\":true,\"applied\":true,"
                + "\"driver\":\"unipro_led_broadcast\"}", replies.get(4));
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(web.activity.getApplication()).getBroadcastIntents()) {
            if ("unipro.led.set".equals(intent.getAction())) {
                sent.add(intent.getIntExtra("color", -1) + " " + intent.getBooleanExtra("flicker", false) + " "
                        + intent.getIntExtra("delay_on", -1) + "/" + intent.getIntExtra("delay_off", -1));
            }
        }
        // Four broadcasts for five calls: the repeated "connecting" sends nothing. Each entry is
        // color, flicker and delay_on/delay_off, with -1 for a missing extra.
        assertEquals(List.of("1 true 350/350", "2 true 62000/0", "1 true 62000/0", "0 true 500/4500"), sent);
        // getNotification returns null for an id that is no longer posted.
        assertEquals(null, shadowOf(manager).getNotification(19790530));
    }

    @Test
    public void theHandsetRunsImmersiveAndPansForTheKeyboard() {
        ShadowBuild.setDevice("m3_h");
        WebLayer web = new WebLayer();
        assertEquals("window systemUiVisibility=0x1706 softInputMode=0x"
                + Integer.toHexString(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN), PhoneSystem.window(web.activity));
    }

    @Test
    public void microphonePermissionGoesThroughThePrompt() throws Exception {
        WebLayer web = new WebLayer();
        String request = "{\"permissions\":[\"audio\"]}";
        // Robolectric has not granted RECORD_AUDIO yet, so the first request resolves as denied,
        // and the next assertion shows the prompt asked for that permission.
        assertEquals(List.of("resolve AudioPermissions.requestPermissions {\"audio\":\"denied\"}"),
                web.call("AudioPermissions", "requestPermissions", request));
        assertEquals(List.of("android.permission.RECORD_AUDIO"),
                List.of(shadowOf(web.activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(web.activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // After the grant, the same request resolves as granted.
        assertEquals(List.of("resolve AudioPermissions.requestPermissions {\"audio\":\"granted\"}"),
                web.call("AudioPermissions", "requestPermissions", request));
    }
}
