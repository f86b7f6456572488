package com.altevo.easycoder;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * A full screen ad page with the user's course progress and a close button.
 */
public class NativeAdActivity extends AppCompatActivity {

    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide(); //full screen
        setContentView(R.layout.activity_native_ad);

        int completedPercent = getIntent().getIntExtra("completedPercent", -1);

        TextView progressText = findViewById(R.id.progressText);
        Button closeBtn = findViewById(R.id.closeBtn);
        mAdView = findViewById(R.id.nativeAdView);

        if (completedPercent < 0) {
            progressText.setText("Keep learning Python with EZ Coder!");
        } else {
            progressText.setText("You have completed " + completedPercent + "% of the Python course. Keep going!");
        }

        // The listener is set before loading, so an ad that fills at once is still shown
        mAdView.setVisibility(View.INVISIBLE);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        closeBtn.setOnClickListener(v -> finish());
    }
}
