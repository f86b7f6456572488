// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): no push service here. getToken gives
// a token made once per process; FirebaseMessagingService is the base class the app's service extends, and
// nothing calls it. Written from the app's calls only.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    // bundle: the message's data as string extras
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) data.put(key, value);
        }
        return data;
    }
}
