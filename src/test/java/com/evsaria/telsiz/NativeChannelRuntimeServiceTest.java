/*
 * Checks that the channel runtime's foreground service and its notification (id 4302) follow the
 * media context pushed through HardwareKeyEvents.setMediaContext. A start that cannot be made at
 * once is deferred to the next resume, and each later context update rewrites the notification's
 * title, icons and content descriptions. A STOP or a task removal tears the service and
 * notification down. Task removal is also remembered across a process restart, so a START before
 * the next resume stops again at once. A new activity's resume clears it.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NativeChannelRuntimeServiceTest {
    /**
     * PhoneSystem reports each service start as this prefix plus whether it became a foreground
     * service.
     */
    private static final String START = "service com.evsaria.telsiz.channel.START foreground=";

    /**
     * Each call sends the full context: channel c1 named Ops, connected, plus only the extra
     * fields in more. Fields from earlier calls are not carried over. It then idles the web layer
     * so the notification update is in place before the caller reads it.
     */
    private static void context(WebLayer web, String more) throws Exception {
        web.call("HardwareKeyEvents", "setMediaContext", "{\"channelId\":\"c1\",\"channelName\":\"Ops\","
                + "\"connected\":true" + more + "}");
        web.idle(300);
    }

    /**
     * Returns null when no notification with this id is posted.
     */
    private static Notification posted(PhoneSystem phone) {
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(4302);
    }

    @Test
    public void foregroundNotificationFollowsTheMediaContextAndResumeRepostsIt() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        WebLayer web = new WebLayer();
        shadowOf(phone.app).grantPermissions("android.permission.RECORD_AUDIO");
        context(web, ",\"channelStatus\":\"3 online\"");
        // The setMediaContext call itself starts no service.
        assertEquals(List.of(), phone.afterLine("call"));
        // Started on the next resume, as the app defers a start made while it cannot.
        HostEvents.lifecycle(web.activity, false);
        HostEvents.lifecycle(web.activity, true);
        assertEquals(List.of(START + "true"), phone.afterLine("resume"));
        // Title is the channel name, text the channelStatus given, and the notification channel is
        // channel_connection.
        assertEquals("Ops 3 online channel_connection", posted(phone).extras.getString(Notification.EXTRA_TITLE)
                + " " + posted(phone).extras.getString(Notification.EXTRA_TEXT) + " " + posted(phone).getChannelId());

        // Each row gives the extra context fields, the expected state icon, and the suffix of the
        // content-description string.
        String[][] states = {{",\"talking\":true", "ic_stat_channel_talking", "talking"},
            {",\"pttUiStatus\":\"locked\",\"activeSpeakerLabel\":\"Ayse\"", "ic_stat_action_perm_scan_wifi", "locked"},
            {",\"pttUiStatus\":\"locked\"", "ic_stat_action_perm_scan_wifi", "locked_generic"},
            {",\"talkDisabled\":true", "ic_stat_action_perm_scan_wifi", "disabled"},
            {",\"pttUiStatus\":\"pending\"", "ic_stat_navigation_refresh", "pending"},
            {",\"controlsReady\":false", "ic_stat_navigation_refresh", "not_ready"},
            {",\"pttUiStatus\":\"takeover\"", "ic_stat_maps_local_hospital", "takeover"},
            {",\"pttUiStatus\":\"sparkling\"", "ic_stat_hardware_speaker_phone", "muted"}};
        for (String[] state : states) {
            context(web, state[0]);
            String description = phone.app.getString(phone.app.getResources().getIdentifier(
                    "channel_connection_content_description_" + state[2], "string", phone.app.getPackageName()), "Ayse");
            assertEquals(state[0], state[1] + " " + description,
                    phone.views(posted(phone)).getString("notification_channel_state"));
        }
        // Only channelAudioMuted differs from the plain connected context, and the audio line then
        // reads "talking".
        context(web, ",\"channelAudioMuted\":true");
        JSONObject views = phone.views(posted(phone));
        assertEquals("Ops Connected, ready to talk ic_stat_radio_voice_chat Audio: talking", String.join(" ",
                views.getString("notification_channel_name"), views.getString("notification_channel_subtitle"),
                views.getString("notification_channel_audio")));

        // STOP runs the service in the background and then stops it, which also removes the
        // notification checked next.
        assertEquals(List.of("service com.evsaria.telsiz.channel.STOP foreground=false", "service stopped"),
                phone.service("STOP"));
        assertEquals(null, posted(phone));
    }

    @Test
    public void taskRemovalRunsTheCleanupAndIsRememberedUntilTheNextResume() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        WebLayer web = new WebLayer();
        context(web, "");
        assertEquals(List.of(START + "true"), phone.service("START"));
        // Task removal records the flag and stops the service.
        assertEquals(List.of("taskremoved task_removed=true", "service stopped"), phone.taskRemoved(web));
        // The runtime state is reset to idle with output volume 1, and the notification is gone.
        assertTrue(web.take().contains("event NativeChannelRuntime.stateChanged {\"phase\":\"idle\",\"connected\":false,"
                + "\"configured\":false,\"listenOnly\":false,\"sipRegistered\":false,\"micActive\":false,"
                + "\"outputMuted\":false,\"outputVolume\":1}"));
        assertEquals(null, posted(phone));
        // After the restart, TaskRemovalState still reports the removal, so the next START runs
        // without the foreground and stops at once.
        phone.restart(null, null);
        assertEquals(List.of(START + "false", "service stopped"), phone.service("START"));
        web = new WebLayer();
        // Building a new WebLayer resumes an activity, which clears the remembered removal.
        assertFalse(TaskRemovalState.isTaskRemoved());
        context(web, "");
        assertEquals(List.of(START + "true"), phone.service("START"));
        // Stops the service again so the test does not end with it still running.
        phone.service("STOP");
    }
}
