package com.altevo.easycoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists the coding challenges (records NAME#@Title#@Difficulty) and opens a chosen one in
 * ChallengeIDE. A solved challenge comes back as pass=true through IDEActivity.setAsComplete.
 */
public class ChallengeListActivity extends AppCompatActivity {

    String userID, name, email;
    final ArrayList<String[]> challenges = new ArrayList<>();
    final ArrayList<String> challengeTitles = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView infoText;
    String selectedTitle;
    ActivityResultLauncher<Intent> challengeResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userID = extras.getString("userID");
            name = extras.getString("name");
            email = extras.getString("email");
        }

        infoText = findViewById(R.id.challengeInfoText);
        ListView challengeList = findViewById(R.id.challengeListView);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, challengeTitles);
        challengeList.setAdapter(adapter);

        // Must be registered in onCreate. IDEActivity returns pass=true once the code is correct.
        challengeResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && data != null
                            && data.getBooleanExtra("pass", false)) {
                        new AlertDialog.Builder(this)
                                .setTitle("Challenge solved")
                                .setMessage("Well done" + (name != null && !name.isEmpty() ? ", " + name : "") + "! You solved \"" + selectedTitle + "\".")
                                .setPositiveButton("OK", (dialog, id) -> dialog.dismiss())
                                .show();
                    }
                });

        challengeList.setOnItemClickListener((parent, view, position, id) -> {
            String[] challenge = challenges.get(position);
            selectedTitle = challenge.length > 1 ? challenge[1] : challenge[0];
            Intent intent = new Intent(getApplicationContext(), ChallengeIDE.class);
            intent.putExtra("program", challenge[0]);
            intent.putExtra("userID", userID);
            challengeResultLauncher.launch(intent);
        });

        loadChallenges();
    }

    //getChallenges waits up to 3 s for the server, so it runs off the main thread
    public void loadChallenges() {
        findViewById(R.id.challengeProgressBar).setVisibility(View.VISIBLE);
        infoText.setText("Loading challenges...");
        new Thread(() -> {
            ArrayList<String[]> list = new LevelManager().getChallenges();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                findViewById(R.id.challengeProgressBar).setVisibility(View.GONE);
                showChallenges(list);
            });
        }).start();
    }

    public void showChallenges(ArrayList<String[]> list) {
        challenges.clear();
        challengeTitles.clear();
        if (list != null) {
            for (String[] challenge : list) {
                if (challenge.length == 0 || challenge[0].trim().isEmpty()) continue; //empty record
                challenge[0] = challenge[0].trim();
                String title = challenge.length > 1 ? challenge[1].trim() : challenge[0];
                if (challenge.length > 2) title += "\nDifficulty: " + challenge[2].trim();
                challenges.add(challenge);
                challengeTitles.add(title);
            }
        }
        adapter.notifyDataSetChanged();
        if (list == null) {
            infoText.setText("Unable to load the challenges, please try again later");
        } else if (challenges.isEmpty()) {
            infoText.setText("There are no challenges right now");
        } else {
            infoText.setText("Choose a challenge");
        }
    }

    /**
     * The editor for a challenge: its data comes from the challenges folder, and it runs in
     * "challenge" mode, in which a correct run is reported back as pass.
     */
    public static class ChallengeIDE extends IDEActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before IDEActivity.onCreate, so no lesson autosave or code correction applies
            executionMode = "challenge";
            super.onCreate(savedInstanceState);
        }

        //load the editor with the challenge's starting code
        @Override
        public void loadWebPage(String program) {
            myWebView.loadUrl("https://" + domainSite + "/ace/ezide-py.php?challenge=" + program);
        }

        //get the challenge json data
        @Override
        public String getProgramData(String program) {
            LevelManager levelManager = new LevelManager();
            return levelManager.getData(LevelManager.DataType.CHALLENGE, program);
        }
    }
}
