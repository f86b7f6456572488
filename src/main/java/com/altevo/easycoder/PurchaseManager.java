/*
 * Keeps a user's paid status in sync with the backend over Volley. The constructor resolves the
 * backend host from the "remote_config" preferences, falling back to a string resource, and
 * immediately starts getPurchase. When its response arrives, getPurchase fills hasPaid,
 * productPurchased and purchaseDate. updatePurchases records a new order by posting it to two
 * endpoints and marks the user as paid locally. All responses arrive asynchronously, so a caller
 * reading the fields right after construction may still see the defaults.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

    private final String TAG = "PurchaseManager_";
    private final RequestQueue queue;
    private final String userID;
    /**
     * Fixed value sent as the verification parameter with every order recorded through the first
     * endpoint.
     */
    private final String orderVerification = "undetermined";
    /**
     * domainSite holds only a host name; each request builds its URL from https, this host and a
     * path.
     */
    String productPurchased, purchaseDate, domainSite;
    /**
     * False until a lookup reports "paid" or updatePurchases runs; nothing here ever sets it back
     * to false.
     */
    boolean hasPaid = false;
    Context context;

    PurchaseManager(String user_id, Context context) {
        this.userID = user_id;
        this.context = context;
        queue = Volley.newRequestQueue(this.context);
        SharedPreferences sp = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        domainSite = sp.getString("main_domain", context.getString(R.string.defaultBackendDomain));

        getPurchase();
    }

    /**
     * Both requests post form parameters carrying user id, item, order id, name and email; only
     * the first adds the verification value.
     */
    public void updatePurchases(String item, String orderID, String name, String email) {
        String url = "https://" + domainSite + "/ezcoder/app/code-database/add_purchase.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d(TAG, response),
                error -> Log.e(TAG, error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("item", item);
                params.put("order_id", orderID);
                params.put("verification", orderVerification);
                params.put("name", name);
                params.put("email", email);
                return params;
            }
        };

        StringRequest postWithJsonRequest = new StringRequest(Request.Method.POST, "http://purchases-backend.example/IAP",
                response -> Log.d(TAG, response),
                error -> Log.e(TAG, error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("item", item);
                params.put("order_id", orderID);
                params.put("name", name);
                params.put("email", email);
                return params;
            }
        };
        hasPaid = true;// marked as paid before the requests complete
        // The first request waits 5000 ms per attempt, retries once and keeps the same timeout
        // (backoff multiplier 1); the second keeps Volley's default policy.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1f));
        queue.add(postRequest);
        queue.add(postWithJsonRequest);
    }

    /**
     * Asks the backend for this user's purchase, sending only user_id.
     */
    public void getPurchase() {
        String url = "https://" + domainSite + "/ezcoder/app/code-database/get_purchase.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    JSONObject jObj;
                    try {
                        jObj = new JSONObject(response);
                        // Fields change only when "paid" is true; a false flag, invalid JSON or a
                        // missing key leaves the previous values, and parse errors are only
                        // printed.
                        if (jObj.getBoolean("paid")) {
                            hasPaid = true;
                            productPurchased = jObj.getString("item");
                            purchaseDate = jObj.getString("timestamp");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e(TAG, error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                return params;
            }
        };
        queue.add(postRequest);
    }
}
