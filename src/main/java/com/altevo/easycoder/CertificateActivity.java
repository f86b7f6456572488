package com.altevo.easycoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the course certificate. Its button marks the lesson as passed, like the other lessons.
 */
public class CertificateActivity extends AppCompatActivity {

    int moduleIndex = 0;
    int lessonIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate);

        String fullName = "";
        int completedPercent = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            moduleIndex = extras.getInt("module");
            lessonIndex = extras.getInt("lesson");
            completedPercent = extras.getInt("completedPercent", -1);
            // first + " " + last, untrimmed, and "null" for a missing part
            if (extras.getString("full_name") != null) {
                fullName = extras.getString("full_name").replaceAll("\\bnull\\b", "").trim();
            }
        }

        TextView nameText = findViewById(R.id.nameText);
        TextView courseText = findViewById(R.id.courseText);
        TextView percentText = findViewById(R.id.percentText);
        TextView dateText = findViewById(R.id.dateText);
        Button doneBtn = findViewById(R.id.doneBtn);

        nameText.setText(fullName.isEmpty() ? "EZ Coder student" : fullName);
        courseText.setText("has taken the Python course on EZ Coder");
        if (completedPercent < 0) {
            percentText.setText("");
        } else {
            percentText.setText("Lessons completed: " + completedPercent + "%");
        }
        dateText.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()));

        doneBtn.setOnClickListener(v -> setAsComplete(true));
    }

    public void setAsComplete(boolean result) {
        Intent intent = new Intent();
        intent.putExtra("module", moduleIndex);
        intent.putExtra("lesson", lessonIndex);
        intent.putExtra("pass", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
