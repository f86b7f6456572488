/*
 * Lets a user rate a lesson set from one to five stars and reports the rating to the backend. Star
 * taps go through onClick, which sets rateValue and redraws the stars. The confirm button then
 * sends the rating and routes by its value. A rating of one or two opens a feedback message
 * screen, five may offer a store review dialog, and three or four simply close the screen. Whether
 * the review dialog is still offered is kept under "ask_store_rating" in this activity's private
 * preferences.
 */
package com.altevo.easycoder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class RateActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * 0 means no star is chosen; confirm refuses to proceed until a star sets it to a value from 1
     * to 5.
     */
    int rateValue;
    ImageView star1, star2, star3, star4, star5;
    Button confirm;
    String lesson, userID, name, email, codeLanguage;
    TextView title;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    String TAG = "Rate";
    boolean isVIP;
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are optional; without them the lesson, user and contact fields stay null and
        // isVIP stays false.
        Bundle mData = getIntent().getExtras();
        if (mData != null) {
            lesson = mData.getString("lesson");
            userID = mData.getString("userID");
            email = mData.getString("email");
            name = mData.getString("name");
            isVIP = mData.getBoolean("isVIP");
        }
        // Fixed to python here, so sendRating always takes the prefixed module branch.
        codeLanguage = "python";

        setContentView(R.layout.rate);
        star1 = findViewById(R.id.rate1);
        star2 = findViewById(R.id.rate2);
        star3 = findViewById(R.id.rate3);
        star4 = findViewById(R.id.rate4);
        star5 = findViewById(R.id.rate5);
        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);
        confirm = findViewById(R.id.btnRateOk);
        title = findViewById(R.id.rateTitle);
        title.setText("Rate the " + lesson + " lessons");
        // getPreferences is scoped to this activity class, so the review flag is not shared with
        // other activities.
        sharedPref = getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        confirm.setOnClickListener(v -> {
            // The rating is sent before routing, whichever branch follows; the request runs in the
            // background and the screen may close before it completes.
            if (rateValue != 0) {
                sendRating();
                // A low rating passes the user's details and VIP flag to MessageActivity for
                // written feedback, then closes this screen.
                if (rateValue <= 2) {
                    Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
                    intent.putExtra("title", "You gave the " + lesson + " lessons a low rating. Is there anything we can do to make your experience better? " +
                            "\n" +
                            "Please share your comments or suggestions, thank you.");
                    intent.putExtra("name", name);
                    intent.putExtra("email", email);
                    intent.putExtra("user_id", userID);
                    intent.putExtra("isVIP", isVIP);
                    startActivity(intent);
                    finish();
                } else if (rateValue == 5) {
                    // Defaults to true, so the review dialog appears on every five-star rating
                    // until the user picks Yes or Never.
                    boolean ask = sharedPref.getBoolean("ask_store_rating", true);
                    Log.d("ask_store_rating", "" + ask);
                    if (ask) {
                        showRateInStoreDialog();
                        // Returning keeps the activity open behind the dialog; each dialog button
                        // finishes it.
                        return;
                    } else {
                        finish();
                    }
                } else finish();
            } else Toast.makeText(getApplicationContext(), "Please select a rating", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onClick(View v) {
        // Any other view resets the rating to 0, which clears all stars.
        switch (v.getId()) {
            case R.id.rate1:
                rateValue = 1;
                break;
            case R.id.rate2:
                rateValue = 2;
                break;
            case R.id.rate3:
                rateValue = 3;
                break;
            case R.id.rate4:
                rateValue = 4;
                break;
            case R.id.rate5:
                rateValue = 5;
                break;
            default:
                rateValue = 0;
                break;
        }
        setIcons();
    }

    /**
     * Clears every star and then fills the first rateValue of them; e.g. 3 fills stars 1 to 3 and
     * leaves 4 and 5 empty.
     */
    public void setIcons() {
        star1.setImageResource(R.drawable.star_empty);
        star2.setImageResource(R.drawable.star_empty);
        star3.setImageResource(R.drawable.star_empty);
        star4.setImageResource(R.drawable.star_empty);
        star5.setImageResource(R.drawable.star_empty);

        if (rateValue >= 1) star1.setImageResource(R.drawable.star);
        if (rateValue >= 2) star2.setImageResource(R.drawable.star);
        if (rateValue >= 3) star3.setImageResource(R.drawable.star);
        if (rateValue >= 4) star4.setImageResource(R.drawable.star);
        if (rateValue >= 5) star5.setImageResource(R.drawable.star);

    }

    public void showRateInStoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RateActivity.this);
        // Yes and Never both store false so the dialog is not offered again; Later stores nothing,
        // so it returns on the next five-star rating.
        builder.setMessage("Please help us out - Your Play Store Reviews make a difference!.")
                .setTitle("Thank you!")
                .setPositiveButton("Yes I'd love to", (dialog, id) -> {
                    editor.putBoolean("ask_store_rating", false);
                    editor.commit();
                    try {
                        // Opens the store listing for this app's package; if no app handles the
                        // market URI, the exception is printed and the screen still closes.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    finish();
                })
                .setNeutralButton("Later", (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton("Never", (dialog, id) -> {
                    editor.putBoolean("ask_store_rating", false);
                    editor.commit();

                    dialog.dismiss();
                    finish();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reuses one lazily created Volley queue and resolves the host from "remote_config" the same
     * way PurchaseManager does.
     */
    public void sendRating() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        String domainSite = sp.getString("main_domain", getString(R.string.defaultBackendDomain));
        if (queue == null) queue = Volley.newRequestQueue(this);
        String url = "https://" + domainSite + "/ezcoder/app/code-database/add_rating.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d(TAG, response),
                error -> Log.e(TAG, error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                params.put("rating", "" + rateValue);
                // With the python language a lesson named loops is sent as module "py-loops";
                // rateValue is sent as its decimal string, e.g. "4".
                if (codeLanguage.equals("python")) {
                    params.put("module", "py-" + lesson);
                } else {
                    params.put("module", lesson);
                }
                return params;
            }
        };
        queue.add(postRequest);
    }
}
