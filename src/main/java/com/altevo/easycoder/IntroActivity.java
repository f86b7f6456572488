/*
 * Runs a three-step onboarding flow in one activity, and every click goes through a single switch
 * on the view id. The first screen is shown at start, and continueBtn moves to the second. There
 * the level buttons set experience and swap the description and images. continueBtn2 moves to the
 * third screen, where picking a card writes the objective and experience to the "settings"
 * preferences and restarts the app. A beginner skips the card choice entirely.
 */
package com.altevo.easycoder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class IntroActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Level from 1 to 3, defaulting to 1, so leaving the level buttons untouched counts as
     * beginner; continueBtn2 reads it and setUserPreferences saves it.
     */
    int experience = 1;
    /**
     * Only compared in onCreate to choose the intro card wording.
     */
    String codeLanguage = "python";
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;

    ConstraintLayout screen1, screen2, screen3;
    TextView desc;
    ImageView levelIndicator, codeImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        screen1 = findViewById(R.id.screen1);
        screen2 = findViewById(R.id.screen2);
        screen3 = findViewById(R.id.screen3);
        desc = findViewById(R.id.descTxt);
        levelIndicator = findViewById(R.id.levelIndicatorImg);
        codeImg = findViewById(R.id.codeImg);

        screen1.setVisibility(View.VISIBLE);
        screen2.setVisibility(View.GONE);
        screen3.setVisibility(View.GONE);

        screen1.setOnClickListener(this);
        screen2.setOnClickListener(this);
        screen3.setOnClickListener(this);
        findViewById(R.id.cardLearn).setOnClickListener(this);
        findViewById(R.id.cardChallenge).setOnClickListener(this);
        findViewById(R.id.cardCreate).setOnClickListener(this);
        findViewById(R.id.cardAll).setOnClickListener(this);
        findViewById(R.id.continueBtn).setOnClickListener(this);
        findViewById(R.id.continueBtn2).setOnClickListener(this);
        findViewById(R.id.btnBeginner).setOnClickListener(this);
        findViewById(R.id.btnModerate).setOnClickListener(this);
        findViewById(R.id.btnAdvanced).setOnClickListener(this);

        // The editor is kept in a field so every later setUserPreferences call reuses it.
        sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
        sharedPrefEditor = sharedPref.edit();

        TextView textViewIntroLearn = findViewById(R.id.textViewIntroLearn);
        TextView textViewIntroCreate = findViewById(R.id.textViewIntroCreate);
        // The two labels are rewritten only for "python"; otherwise they keep the layout text.
        if (codeLanguage.equals("python")) {
            textViewIntroLearn.setText("Learn the Python Language");
            textViewIntroCreate.setText("Develop and run your Python Code");
        }

        // animation on text view
        ScaleAnimation growAnim = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // The text grows from scale 0 to 1 around its centre (pivots 0.5, 0.5) over 500 ms, and
        // fill-after keeps the end state applied once the animation stops.
        growAnim.setFillAfter(true);
        growAnim.setDuration(500);
        TextView textWelcome = findViewById(R.id.textViewWelcome);
        textWelcome.startAnimation(growAnim);

        // Hands the application context and the name "code-film1" to CacheManager.addVideo while
        // the intro is open.
        CacheManager cm = new CacheManager();
        cm.addVideo(getApplicationContext(), "code-film1");
    }

    @Override
    public void onClick(View view) {
        // The three screen containers have click listeners but match no case, so tapping them does
        // nothing.
        switch (view.getId()) {
            case R.id.cardLearn:
                setUserPreferences("learn");
                break;
            case R.id.cardChallenge:
                setUserPreferences("challenge");
                break;
            case R.id.cardCreate:
                setUserPreferences("create");
                break;
            case R.id.cardAll:
                setUserPreferences("all");
                break;
            case R.id.continueBtn:
                screen1.setVisibility(View.GONE);
                screen2.setVisibility(View.VISIBLE);
                screen3.setVisibility(View.GONE);
                break;
            case R.id.continueBtn2:
                screen1.setVisibility(View.GONE);
                screen2.setVisibility(View.GONE);
                screen3.setVisibility(View.VISIBLE);
                // Example: experience 1 saves "learn" and restarts at once, so the third screen is
                // barely seen; 3 hides the learn and all cards, leaving challenge and create; 2
                // leaves all four cards.
                if (experience == 1) {
                    setUserPreferences("learn");
                } else if (experience == 3) {
                    findViewById(R.id.cardLearn).setVisibility(View.GONE);
                    findViewById(R.id.cardAll).setVisibility(View.GONE);
                }
                break;
            // The level buttons only change the display and the experience field; nothing is saved
            // until continueBtn2 or a card is tapped.
            case R.id.btnBeginner:
                desc.setText("No coding experience \nNever did any real coding");
                levelIndicator.setImageResource(R.drawable.level1);
                codeImg.setImageResource(R.drawable.code_files1);
                experience = 1;
                break;
            case R.id.btnModerate:
                desc.setText("Some coding experience \nCreated simple programs before");
                levelIndicator.setImageResource(R.drawable.level2);
                codeImg.setImageResource(R.drawable.code_files2);
                experience = 2;
                break;
            case R.id.btnAdvanced:
                desc.setText("Experienced PROgrammer \nWorked on big projects before");
                levelIndicator.setImageResource(R.drawable.level3);
                codeImg.setImageResource(R.drawable.code_files3);
                experience = 3;
                break;
        }
    }

    /**
     * Stores the objective together with the current experience, then restarts the app.
     */
    public void setUserPreferences(String objective) {
        sharedPrefEditor.putString("objective", objective);
        sharedPrefEditor.putInt("experience", experience);
        // Unlike apply, commit writes before returning, which matters because triggerRebirth ends
        // the process right after.
        sharedPrefEditor.commit();
        triggerRebirth(getApplicationContext());
    }

    /**
     * Builds the package's launcher intent and wraps its component with makeRestartActivityTask,
     * so the task is cleared and restarted at its root activity.
     */
    public static void triggerRebirth(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);

        // Ends the whole process with status 0 after queuing the restart, so the app starts over
        // in a fresh process.
        Runtime.getRuntime().exit(0);
    }
}
