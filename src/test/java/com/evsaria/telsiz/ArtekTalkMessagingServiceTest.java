/*
 * Feeds push messages to the app's messaging service on a simulated phone and checks what each one
 * leads to, with the app first in the foreground and then in the background. In the foreground an
 * emergency push comes out as a log line for the web layer. In the background, pushes without the
 * emergency type post nothing, and emergency pushes post a high-importance notification and sound
 * a tone. A shadow of AudioTrack records the size of each 16-bit write, so the test can wait for
 * the tones, which are written off the test thread.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ArtekTalkMessagingServiceTest.ToneTrack.class)
public class ArtekTalkMessagingServiceTest {
    /** The speaker: counts the 16-bit samples each track is given. */
    @Implements(AudioTrack.class)
    public static class ToneTrack extends ShadowAudioTrack {
        /**
         * Static and copy-on-write because tone data is written off the test thread while the test
         * thread polls this list; it is cleared at the start of the test so earlier writes are not
         * counted.
         */
        static final List<Integer> written = new CopyOnWriteArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // size counts shorts, so each entry is a number of samples, not bytes.
            written.add(size);
            // Returning the full size reports the whole buffer as written.
            return size;
        }
    }

    @Test
    public void emergencyPushInTheBackgroundSoundsAndPostsTheAlertOthersArePassedOn() throws Exception {
        ToneTrack.written.clear();
        PhoneSystem phone = new PhoneSystem();
        WebLayer web = new WebLayer();
        String emergency = "{\"type\":\"emergency\",\"title\":\"SOS on Ops\",\"body\":\"Unit 4 needs help\","
                + "\"notificationId\":\"e-17\"}";
        assertTrue(phone.push(emergency).get(0).startsWith("log PushNotifications pushNotificationReceived"));
        // Moves the activity to the background; the pushes after this are the ones expected to
        // post notifications.
        HostEvents.lifecycle(web.activity, false);
        phone.push("{\"title\":\"no type\",\"notificationId\":\"x-1\"}");
        phone.push("{\"type\":\"chat\",\"notificationId\":\"x-2\"}");
        // Neither a push without a type nor a chat push posts a notification.
        assertEquals(List.of(), phone.notifications());
        // In the background the emergency push produces a single output line.
        assertEquals(1, phone.push(emergency).size());
        phone.push("{\"type\":\"emergency\",\"notificationId\":\"e-18\"}");

        List<String> posted = phone.notifications();
        assertEquals(2, posted.size());
        // The notification at index 0 is the one from the push with no title or body, and the one
        // at index 1 is from the push that gave both.
        JSONObject defaults = new JSONObject(posted.get(0).substring("notification ".length()));
        JSONObject given = new JSONObject(posted.get(1).substring("notification ".length()));
        // The notification id is the absolute value of the hash of the push's notificationId
        // string.
        assertEquals(Math.abs("e-17".hashCode()), given.getInt("id"));
        assertEquals("emergency SOS on Ops Unit 4 needs help alarm 2 1 ic_notification", String.join(" ",
                given.getString("channel"), given.getString("title"), given.getString("text"),
                given.getString("category"), given.getString("priority"), given.getString("visibility"),
                given.getString("icon")));
        assertTrue(given.getString("tap").startsWith(".MainActivity "));
        JSONObject extras = new JSONObject(given.getString("tap").substring(".MainActivity ".length()));
        // The tap intent carries the push fields as extras, and a google.message_id extra is
        // present as well.
        assertEquals("emergency e-17 true", extras.getString("type") + " " + extras.getString("notificationId")
                + " " + extras.has("google.message_id"));
        assertEquals(phone.app.getString(TextIds.emergencyTitle) + " "
                + phone.app.getString(TextIds.emergencyDefaultBody),
                defaults.getString("title") + " " + defaults.getString("text"));
        // The emergency channel is registered with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                phone.app.getSystemService(NotificationManager.class).getNotificationChannel("emergency").getImportance());

        // Polls for up to 3 s (60 × 50 ms) until two tone writes have arrived.
        for (int i = 0; i < 60 && ToneTrack.written.size() < 2; i++) {
            Thread.sleep(50);
        }
        // Two writes of the same sample count, matching the two emergency pushes made in the
        // background.
        assertEquals(List.of(19404, 19404), ToneTrack.written);
    }
}
