// Stands in for Firebase's RemoteMessage (com.google.firebase.messaging.s0_2): a received push message, b() = its
// data and c() = its message id.
package com.google.firebase.messaging;

import java.util.Map;

public class s0_2 {
    private final String messageId;
    private final Map<String, String> data;

    public s0_2(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = data;
    }

    public Map<String, String> b() {
        return data;
    }

    public String c() {
        return messageId;
    }
}
