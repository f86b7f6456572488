package com.altevo.easycoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the backend's copy of this device's push token current. MenuHomeActivity also creates it
 * with new (never attached to a Context) just to call updateTokenDB, so that method uses only the
 * Context it is given.
 */
public class FirebaseMessageService extends FirebaseMessagingService {
    private final String TAG = "FirebaseMessageService";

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
