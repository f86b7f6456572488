/*
 * Shows the signed-in user's name, picture and leaderboard rank, and hosts the leaderboard page in
 * a WebView. It reuses user and network fields inherited from MenuActivity. onCreate reads
 * identity extras, enables JavaScript with an "Android" bridge and wires the buttons. Every
 * onResume fetches the rank with a Volley GET, and both the success and error paths pass through
 * displayRankTable. That method updates the rank label and loads the page for the current theme. A
 * successful profile edit finishes this screen with RESULT_OK.
 */
package com.altevo.easycoder;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * userID, firstName, lastName, email, photoUrl, photo, domainSite, requestQueue and TAG are fields of
 * MenuActivity.
 */
public class LeaderBoardActivity extends MenuActivity {

    WebView myWebView;
    String name;
    TextView rankText;
    /**
     * Starts at 1 and is only overwritten by a positive rank from the server, so it carries over
     * between resumes.
     */
    int rank = 1;
    ImageView profilePic;
    ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, the inherited fields keep their values and name stays null, so nameText
        // keeps the layout text.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            userID = extras.getString("personId");
            firstName = extras.getString("fname");
            lastName = extras.getString("lname");
            email = extras.getString("email");
            photoUrl = extras.getString("personPhoto");
            // Example: "Ada" and "" give "Ada " and then "Ada" after trim.
            name = (firstName+" "+lastName).trim();
        }

        setContentView(R.layout.leaderboard);

        myWebView = findViewById(R.id.webview);
        // Page scripts, including calls into the bridge, need JavaScript enabled.
        myWebView.getSettings().setJavaScriptEnabled(true);

        TextView nameText = findViewById(R.id.nameText);
        rankText = findViewById(R.id.rankText);
        if(name != null) nameText.setText(name);

        // Exposed under the name Android to scripts of every page this WebView loads afterwards.
        WebAppInterface webInterface = new WebAppInterface(this);
        // Add the java bridge interface
        myWebView.addJavascriptInterface(webInterface, "Android");

        Button challengeBtn = findViewById(R.id.challengeBtn);
        profilePic = findViewById(R.id.profilePicImageView2);
        displayProfilePicture(profilePic);

        // Challenge List
        challengeBtn.setOnClickListener(view -> {
            Intent challengeListIntent = new Intent(getApplicationContext(), ChallengeListActivity.class);
            challengeListIntent.putExtra("userID", userID);
            challengeListIntent.putExtra("name", name);
            challengeListIntent.putExtra("email", email);
            startActivity(challengeListIntent);
        });

        // Go to profile edit
        profilePic.setOnClickListener(view -> goToProfileEdit());
        nameText.setOnClickListener(view -> goToProfileEdit());
        // The launcher is registered in onCreate because AndroidX requires registration before the
        // activity is started.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent activityIntentData = result.getData();
                    if (activityIntentData != null) {
                        // Both RESULT_OK and a true updateSuccess extra are needed; then this
                        // screen passes RESULT_OK to its caller and closes.
                        boolean updateSuccess = activityIntentData.getExtras().getBoolean("updateSuccess");
                        if (result.getResultCode() == RESULT_OK && updateSuccess) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate and again on each return from child screens, so the rank and page
        // refresh every time the screen reappears.
        getRankData();
    }

    public void goToProfileEdit(){
        Intent editProfileIntent = new Intent(getApplicationContext(), EditProfileActivity.class);
        editProfileIntent.putExtra("userID", userID);
        editProfileIntent.putExtra("name", name);
        editProfileIntent.putExtra("email", email);
        editProfileIntent.putExtra("photoURL", photoUrl);
        if(photo != null) editProfileIntent.putExtra("bitmap", photo);

        // If launching throws, it retries once without the bitmap, leaving only photoURL for the
        // edit screen; a second failure propagates.
        try {
            activityResultLauncher.launch(editProfileIntent);
        } catch (RuntimeException e){
            editProfileIntent.removeExtra("bitmap");
            activityResultLauncher.launch(editProfileIntent);
        }
    }

    public void displayRankTable(String response){
        try {
            JSONObject rankData = new JSONObject(response);
            // Example: {"rank":7} shows "#7" and sets rank to 7; {} or {"rank":0} hides the label
            // and keeps rank.
            if(rankData.has("rank") && rankData.getInt("rank") > 0) {
                rankText.setText("#"+rankData.getInt("rank"));
                rankText.setVisibility(View.VISIBLE);
                rank = rankData.getInt("rank");
            }
            else rankText.setVisibility(View.GONE);
        }catch (JSONException | NullPointerException err){
            Log.e("LeaderBoardActivity", "Unable to display user rank "+err.getMessage());
            err.printStackTrace();
        }

        // A new client is set on each call and hides the spinner once any page finishes.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.webLoadingSpinner).setVisibility(View.GONE);
            }
        });

        // Only the night-mode bits are compared; an undefined mode matches neither case, so no
        // page is loaded.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                myWebView.loadUrl("https://"+domainSite+"/ezcoder/app/code-database/leaderboard.php?user_rank=" + rank);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                myWebView.loadUrl("https://"+domainSite+"/ezcoder/app/code-database/leaderboard.php?user_rank=" + rank + "&dark");
                break;
        }
    }

    public void getRankData(){
        // The queue is created on first use and stored in the inherited field for later requests.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        String url = "https://"+domainSite+"/ezcoder/app/code-database/get_rank.php?userID="+userID;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Volley delivers responses on the main thread, so displayRankTable can update
                    // views directly.
                    Log.d(TAG+" rank", response);
                    displayRankTable(response);
                }, // end response
                error -> {
                    Log.e(TAG+" rank", error.toString());
                    // No rank to show: the page still loads, at the earlier rank.
                    displayRankTable("{}");
                }); // end Response.ErrorListener()

        requestQueue.add(stringRequest);
    }
}
