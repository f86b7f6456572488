package com.altevo.easycoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the user's nickname on the backend. The result Intent always carries "updateSuccess",
 * because the caller reads it from the extras whenever there is data.
 */
public class EditProfileActivity extends AppCompatActivity {

    String TAG = "EditProfile", userID, name, email, photoURL, domainSite;
    Button saveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userID = extras.getString("userID");
            name = extras.getString("name");
            email = extras.getString("email");
            photoURL = extras.getString("photoURL");
        }

        SharedPreferences remoteConfig = getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        domainSite = remoteConfig.getString("main_domain", getString(R.string.defaultBackendDomain));

        ImageView profilePic = findViewById(R.id.profileImage);
        TextView emailText = findViewById(R.id.emailText);
        EditText nicknameText = findViewById(R.id.nicknameText);
        saveBtn = findViewById(R.id.saveBtn);
        Button cancelBtn = findViewById(R.id.cancelBtn);

        if (email != null) emailText.setText(email);
        if (name != null) nicknameText.setText(name);

        // The bitmap extra is optional; without it the photo is downloaded
        Bitmap bitmap = getIntent().getParcelableExtra("bitmap");
        if (bitmap != null) {
            profilePic.setImageBitmap(bitmap);
        } else {
            ProfileActivity.displayProfilePicture(this, photoURL, profilePic);
        }

        // Leaving without saving reports no update
        setUpdateResult(false);

        saveBtn.setOnClickListener(v -> {
            String nickname = nicknameText.getText().toString().trim();
            if (nickname.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Please enter a nickname", Toast.LENGTH_SHORT).show();
            } else {
                saveBtn.setEnabled(false);
                updateNickname(nickname);
            }
        });
        cancelBtn.setOnClickListener(v -> finish());
    }

    public void updateNickname(final String nickname) {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://" + domainSite + "/ezcoder/app/code-database/update_nickname.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);
                    boolean success = false;
                    try {
                        success = new JSONObject(response).getInt("success") == 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (success) {
                        Toast.makeText(getApplicationContext(), "Profile updated", Toast.LENGTH_SHORT).show();
                        setUpdateResult(true);
                        finish();
                    } else {
                        updateFailed();
                    }
                }, error -> {
            Log.e(TAG, error.toString());
            updateFailed();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID == null ? "" : userID);
                params.put("nickname", nickname);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    public void updateFailed() {
        Toast.makeText(getApplicationContext(), "Unable to update your profile, please try again later", Toast.LENGTH_SHORT).show();
        setUpdateResult(false);
        saveBtn.setEnabled(true);
    }

    public void setUpdateResult(boolean updateSuccess) {
        Intent data = new Intent();
        data.putExtra("updateSuccess", updateSuccess);
        setResult(updateSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }
}
