/*
 * Shows the signed-in user's referral code, derived from the MD5 of the user id, and lets the user
 * share it as plain text through the system chooser. The screen first displays the friend count
 * cached in settings. It then asks the backend for the current count, caches it and redraws it.
 * Without a user id the screen closes before any layout is set.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altevo.easycoder.util.GenerateMD5;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows and shares the user's referral code, and keeps the number of friends who used it in
 * settings.friend_count (two or more unlock the bonus lessons).
 */
public class ReferFriendActivity extends AppCompatActivity {

    /**
     * userID comes from the extras, referralCode is computed in onCreate, and domainSite is read
     * from remote_config. All are used later by the share button and the request.
     */
    String TAG = "ReferFriend", userID, referralCode, domainSite;
    TextView friendCountText;
    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userID = extras.getString("userID");
        }
        // The code is made from the user id, so there is nothing to show without one
        if (userID == null) {
            Toast.makeText(getApplicationContext(), "Please sign in to refer a friend", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_refer_friend);

        // Kept as a field because the network callback writes the new count back to it.
        sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences remoteConfig = getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        // Falls back to the bundled default backend when remote config has not stored a domain.
        domainSite = remoteConfig.getString("main_domain", getString(R.string.defaultBackendDomain));

        // The same code MenuActivity.checkPromoCode compares with
        referralCode = GenerateMD5.convert(userID).substring(1, 7);

        TextView referralInfoText = findViewById(R.id.referralInfoText);
        TextView referralCodeText = findViewById(R.id.referralCodeText);
        friendCountText = findViewById(R.id.friendCountText);
        Button shareBtn = findViewById(R.id.shareBtn);

        referralInfoText.setText("Share your referral code. A friend who enters it under \"Promo / referral code\" gets 10 extra credits every day. Refer 2 friends to unlock all bonus lessons.");
        referralCodeText.setText(referralCode);
        // The cached count (0 when none) is shown at once, so the screen is filled before the
        // request returns.
        showFriendCount(sharedPref.getInt("friend_count", 0));

        shareBtn.setOnClickListener(v -> {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm learning Python with EZ Coder. Join me and enter my referral code " + referralCode + " to get 10 extra credits every day!");
            startActivity(Intent.createChooser(sendIntent, "Share your referral code"));
        });

        getReferrals();
    }

    public void showFriendCount(int friendCount) {
        // Only exactly one friend uses the singular wording; 0 reads "0 friends have used your
        // code".
        if (friendCount == 1) {
            friendCountText.setText("1 friend has used your code");
        } else {
            friendCountText.setText(friendCount + " friends have used your code");
        }
    }

    public void getReferrals() {
        RequestQueue queue = Volley.newRequestQueue(this);
        // POST to the referrals endpoint on the configured domain, sending the user id as a form
        // field.
        String url = "https://" + domainSite + "/ezcoder/app/code-database/get_referrals.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only a success value of 1 updates anything; any other answer leaves the
                        // cached count on screen.
                        if (jsonObject.getInt("success") == 1) {
                            // A missing or non-numeric friend_count throws JSONException, which is
                            // caught below and leaves the stored value alone.
                            int friendCount = jsonObject.getInt("friend_count");
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Saved before display so later screens read the new count from
                            // settings.friend_count.
                            editor.putInt("friend_count", friendCount);
                            editor.apply();
                            showFriendCount(friendCount);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Log.e(TAG, error.toString())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                return params;
            }
        };
        queue.add(stringRequest);
    }
}
