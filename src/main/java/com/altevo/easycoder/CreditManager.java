/*
 * Keeps a user's credit balance in step with a backend through Volley POST requests, and keeps a
 * local countdown to the next extra credits. The four credit actions all go through one request
 * whose reply sets remaining and max and moves state from "waiting" to "done" or "error". Callers
 * therefore start an action, poll getState, and only then read the fields. A network failure also
 * sends a report to the other host. The countdown lives in SharedPreferences and needs no network.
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

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditManager {
    private final String TAG = "CreditManager";
    private final String id;
    /**
     * Null before the first request; after that it holds "waiting", "done" or "error".
     */
    private String state;
    SharedPreferences sharedPref;
    RequestQueue queue;
    /**
     * Starts at 1 before any reply; -99 marks a rejected or malformed reply, -999 a network
     * failure.
     */
    int remaining = 1;
    int max;
    Context context;
    TimeZone tz;
    SharedPreferences.Editor editor;
    String domainSite;
    int offsetFromUtc;
    int experimentOffset;

    public CreditManager(String id, Context context) {

        this.id = id;
        this.context = context;
        sharedPref = context.getSharedPreferences("creditManager", Context.MODE_PRIVATE);

        editor = sharedPref.edit();

        tz = TimeZone.getDefault();
        Date date = new Date();
        // Whole hours from UTC, truncated by integer division: UTC+5:30 gives 19800000 / 3600000 =
        // 5.
        offsetFromUtc = tz.getOffset(date.getTime()) / (60 * 60 * 1000);
        queue = Volley.newRequestQueue(this.context);
        experimentOffset = sharedPref.getInt("credit_offset", 0);
        SharedPreferences sharedPref = context.getSharedPreferences(
                "remote_config", Context.MODE_PRIVATE);
        domainSite = sharedPref.getString("main_domain", context.getString(R.string.defaultBackendDomain));
    }

    private void updateCredits(final int postType, final int bonus, final int reward) {
        // Set before queuing so pollers see the request as pending until one of the callbacks
        // replaces it.
        state = "waiting";
        String url = "https://" + domainSite + "/ezcoder/app/code-database/update_credits.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    remaining = parseResponse(response);
                    // parseResponse has set "error" for a rejected or malformed reply.
                    if (!"error".equals(state)) state = "done";
                }, error -> {
            Log.e(TAG, error.toString());
            remaining = -999;
            state = "error";
            reportConnectionIssue(error.toString());
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("user_id", id);
                params.put("timezone", offsetFromUtc + "");
                // A zero value is left out, so a plain balance check posts only user_id and
                // timezone.
                if (postType != 0) params.put("type", postType + "");
                if (bonus != 0) params.put("bonus", bonus + "");
                if (reward != 0) params.put("reward", reward + "");
                return params;
            }
        };

        // 4000 ms timeout and one retry; with multiplier 1 Volley doubles the timeout to 8000 ms
        // for that retry.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                4000,
                1,
                1));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    public void updateCreditRemaining() {
        updateCredits(0, 0, 0);
    }

    public void useCredits(int postType) {
        updateCredits(postType, 0, 0);
    }

    public void applyCreditReward(int postType) {
        // The post type is sent as the reward value, not as type.
        updateCredits(0, 0, postType);
    }

    public void applyCreditBonus(int bonus) {
        updateCredits(0, bonus, 0);
    }


    /**
     * When success is 1, returns current plus experimentOffset and sets max the same way;
     * otherwise sets state to "error" and returns -99. For example,
     * {"success":1,"max":10,"current":3} with offset 2 gives max 12 and returns 5. A missing key
     * or a non-JSON body throws JSONException, and that case is handled the same way.
     */
    public int parseResponse(String s) {

        int value = -99;
        try {
            JSONObject jsonObject = new JSONObject(s);

            if (jsonObject.getInt("success") == 1) {
                max = jsonObject.getInt("max") + experimentOffset;

                value = jsonObject.getInt("current") + experimentOffset;

            } else {
                state = "error";
            }

        } catch (JSONException e) {
            e.printStackTrace();
            state = "error";
        }

        return value;
    }

    public String getState() {
        return state;
    }

    public void setTimeTillExtraCredits(int mins) {
        Calendar calendar = Calendar.getInstance();
        // Stores an absolute deadline in epoch milliseconds, so it outlives the process: mins 5
        // adds 300000 ms to now. commit writes synchronously.
        long waitTimeToAdd = (mins * 60 * 1000);
        long time = calendar.getTimeInMillis() + waitTimeToAdd;
        editor.putLong("waitTime", time);
        editor.commit();
    }

    /**
     * Whole seconds left, truncated: 90500 ms left gives 90. Returns 0 when no deadline was stored
     * or it has already passed.
     */
    public int getSecsTillExtraCredits() {
        Calendar calendar = Calendar.getInstance();
        long waitTime = sharedPref.getLong("waitTime", 0);
        if (waitTime == 0) {
            return 0;
        } else if (waitTime < calendar.getTimeInMillis()) {
            return 0;
        } else {
            return (int) ((waitTime - calendar.getTimeInMillis()) / 1000);
        }

    }

    /**
     * Sends the failure to whichever of the two hosts is not the configured one, so the report
     * goes somewhere other than the host that failed. Replies and errors are only logged.
     */
    public void reportConnectionIssue(final String status) {
        String url;
        if (domainSite.equals("primary-host.example"))
            url = "https://fallback-host.example/ezcoder/app/code-database/report_unreachable.php";
        else url = "https://primary-host.example/ezcoder/app/code-database/report_unreachable.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d("reportConnectionIssueResponse", response),
                error -> Log.d("reportConnectionIssueError", error.toString())) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("user_id", id);
                params.put("site", domainSite);
                params.put("error", status);
                return params;
            }
        };

        queue.add(stringRequest);
    }
}
