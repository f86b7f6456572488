package com.altevo.easycoder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the backend's copy of this device's push token current. MenuHomeActivity also creates it
 * with new (never attached to a Context) just to call updateTokenDB, so that method uses only the
 * Context it is given.
 */
public class FirebaseMessageService extends FirebaseMessagingService {
    private final String TAG = "FirebaseMessageService";
    static final int MESSAGE_NOTIFICATION_ID = 2570;

    public FirebaseMessageService() {
    }

    /**
     * A new token was issued: it is sent for the user last seen on the home menu, if any.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);

        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String userID = sharedPref.getString("user_ID", null);
        if (userID != null && !userID.isEmpty()) {
            SharedPreferences sharedPrefRC = getSharedPreferences("remote_config", Context.MODE_PRIVATE);
            String domainSite = sharedPrefRC.getString("main_domain", getString(R.string.defaultBackendDomain));
            updateTokenDB(token, userID, domainSite, getApplicationContext());
        }
    }

    /**
     * A data message with a "body" (and optional "title") is shown as a notification in the
     * reminders channel; tapping it opens the app like the reminders do.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String body = data.get("body");
        if (body == null || body.isEmpty()) return;
        String title = data.get("title");

        Intent notificationIntent = new Intent(getApplicationContext(), LoginActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle((title == null || title.isEmpty()) ? "EZ Coder" : title);
        builder.setContentText(body);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.easy_coder_logo_transparent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(NotificationReceiver.CHANNEL_ID);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationReceiver.createChannel(notificationManager);
        notificationManager.notify(MESSAGE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Stores the token for the user on the backend. domainSite is the host name only, e.g. the
     * configured main_domain.
     */
    public void updateTokenDB(String token, String userID, String domainSite, Context context) {
        // Volley cannot send a null form field.
        if (token == null || userID == null) return;

        String url = "https://" + domainSite + "/ezcoder/app/code-database/update_token.php";
        RequestQueue queue = Volley.newRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d(TAG, response),
                error -> Log.e(TAG, error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("token", token);
                return params;
            }
        };

        queue.add(stringRequest);
    }
}
