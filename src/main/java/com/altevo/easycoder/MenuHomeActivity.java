/*
 * Runs the home menu screen: a greeting, three cards (lesson, challenge, create) and a horizontal
 * activity feed. Tapping a card first builds an Intent for the next screen, then plays a scale
 * animation, and the animation's end listener launches that Intent through a result launcher. When
 * the launched screen returns RESULT_OK, user info is refreshed. An optional "objective" extra can
 * pick a card at start and also steers the greeting and the feed. While the screen is resumed, a
 * Runnable on runHandler rebuilds the feed every minute, and onPause stops it.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;

public class MenuHomeActivity extends MenuActivity{

    RecyclerView activityFeedScrollView;
    ActivityFeedRecyclerViewAdapter adapter;
    /**
     * The adapter holds this same list object, so updateFeed clears and refills it in place rather
     * than replacing it.
     */
    ArrayList<ActivityFeedItem> feedList = new ArrayList<>();
    /**
     * Shared hand-off between the prepare methods, the click animation's end listener and
     * onCreate; null means there is nothing to launch.
     */
    Intent intentToStartAfterAnim;

    String greeting;

    Runnable updateFeed;
    Animation clickAnimation, inTopAnimation, inRightAnimation, inLeftAnimation;
    /**
     * Stays "" when no objective extra is given, which sends setGreeting to its default pool; it
     * is also passed to ActivityFeedManager.
     */
    String objective = "";

    ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_menu);

        activityFeedScrollView = findViewById(R.id.activityFeedRecyclerView);
        adapter = new ActivityFeedRecyclerViewAdapter(this, feedList);
        activityFeedScrollView.setAdapter(adapter);
        activityFeedScrollView.setLayoutManager( new WrapContentLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false) );

        // prepare runs before startAnimation, so the intent is already set when the animation ends
        // and its listener launches it.
        findViewById(R.id.cardViewLesson).setOnClickListener(view -> {
            prepareLessonDisplay();
            view.startAnimation(clickAnimation);
        });

        findViewById(R.id.cardViewChallenge).setOnClickListener(view -> {
            prepareChallengeDisplay();
            view.startAnimation(clickAnimation);
        });

        findViewById(R.id.cardViewCreate).setOnClickListener(view -> {
            prepareDevelopmentDisplay();
            view.startAnimation(clickAnimation);
        });

        // Must run before any card can be clicked, because each click starts clickAnimation and
        // its listener does the launch.
        initAnimation();

        // AndroidX requires this registration before the activity reaches STARTED, so it stays in
        // onCreate and ahead of the launch below.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Log.d(TAG, "updating user Info for Home Menu");
                        updateUserInfo();
                        activityFeedScrollView.scrollToPosition(1);
                    }
                });

        Bundle extras = getIntent().getExtras(); // Get the extras from the Intent
        if (extras != null) {
            if (extras.containsKey("objective")) {
                objective = extras.getString("objective");
                switch (objective) {
                    case "learn":
                        prepareLessonDisplay();
                        break;
                    case "challenge":
                        prepareChallengeDisplay();
                        break;
                    case "create":
                        prepareDevelopmentDisplay();
                        break;
                }
                // Only a prepare call whose checkConnection() passed sets the intent, so an
                // unknown objective or no connection leaves it null and nothing is launched here.
                // A screen recreated from saved state has launched it already.
                if (intentToStartAfterAnim != null && savedInstanceState == null) activityResultLauncher.launch(intentToStartAfterAnim);
            }
        }

        displayProfilePicture(findViewById(R.id.profilePic));

        // commit() writes synchronously, so user_ID is already stored when this line returns.
        editor.putString("user_ID", userID);
        editor.commit();

        // The token arrives asynchronously; a failed fetch is only logged and no token update is
        // sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        new FirebaseMessageService().updateTokenDB(token, userID, domainSite, getApplicationContext());
                    }
                });

    }

    public void setGreeting(){

        TextView greetingTile = findViewById(R.id.greetingTileText);
        TextView greetingMsg = findViewById(R.id.greetingMsgText);

        // HOUR_OF_DAY runs 0..23: 2–11 give morning, 12–16 afternoon, 17–21 evening, and 22, 23, 0
        // and 1 fall to night. For example, at 1 am the greeting is "Good Night".
        Calendar calendar = Calendar.getInstance();
        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);

        if (timeOfDay >= 2 && timeOfDay < 12) {
            greeting = "Good Morning";
        }else if (timeOfDay >= 12 && timeOfDay < 17) {
            greeting = "Good Afternoon";
        }else if (timeOfDay >= 17 && timeOfDay < 22) {
            greeting = "Good Evening";
        } else {
            greeting = "Good Night";
        }

        // The time-based greeting fills three of the seven slots ("Hi! " + greeting and two plain
        // copies). Math.random() * 7 lies in [0, 7), so the cast yields an index from 0 to 6, and
        // that greeting is picked 3 times in 7.
        String[] greetingOptions = {"Hello", "Hi", "Hey", "Greetings", "Hi! " + greeting, greeting, greeting};
        greeting = greetingOptions[(int)(Math.random() * greetingOptions.length)];

        // This depends on the chosen greeting, not on the hour. At 23:00, "Good Night" gives
        // "tonight", but "Hello" gives "today".
        String whatTime = "today";
        if (greeting.contains("Evening") || greeting.contains("Night")){
            whatTime = "tonight";
        }

        greetingTile.setText(greeting + " " + firstName + ",");

        String[] learnSome = {"let's learn something new " + whatTime, "are you ready to learn some " + codeLanguage + " " + whatTime + "?", "let's exercise your brain", "ready to embark on a " + codeLanguage + " coding adventure " + whatTime + "?", "ready to embark on a " + codeLanguage + " journey?", "let's give your brain a workout with some coding exercises.", "let's learn how to create something interesting"};
        String[] createSome = {"let's create something " + whatTime};
        String[] challenge = {"let's complete some challenges " + whatTime};

        // The default case covers the empty objective and any value other than the three named
        // ones.
        switch (objective) {
            case "learn":
                greetingMsg.setText(learnSome[(int)(Math.random() * learnSome.length)]);
                break;
            case "challenge":
                greetingMsg.setText(challenge[(int)(Math.random() * challenge.length)]);
                break;
            case "create":
                greetingMsg.setText(createSome[(int)(Math.random() * createSome.length)]);
                break;
            default:
                String[] randoGreet = {"let's learn something new " + whatTime, "let's code " + whatTime, "are you ready to complete some challenges " + whatTime + "?", "let's exercise your brain", "let's bring your ideas to life with code", "ready to embark on a " + codeLanguage + " coding adventure " + whatTime + "?", "ready to embark on a " + codeLanguage + " journey?", "let's give your brain a workout with some coding exercises.", "let's turn your coding aspirations into reality " + whatTime, "it's time to conquer coding challenges!", "let's bring your coding vision to life with creativity and precision"};
                greetingMsg.setText(randoGreet[(int)(Math.random() * randoGreet.length)]);
                break;
        }
    }

    public void initAnimation(){
        // Scales from 70% to 120% of size around the view's centre (0.5 of its own width and
        // height) over 200 ms.
        clickAnimation = new ScaleAnimation(0.7f, 1.2f, 0.7f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        clickAnimation.setDuration(200);

        clickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This method will be called when the animation ends
                try {
                    // The intent is null when the last prepare call failed checkConnection(); a
                    // NullPointerException from this launch is only printed.
                    activityResultLauncher.launch(intentToStartAfterAnim);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Offsets are in pixels. inTop starts 1000 px above its place, inRight starts 1000 px to
        // the left and moves right, and inLeft starts 1000 px to the right.
        inTopAnimation = new TranslateAnimation(0, 0, -1000, 0);
        inRightAnimation = new TranslateAnimation(-1000, 0, 0, 0);
        inLeftAnimation = new TranslateAnimation(1000, 0, 0, 0);

        inTopAnimation.setDuration(300);
        inRightAnimation.setDuration(300);
        inLeftAnimation.setDuration(300);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setGreeting();
        // The same inRightAnimation object is started on both the lesson and create cards, so both
        // slide in together.
        findViewById(R.id.cardViewLesson).startAnimation(inRightAnimation);
        findViewById(R.id.cardViewChallenge).startAnimation(inLeftAnimation);
        findViewById(R.id.cardViewCreate).startAnimation(inRightAnimation);
        findViewById(R.id.cardViewInfo).startAnimation(inTopAnimation);

        // A new Runnable is made on each resume, and updateFeed keeps a reference to it so that
        // onPause removes the current one.
        updateFeed = new Runnable() {
            @Override
            public void run()
            {
                // The list is cleared first so each run rebuilds the feed instead of appending
                // duplicates. A non-empty announcement always goes first, ahead of the managed
                // items.
                feedList.clear();
                if (!msgManager.announcement.isEmpty()) {
                    feedList.add(new ActivityFeedItem(msgManager.announcement, "")); // Special Announcement
                    // The discount date is checked only when an announcement is shown and a
                    // discount end is set.
                    if (!msgManager.discountEnd.isEmpty()) msgManager.checkForDiscountDate();
                }

                feedList.addAll(new ActivityFeedManager(firstName, objective, sharedPref, creditRemaining).getFeedList());
                adapter.notifyDataSetChanged();
                // Reschedules itself, so the feed refreshes every 60 000 ms until the callback is
                // removed.
                runHandler.postDelayed(this, 60000); // postDelayed(runnable, interval)
            }
        };

        // A delay of 0 runs the first fill as soon as the handler reaches it, so the feed appears
        // right after resume.
        runHandler.postDelayed(updateFeed, 0); // postDelayed(runnable, interval)
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Without this, the self-rescheduling Runnable would keep rebuilding the feed after the
        // screen is paused.
        runHandler.removeCallbacks(updateFeed);
    }

    public void prepareLessonDisplay(){
        // Cleared first so a failed connection check does not leave an intent from an earlier card
        // to be launched.
        intentToStartAfterAnim = null;
        if (checkConnection()) {
            Intent intent = new Intent(getApplicationContext(), MenuLessonActivity.class);
            intent.putExtra("personGivenName", firstName);
            intent.putExtra("personFamilyName", lastName);
            intent.putExtra("personEmail", email);
            intent.putExtra("personId", userID);
            intent.putExtra("personPhoto", photoUrl);
            intentToStartAfterAnim = intent;
        }
    }

    public void prepareChallengeDisplay(){
        intentToStartAfterAnim = null;
        if (checkConnection()) {
            // This screen reads different extra keys ("fname", "lname", "email") from the lesson
            // screen for the same user data.
            Intent intent = new Intent(getApplicationContext(), LeaderBoardActivity.class);
            intent.putExtra("fname", firstName);
            intent.putExtra("lname", lastName);
            intent.putExtra("personId", userID);
            intent.putExtra("email", email);
            intent.putExtra("personPhoto", photoUrl);
            intentToStartAfterAnim = intent;
        }
    }

    public void prepareDevelopmentDisplay(){
        intentToStartAfterAnim = null;
        if (checkConnection()) {
            Intent intent = new Intent(getApplicationContext(), IDECreateCodeActivity.class);

            // Only "python" selects the python template, and any other codeLanguage value gets the
            // java template.
            if (codeLanguage.equals("python")){
                intent.putExtra("program", "python-template");
            }else {
                intent.putExtra("program", "java-template");
            }

            intent.putExtra("userID", userID);
            intentToStartAfterAnim = intent;
        }
    }

}
