/*
 * Extends the Capacitor push messaging service. An emergency data message that arrives while
 * MainActivity is not resumed plays a native alert tone and posts a high-priority notification.
 * Tapping that notification brings MainActivity forward and hands it every data field as an intent
 * extra. Every message, emergency or not, still goes on to the base Capacitor handler afterwards.
 */
package com.evsaria.telsiz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.capacitorjs.plugins.pushnotifications.MessagingService;

import java.util.Map;

import androidx.core.app.NotificationCompat;

public class ArtekTalkMessagingService extends MessagingService {
    /**
     * Builds the emergency channel, intent and notification in that order, because the
     * notification needs both the channel id and the PendingIntent.
     */
    private void showEmergencyNotification(Map<String, String> data, String messageId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager nothing is shown, but the tone and the base handler still
        // run in the caller.
        if (manager == null) {
            return;
        }
        // Channels exist only from API 26. Creating the "emergency" channel again with the same id
        // on later messages does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "emergency",
                getString(TextIds.emergencyTitle),
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(getString(TextIds.emergencyChannelDescription));
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already at the top of the stack instead
        // of stacking a new copy.
        Intent intent = new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // Copies every payload key and value unchanged, so the activity sees the same fields the
        // data message carried.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        if (messageId != null) {
            intent.putExtra("google.message_id", messageId);
        }

        // The notificationId field is hashed to a positive int and used both as the notification
        // id and as the PendingIntent request code. Two messages with the same value, for example
        // "7", replace one notification and, through FLAG_UPDATE_CURRENT, its extras. A message
        // without the field hashes the text "null", so all such messages share one slot.
        int notificationId = Math.abs(String.valueOf(data.get("notificationId")).hashCode());
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // setSilent keeps the notification itself quiet, since the tone has already come from
        // NativeCuePlayer. Title and body fall back to string resources when the payload lacks
        // them.
        manager.notify(
            notificationId,
            new NotificationCompat.Builder(this, "emergency")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(data.getOrDefault("title", getString(TextIds.emergencyTitle)))
                .setContentText(data.getOrDefault("body", getString(TextIds.emergencyDefaultBody)))
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSilent(true)
                .build()
        );
    }

    /**
     * Emergency data messages that arrive while the activity is not in the
     * foreground play the local alert tone and show a native notification.
     * Every message is then passed on to the default handler.
     */
    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // The tone and notification fire only while the activity is not resumed.
        // super.onMessageReceived then runs for every message, including emergency ones.
        if ("emergency".equals(data.get("type")) && !MainActivity.isActivityResumed()) {
            // The player is initialised with this service as its context right before the tone is
            // requested.
            NativeCuePlayer.init(this);
            NativeCuePlayer.playEmergencyTone();
            showEmergencyNotification(data, remoteMessage.getMessageId());
        }
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        // Adds nothing to the base behaviour for new tokens.
        super.onNewToken(token);
    }
}
