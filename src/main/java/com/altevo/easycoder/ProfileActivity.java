/*
 * Shows the profile passed in the intent extras: name, email, today's unused credits and course
 * progress. It loads the photo on a worker thread and posts it back to the UI thread. The edit
 * button opens EditProfileActivity through a launcher registered in onCreate. When the edit
 * reports updateSuccess, this screen returns RESULT_OK and closes, so its caller can reload the
 * user info.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URL;

/**
 * Shows the user's profile. A successful edit returns RESULT_OK, so the menu fetches the user
 * info again.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * All come from the extras. credits stays a String because its unknown markers are negative
     * text values.
     */
    String name, userID, email, photoURL, credits;
    int completedPercent = -1;
    ActivityResultLauncher<Intent> editProfileResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            name = extras.getString("name");
            userID = extras.getString("personId");
            email = extras.getString("email");
            photoURL = extras.getString("photoURL");
            credits = extras.getString("credits"); //a String, "-99" or "-999" when unknown
            completedPercent = extras.getInt("completedPercent", -1); //-1 while unknown
        }

        ImageView profilePic = findViewById(R.id.profileImage);
        TextView nameText = findViewById(R.id.nameText);
        TextView emailText = findViewById(R.id.emailText);
        TextView creditsText = findViewById(R.id.creditsText);
        TextView progressText = findViewById(R.id.progressText);
        Button editBtn = findViewById(R.id.editBtn);

        if (name != null) nameText.setText(name);
        if (email != null) emailText.setText(email);
        // Any value starting with "-" counts as unknown, so "-99" and "-999" both show "not
        // available". Only other values are printed as a count.
        if (credits == null || credits.startsWith("-")) {
            creditsText.setText("Unused credits today: not available");
        } else {
            creditsText.setText("Unused credits today: " + credits);
        }
        // The -1 default from the extras means progress is not known yet, so no percentage is
        // shown.
        if (completedPercent < 0) {
            progressText.setText("Python course progress: not available yet");
        } else {
            progressText.setText("Python course progress: " + completedPercent + "%");
        }
        // Returns at once; the picture appears later, if at all.
        displayProfilePicture(this, photoURL, profilePic);

        // Must be registered in onCreate. A successful edit is passed on to the menu.
        editProfileResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    // The screen passes the result on only for RESULT_OK with updateSuccess true.
                    // A cancelled or failed edit leaves the user on this screen.
                    if (result.getResultCode() == Activity.RESULT_OK && data != null
                            && data.getBooleanExtra("updateSuccess", false)) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });

        editBtn.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), EditProfileActivity.class);
            // The id arrives under "personId" but is sent to the editor under "userID".
            intent.putExtra("userID", userID);
            intent.putExtra("name", name);
            intent.putExtra("email", email);
            intent.putExtra("photoURL", photoURL);
            editProfileResultLauncher.launch(intent);
        });
    }

    //download the photo on a background thread and show it when it arrives
    static void displayProfilePicture(Activity activity, String photoURL, ImageView imageView) {
        // With no URL the image view keeps its layout default.
        if (photoURL == null || photoURL.isEmpty()) return;
        new Thread(() -> {
            try {
                URL url = new URL(photoURL.replace("http:", "https:"));
                // decodeStream returns null for data that is not an image, in which case the view
                // is left unchanged.
                Bitmap photo = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                // Views may only be touched on the UI thread, so the bitmap is posted back to it.
                if (photo != null) activity.runOnUiThread(() -> imageView.setImageBitmap(photo));
            } catch (Exception e) {
                // Network or decoding failures are only logged, and the placeholder stays.
                e.printStackTrace();
            }
        }).start();
    }
}
