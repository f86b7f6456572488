// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): no push service here. getToken gives
// a token made once per process; FirebaseMessagingService is the base class the app's service extends, and
// nothing calls it. Written from the app's calls only.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
