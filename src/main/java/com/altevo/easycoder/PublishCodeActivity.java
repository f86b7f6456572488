/*
 * Uploads a piece of code to the backend under a short generated id. When the server replies with
 * success, it opens the system share sheet with the returned message, charges credits and closes.
 * onCreate prepares codeData, codeID and creditManager from the extras; the publish button calls
 * uploadCode, which posts them and hands a successful reply to shareAction.
 */
package com.altevo.easycoder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altevo.easycoder.util.GenerateMD5;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishCodeActivity extends AppCompatActivity {
    /**
     * codeData holds the prepared source, codeID the generated short id, and codeLanguage chooses
     * the language value sent with the upload.
     */
    String TAG = "PublishCode", userID, codeData, codeID, codeLanguage = "python";
    CreditManager creditManager;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            userID = bundle.getString("userID");
            codeData = bundle.getString("code");
            // Public classes are turned into plain class declarations, and each backslash is
            // doubled, so the two characters backslash-n become backslash-backslash-n before
            // upload.
            codeData = codeData.replace("public class", "class");
            codeData = codeData.replace("\\", "\\\\");
            // codeID is the first five characters of GenerateMD5.convert applied to the current
            // date string, which has one-second resolution, so two publishes in the same second
            // get the same id.
            codeID = GenerateMD5.convert(new Date().toString()).substring(0, 5);
            creditManager = new CreditManager(userID, getApplicationContext());
        } else {
            // finish does not end onCreate; the listener below is still set while these fields
            // stay null.
            finish();
        }

        findViewById(R.id.publishBtn).setOnClickListener(v -> {
            uploadCode();
            Log.d("PublishData", "userID:" + userID + " codeID:" + codeID + " data:" + codeData);
        });
    }

    public void uploadCode() {
        SharedPreferences remoteConfig = getApplicationContext().getSharedPreferences("remote_config", MODE_PRIVATE);
        String domainSite = remoteConfig.getString("main_domain", getString(R.string.defaultBackendDomain));

        // The queue is created on the first upload and reused by later taps.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());

        String url = "https://" + domainSite + "/ezcoder/app/code-database/publish_code.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    // An empty reply is ignored, and parse failures are only printed.
                    if (!response.isEmpty()) {
                        // parse json
                        JSONObject publishData;
                        try {
                            publishData = new JSONObject(response);

                            if (publishData.getInt("success") == 1) {
                                // get data
                                shareAction(publishData.getString("message"));
                            } else {
                                Log.e(TAG, "unable to retrieve data from the server");
                                Toast.makeText(getApplicationContext(), "Sorry something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> Log.e(TAG, error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("code_id", codeID);
                params.put("data", codeData);
                // Only python and java are sent; any other codeLanguage value maps to java.
                if (codeLanguage.equals("python")) {
                    params.put("language", "python");
                } else {
                    params.put("language", "java");
                }
                return params;
            }
        };

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Wraps the server message in a plain-text send intent shown through a chooser, then charges 3
     * credits through creditManager and closes. The charge happens as soon as the chooser is
     * launched, whether or not the user shares.
     */
    public void shareAction(String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, "Share to...");
        startActivity(shareIntent);

        // use credit for publishing code
        creditManager.useCredits(3);
        finish();
    }
}
