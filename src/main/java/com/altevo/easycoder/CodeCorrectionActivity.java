package com.altevo.easycoder;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a code correction or hint, given in the "message" extra.
 */
public class CodeCorrectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_correction);

        TextView correctionText = findViewById(R.id.correctionText);
        Button closeBtn = findViewById(R.id.closeBtn);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("message") != null) {
            correctionText.setText(extras.getString("message"));
        }

        closeBtn.setOnClickListener(v -> finish());
    }
}
