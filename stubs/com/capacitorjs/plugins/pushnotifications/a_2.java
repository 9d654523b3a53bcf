// Stands in for the push plugin's messaging service (com.capacitorjs.plugins.pushnotifications.a_2, a Firebase
// messaging service): p() = onMessageReceived and r() = onNewToken hand the message or token to the PushNotifications
// plugin as its pushNotificationReceived / registration event when one is loaded, and only log otherwise.
package com.capacitorjs.plugins.pushnotifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.s0_2;

import org.json.JSONObject;

public class a_2 extends Service {
    private static final String TAG = "PushNotifications";

    public void p(s0_2 remoteMessage) {
        JSObject notification = new JSObject();
        notification.put("id", remoteMessage.c());
        notification.put("data", new JSONObject(remoteMessage.b()));
        toPlugin("pushNotificationReceived", notification);
    }

    public void r(String token) {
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
