/*
 * Presents a project lesson built on the inherited video player: an objective panel with a
 * description and up to four topics, a video tab, and an embedded web code editor. onCreate reads
 * project data from LevelManager, fills the views through populate, and wires three tabs that show
 * the objective, play the video, or open IDECreateCodeActivity with a template. populate also
 * loads the editor page and applies the saved theme and wrap settings each time a page finishes
 * loading. Each resume after the first selects the video tab, and setAsComplete returns the
 * module, lesson and pass result to the caller.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectActivity extends VideoPlayerActivity {
    WebView myWebView;
    String userID = "", project = "", theme = "";
    TextView description, title,
            topic1, topic2, topic3, topic4;
    TabLayout tabLayout;
    SharedPreferences sharedPref;
    /**
     * Stays true until the first onResume, so the launch resume does not jump to the video tab.
     */
    boolean isInitial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so it is already true while the inherited onCreate runs.
        isProject = true;
        super.onCreate(savedInstanceState);

        tabLayout = findViewById(R.id.projectTabLayout);
        LinearLayout objective = findViewById(R.id.objectiveLinearLayout);
        Button start = findViewById(R.id.projectStartBtn);
        title = findViewById(R.id.projectTitleText);
        description = findViewById(R.id.projectDescriptionText);
        topic1 = findViewById(R.id.topicText1);
        topic2 = findViewById(R.id.topicText2);
        topic3 = findViewById(R.id.topicText3);
        topic4 = findViewById(R.id.topicText4);
        myWebView = findViewById(R.id.webView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        Button closeBtn = findViewById(R.id.closeBtn);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userID = bundle.getString("userID");
            // The project name arrives under the video extra and is used for both the LevelManager
            // lookup and the editor URL.
            project = bundle.getString("video");
        }
        closeBtn.setOnClickListener(v -> finish());

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0, 1 and 2 map to objective, video and IDE; leaving the video tab
                // pauses by clearing play-when-ready.
                switch (tab.getPosition()) {
                    case 0: {
                        // show introductory ui
                        objective.setVisibility(View.VISIBLE);
                        player.setPlayWhenReady(false);
                        break;
                    }
                    case 1: {
                        //show/play video
                        objective.setVisibility(View.GONE);
                        player.setPlayWhenReady(true);
                        break;
                    }
                    case 2: {
                        // open IDE
                        player.setPlayWhenReady(false);
                        // The IDE tab opens a separate activity with a template chosen by
                        // codeLanguage; the tab stays selected until onResume moves back to the
                        // video tab.
                        Intent codeIDE = new Intent(getApplicationContext(), IDECreateCodeActivity.class);
                        if (codeLanguage.equals("python")) {
                            codeIDE.putExtra("program", "python-template");
                        } else {
                            codeIDE.putExtra("program", "java-template");
                        }
                        codeIDE.putExtra("userID", userID);
                        startActivity(codeIDE);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }
        });

        String projectData = new LevelManager().getData(LevelManager.DataType.PROJECT, project);
        // finish does not end onCreate, so populate still runs; populate catches
        // NullPointerException along with JSON errors.
        if (projectData == null) {
            finish();
        }
        populate(projectData); // display project data

        // Start hides the objective, starts playback and selects the video tab; if that tab was
        // not already selected, onTabSelected for position 1 repeats the first two steps.
        start.setOnClickListener(v -> {
            objective.setVisibility(View.GONE);
            player.setPlayWhenReady(true);
            start.setVisibility(View.INVISIBLE);
            Objects.requireNonNull(tabLayout.getTabAt(1)).select();
        });

        // Page control
        findViewById(R.id.zoomInBtn).setOnClickListener(v -> myWebView.loadUrl("javascript:pageZoom(1);"));
        findViewById(R.id.zoomOutBtn).setOnClickListener(v -> myWebView.loadUrl("javascript:pageZoom(-1);"));

        shouldAutoPlay = false;

        // animations
        TranslateAnimation slideFromLeft = new TranslateAnimation(-300, 0, 0, 0);
        TranslateAnimation slideFromRight = new TranslateAnimation(300, 0, 0, 0);
        slideFromLeft.setDuration(400);
        slideFromRight.setDuration(400);
        topic1.startAnimation(slideFromLeft);
        topic2.startAnimation(slideFromRight);
        topic3.startAnimation(slideFromLeft);
        topic4.startAnimation(slideFromRight);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isInitial) {
            isInitial = false;
        } else {
            // A later resume, for example on return from the IDE activity, selects the video tab;
            // if it is already selected, only onTabReselected runs, and it does nothing.
            Objects.requireNonNull(tabLayout.getTabAt(1)).select();
        }
    }

    /**
     * Fills the title, description and topics from the project JSON, then loads the editor page; a
     * missing key is skipped.
     */
    public void populate(String jsonString) {
        try {
            JSONObject data = new JSONObject(jsonString);

            if (data.has("description")) {
                description.setText(data.getString("description"));
            }
            if (data.has("project")) {
                title.setText(data.getString("project"));
            }

            // add topics
            if (data.has("topics")) {
                JSONArray topics = data.getJSONArray("topics");
                // Indices 0 to 2 fill topic1 to topic3 and every later index writes topic4, so
                // with five topics topic4 ends up showing the fifth.
                for (int i = 0; i < topics.length(); i++) {
                    if (i == 0) {
                        topic1.setText(topics.getString(i));
                        topic1.setVisibility(View.VISIBLE);
                    } else if (i == 1) {
                        topic2.setText(topics.getString(i));
                        topic2.setVisibility(View.VISIBLE);
                    } else if (i == 2) {
                        topic3.setText(topics.getString(i));
                        topic3.setVisibility(View.VISIBLE);
                    } else {
                        topic4.setText(topics.getString(i));
                        topic4.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The editor URL is the domain plus the Python or Java editor page with the project as
            // query value; for example, project loops gives .../ace/ezide-py.php?project=loops for
            // Python.
            String addr = "https://" + getApplicationContext().getSharedPreferences("remote_config", MODE_PRIVATE).getString("main_domain", getString(R.string.defaultBackendDomain));
            if (codeLanguage.equals("python")) {
                addr += "/ace/ezide-py.php?project=" + project;
            } else {
                addr += "/ace/ezide.php?project=" + project;
            }
            myWebView.loadUrl(addr);

            // Settings are read once here, and the client below uses them on every page load.
            sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
            theme = sharedPref.getString("IDE_Theme", "eclipse");

            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only dracula is pushed into the editor; any other stored theme, including
                    // the eclipse default, leaves the page's own theme.
                    if (theme.equals("dracula")) {
                        view.loadUrl("javascript:editor.setTheme('ace/theme/" + theme + "');");
                    }

                    // Wrap is turned off only when lineWrap is stored as false; a missing entry
                    // counts as wrapped.
                    if (!sharedPref.getBoolean("lineWrap", true)) {
                        view.loadUrl("javascript:editor.session.setUseWrapMode(false);");
                    }
                    // Evaluates to pageZoom(-2) after every finished load, including reloads.
                    view.loadUrl("javascript:pageZoom(-" + 2 + ");");
                }
            });
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAsComplete(boolean complete) {
        // Returns the module index, lesson index and pass flag to the caller with RESULT_OK and
        // reveals the source code layout; the activity stays open.
        Intent result = new Intent();
        result.putExtra("module", moduleIndex);
        result.putExtra("lesson", lessonIndex);
        result.putExtra("pass", complete);
        setResult(RESULT_OK, result);
        findViewById(R.id.sourceCodeLayout).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed explicitly so its page and scripts do not outlive the activity.
        myWebView.destroy();
    }
}
