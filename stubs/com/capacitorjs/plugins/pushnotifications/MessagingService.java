// Stands in for the push plugin's MessagingService (a Firebase messaging service): onMessageReceived and onNewToken
// hand the message or token to the PushNotifications plugin as its pushNotificationReceived / registration event when
// one is loaded, and only log otherwise.
package com.capacitorjs.plugins.pushnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MessagingService extends Service {
    private static final String TAG = "PushNotifications";

    public void onMessageReceived(RemoteMessage remoteMessage) {
        JSObject notification = new JSObject();
        notification.put("id", remoteMessage.getMessageId());
        notification.put("data", new JSONObject(remoteMessage.getData()));
        toPlugin("pushNotificationReceived", notification);
    }

    public void onNewToken(String token) {
        toPlugin("registration", new JSObject().put("value", token));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void toPlugin(String eventName, JSObject data) {
        Bridge bridge = Bridge.current();
        if (bridge != null && bridge.getPlugin(TAG) != null) {
            bridge.triggerEvent(TAG, eventName, data, true);
        } else {
            Log.d(TAG, eventName + " (no PushNotifications plugin loaded): " + data);
        }
    }
}
