/*
 * Shows a message form for contacting support, or shows a message from support with a reply box,
 * depending on the extras. The sender details and the isVIP flag also come from the extras. Send
 * trims the text and refuses an empty one. Otherwise it hands the text through
 * MessageManager.safeString to sendMessage, with a priority taken from isVIP, and closes the
 * screen right away.
 */
package com.altevo.easycoder;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Writes a message to support, or shows a message that support sent (the "message" extra) and
 * lets the user reply. Sending goes through MessageManager.sendMessage.
 */
public class MessageActivity extends AppCompatActivity {

    /**
     * Default to "" so sendMessage gets empty strings, not null, when an extra is absent.
     */
    String name = "", email = "", userID = "";
    boolean isVIP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);

        EditText userMessage = findViewById(R.id.msgBox);
        TextView msgTitle = findViewById(R.id.msgTitle);
        // The send button uses the layout's closeBtn id; the real close button is closeBtn2.
        Button sendBtn = findViewById(R.id.closeBtn);
        Button closeBtn = findViewById(R.id.closeBtn2);

        msgTitle.setText("Send us a message");
        userMessage.setHint("Enter your message here");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A support reply carries only message and user_id, so name and email stay ""
            if (bundle.getString("name") != null) name = bundle.getString("name");
            if (bundle.getString("email") != null) email = bundle.getString("email");
            if (bundle.getString("user_id") != null) userID = bundle.getString("user_id");
            isVIP = bundle.getBoolean("isVIP");

            if (bundle.containsKey("title")) {
                msgTitle.setText(bundle.getString("title"));
            }
            // Checked after "title", so a support message replaces any title given in the same
            // intent.
            if (bundle.containsKey("message")) { //a message from support
                msgTitle.setText("Message from support:\n\n" + bundle.getString("message"));
                userMessage.setHint("Enter your reply here");
            }
        }

        sendBtn.setText("Send");
        sendBtn.setOnClickListener(v -> {
            String newMessage = userMessage.getText().toString().trim();
            if (newMessage.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Please enter a message first", Toast.LENGTH_SHORT).show();
            } else {
                MessageManager msgManager = new MessageManager(userID, getApplicationContext());
                // VIP users send with priority 1 and everyone else with 0.
                msgManager.priority = isVIP ? 1 : 0;
                msgManager.sendMessage(name, email, msgManager.safeString(newMessage));
                // The screen closes as soon as the message is handed over. Nothing here waits for,
                // or reports, how sending went.
                finish();
            }
        });

        closeBtn.setText("Close");
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(v -> finish());
    }
}
