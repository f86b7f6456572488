/*
 * Shows the coding course as two linked lists: a horizontal carousel of modules, whose name and
 * icon lists are chosen by `codeLanguage`, and a vertical list of that module's lessons. Picking a
 * module calls `displayModuleData`, which refills the shared `moduleData` list from `levelManager`
 * and slides the lesson list out and back in. Tapping an unlocked lesson builds an intent in
 * `setIntentData`, plays a scale animation and starts the lesson for result 10101.
 * `onActivityResult` then marks the lesson complete and may chain into the next lesson or module.
 * The last module index is saved on destroy and restored on create.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;

/**
 * Acts as the lesson list's click listener, so taps on lesson rows arrive in `onItemClick`.
 */
public class MenuLessonActivity extends MenuActivity implements SyllabusRecyclerAdapter.ItemClickListener {

    DiscreteScrollView horizontalScrollView;
    MyRecyclerViewAdapter moduleAdapter;
    RecyclerView verticalScrollView;
    SyllabusRecyclerAdapter lessonAdapter;
    /**
     * Module names and `moduleImages` are parallel lists: index i in one must match index i in the
     * other, and each name is also the key passed to `levelManager.getModuleData`.
     */
    ArrayList<String> moduleNames = new ArrayList<>();
    ArrayList<Drawable> moduleImages = new ArrayList<>();
    /**
     * The same list object is handed to `lessonAdapter`, so the code clears and refills it in
     * place and then notifies the adapter.
     */
    ArrayList<Lesson> moduleData = new ArrayList<>();

    /**
     * Kept as a field so `onPause` can remove a pending status poll from `runHandler`.
     */
    Runnable waitForStatusResponse;
    Intent lessonIntent;
    /**
     * Index into `moduleNames` of the module whose lessons are shown.
     */
    int currentModule;
    /**
     * Old index minus new index: negative when moving forward to a higher module, positive when
     * moving back, zero for the same module.
     */
    int animDirection;
    /**
     * Read from `streakManager` in `onPause` just before the reminder messages are built.
     */
    int streak;

    Animation outLeftAnimation;
    Animation inRightAnimation;
    Animation inLeftAnimation;
    Animation outRightAnimation;
    Animation clickAnimation;

    StreakManager streakManager;
    Boolean bonusUnlocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_menu);
        Context context = getApplicationContext();

        // Python gets 16 modules and any other language gets 20; both branches add names and
        // images in the same order.
        if (codeLanguage.equals("python")) {

            moduleNames.add("Intro");
            moduleNames.add("Variables");
            moduleNames.add("Numbers");
            moduleNames.add("Strings");
            moduleNames.add("Logic");
            moduleNames.add("Data Structures");
            moduleNames.add("Loops");
            moduleNames.add("Functions");
            moduleNames.add("Objects (O.O.P.)");
            moduleNames.add("Errors");
            moduleNames.add("Files");
            moduleNames.add("Modules");
            moduleNames.add("Web APIs");
            moduleNames.add("Algorithms");
            moduleNames.add("Machine Learning");
            moduleNames.add("More");

            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.code_app));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.variable));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.numbers));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.string));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.logic));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.structure));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.loop));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.function));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.objects));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.warning));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.save));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.module));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.internet));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.algorithm));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.machine_learning));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.elipsis));

        } else {

            moduleNames.add("Intro");
            moduleNames.add("Variables");
            moduleNames.add("Inputs");
            moduleNames.add("Comparisons");
            moduleNames.add("Conditions");
            moduleNames.add("Loops");
            moduleNames.add("Arrays");
            moduleNames.add("Methods");
            moduleNames.add("Strings");
            moduleNames.add("Classes");
            moduleNames.add("Inheritance");
            moduleNames.add("Errors");
            moduleNames.add("Files");
            moduleNames.add("Internet");
            moduleNames.add("Data Structures");
            moduleNames.add("Scope & Access");
            moduleNames.add("Advanced O.O.P");
            moduleNames.add("Algorithms");
            moduleNames.add("Java Concepts");
            moduleNames.add("More");

            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.code_app));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.variable));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.input));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.comparison));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.decision));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.loop));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.array));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.method));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.string));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.prototyping));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.inheritance));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.warning));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.save));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.internet));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.structure));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.access));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.objects));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.algorithm));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.concept));
            moduleImages.add(ContextCompat.getDrawable(context,R.drawable.elipsis));

        }

        // Module Title Scrollview (horizontal)
        horizontalScrollView = findViewById(R.id.picker);
        moduleAdapter = new MyRecyclerViewAdapter(this, moduleNames,moduleImages);
        horizontalScrollView.setAdapter(moduleAdapter);
        horizontalScrollView.setSlideOnFling(true);

        //set transform effects on the view
        horizontalScrollView.setItemTransformer(
                new ScaleTransformer.Builder()
                        .setMaxScale(1.05f)
                        .setMinScale(0.8f)
                        .setPivotX(Pivot.X.CENTER)
                        .setPivotY(Pivot.Y.BOTTOM)
                        .build()
        );

        // Lesson Selector Scrollview (vertical)
        moduleData.addAll(levelManager.getModuleData(moduleNames.get(0)));
        verticalScrollView = findViewById(R.id.syllabus);
        verticalScrollView.setLayoutManager(new WrapContentLinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        lessonAdapter = new SyllabusRecyclerAdapter(this, moduleData);
        lessonAdapter.setClickListener(this);
        verticalScrollView.getRecycledViewPool().clear();
        verticalScrollView.setAdapter(lessonAdapter);

        // Both animation sets must exist before the item-changed listener below can call
        // `displayModuleData`.
        initSyllabusAnimations(verticalScrollView);
        initLessonClickAnimation();

        // Callback received when a new "page" (i.e. item) is picked in the DiscreteScrollView.
        horizontalScrollView.addOnItemChangedListener((holder, position) -> displayModuleData(position));

        // Python reads its own key and overrides the general one; a missing key gives -1, which
        // falls back to module 0.
        lastModuleIndex = sharedPref.getInt("lastModule", -1);
        if (codeLanguage.equals("python")) lastModuleIndex = sharedPref.getInt("lastModule-py", -1);
        if (lastModuleIndex == -1) lastModuleIndex = 0;

        Runnable resumeModule = () -> {
            try {
                horizontalScrollView.smoothScrollToPosition(lastModuleIndex);
                displayModuleData(lastModuleIndex);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        };
        // The restore runs 500 after setup rather than at once. An out-of-range saved index that
        // makes the scroll throw `IllegalArgumentException` is caught and printed.
        runHandler.postDelayed(resumeModule, 500);


        streakManager = new StreakManager(userID, getApplicationContext());
    }

    /**
     * The difference is taken before `currentModule` is overwritten. For example, moving from
     * module 3 to 5 gives -2, so the list slides off to the left and the new lessons enter from
     * the right; moving from 5 to 3 gives +2, the mirror case. Reselecting the same module gives 0
     * and plays no animation.
     */
    public void displayModuleData(int scrollToModule) {

        animDirection = currentModule - scrollToModule;
        currentModule = scrollToModule;
        moduleData.clear();
        moduleData.addAll(levelManager.getModuleData(moduleNames.get(currentModule)));

        // This reloads `moduleData` itself, or starts polling when lesson statuses are not loaded
        // yet, so completion ticks stay current.
        checkCompletedLessons();

        if (animDirection < 0) {
            verticalScrollView.startAnimation(outRightAnimation);
            lessonAdapter.notifyDataSetChanged();
        } else if (animDirection > 0) {
            verticalScrollView.startAnimation(inLeftAnimation);
            lessonAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The refresh runs on every return, such as coming back from a lesson, so newly completed
        // lessons show.
        try {
            checkCompletedLessons();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        streakManager.checkReward(getApplicationContext());

        // Bonus lessons unlock once `friend_count` reaches 2 or a purchase is recorded. Later
        // checks in `onItemClick` and `onActivityResult` use this flag.
        bonusUnlocked = sharedPref.getInt("friend_count",0) >= 2 || purchaseManager.hasPaid;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending status poll so it does not keep re-posting itself while the screen is
        // paused.
        runHandler.removeCallbacks(waitForStatusResponse);

        streak = streakManager.getStreak();
        scheduleNotificationMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // `lastModule` is always written. For Python, `lastModule-py` is also written, and
        // `onCreate` prefers that key.
        editor.putInt("lastModule", currentModule);
        if (codeLanguage.equals("python")) editor.putInt("lastModule-py", currentModule);
        editor.commit();
    }

    /**
     * Schedules three reminders under fixed ids. Only the first uses the module and streak; the
     * other two pass streak -1 and an empty module name.
     */
    public void scheduleNotificationMessages() {

        final int LESSON_REMINDER_ID = 2560;
        final int STREAK_REMINDER_ID = 2565;
        final int PROMO_REMINDER_ID = 2568;

        String message;
        // A next-module name is used only past module 1 and when a following module exists. For
        // example, Python module 2 names "Strings" (index 3); modules 0, 1 and the last get the
        // generic text.
        if (currentModule > 1 && currentModule + 1 < moduleNames.size()) {
            message = NotificationMessages.getMessage(firstName,moduleNames.get(currentModule + 1),streak);
        } else {
            message = NotificationMessages.getMessage(firstName,"",streak);
        }
        scheduleNotification(getNotification(message),88000000, LESSON_REMINDER_ID);

        message = NotificationMessages.getMessage(firstName,"",-1);
        scheduleNotification(getNotification(message),258000000, STREAK_REMINDER_ID);

        message = NotificationMessages.getMessage(firstName,"",-1);
        scheduleNotification(getNotification(message),600000000, PROMO_REMINDER_ID);
    }

    /**
     * A lesson is open when it is the first, already completed, follows a completed lesson, or has
     * id 0, and a connection is available. Short-circuiting means position 0 never reads index -1.
     */
    @Override
    public void onItemClick(View view, int position) {

        try {
            if ((position == 0 || moduleData.get(position).completed || moduleData.get(position - 1).completed
                    || moduleData.get(position).id == 0) && checkConnection()) {

                if (moduleData.get(position).metadata.contains("bonus") && !bonusUnlocked) { // Check bonus unlocked
                    showLockedContentMessage();
                } else if (creditRemaining <= 0 && (!moduleData.get(position).completed || moduleData.get(position).type.equals("program"))) {

                    if (creditManager.getState().equals("error")) {
                        showCreditRetrievalError();
                    } else {
                        showNoCreditMsg(false);
                    }

                } else {
                    // The intent must be built before the animation starts, because the click
                    // animation's end callback launches `lessonIntent`.
                    setIntentData(position);
                    ((ViewGroup)view).getChildAt(1).startAnimation(clickAnimation);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each outgoing slide chains into an incoming slide when it ends. `outRightAnimation` moves
     * the list 1000 to the left and then `inRightAnimation` brings it in from the right with
     * overshoot. `inLeftAnimation` moves it 1000 to the right and then `outLeftAnimation` brings
     * it in from the left. The outgoing slide takes 200 and the incoming one 300.
     */
    public void initSyllabusAnimations(View syllabus) {

        inRightAnimation = new TranslateAnimation(1000,0,0,0);
        outRightAnimation = new TranslateAnimation(0,-1000,0,0);
        inRightAnimation.setInterpolator(new OvershootInterpolator());
        inRightAnimation.setDuration(300);
        outRightAnimation.setDuration(200);
        outRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                syllabus.startAnimation(inRightAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        outLeftAnimation = new TranslateAnimation(-1000,0,0,0);
        inLeftAnimation = new TranslateAnimation(0,1000,0,0);
        outLeftAnimation.setInterpolator(new OvershootInterpolator());
        outLeftAnimation.setDuration(300);
        inLeftAnimation.setDuration(200);
        inLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                syllabus.startAnimation(outLeftAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * The lesson is only launched when this 200-long pulse ends, using request code 10101, which
     * `onActivityResult` checks for.
     */
    public void initLessonClickAnimation() {

        // Pivots at 0.5 relative to the view scale it around its centre, from 70% to 120%.
        clickAnimation = new ScaleAnimation(0.7f,1.2f,0.7f,1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        clickAnimation.setDuration(200);
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startActivityForResult(lessonIntent,10101);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Lesson id 16 is tested before type, so it always opens the IDE tutorial, whatever its type.
     * Other lessons pick a screen by type string and pass their content under a type-specific key.
     */
    public void setIntentData(int position) {

        if (moduleData.get(position).id == 16) {
            lessonIntent = new Intent(getApplicationContext(), IDETutorialActivity.class);
            lessonIntent.putExtra("program", moduleData.get(position).content);
        }
        else if (moduleData.get(position).type.equals("activity")) {
            lessonIntent = new Intent(getApplicationContext(), DragDropActivity.class);
            lessonIntent.putExtra("activity", moduleData.get(position).content);
        }
        else if (moduleData.get(position).type.equals("program")) {
            lessonIntent = new Intent(getApplicationContext(), IDEActivity.class);
            lessonIntent.putExtra("program", moduleData.get(position).content);
        }
        else if (moduleData.get(position).type.equals("video")) {
            lessonIntent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
            lessonIntent.putExtra("video", moduleData.get(position).content);
            lessonIntent.putExtra("title", moduleData.get(position).title);
            lessonIntent.putExtra("metadata", moduleData.get(position).metadata);

            // Video lessons also get the next video's name from `levelManager` when one exists, so
            // the player can offer it.
            String nextVideoName = levelManager.getNextVideoNames(currentModule, position);
            if (nextVideoName != null) lessonIntent.putExtra("next_video", nextVideoName);
        }
        else if (moduleData.get(position).type.equals("document")) {
            // A document whose metadata mentions "certificate" opens the certificate screen with
            // overall completion and the user's name instead of a text reader.
            if (moduleData.get(position).metadata.contains("certificate")) {
                lessonIntent = new Intent(getApplicationContext(), CertificateActivity.class);
                lessonIntent.putExtra("completedPercent", levelManager.getCompletionPercent());
                lessonIntent.putExtra("user_id", userID);
                lessonIntent.putExtra("full_name", firstName + " " + lastName);
            } else {
                lessonIntent = new Intent(getApplicationContext(), DocReaderActivity.class);
                lessonIntent.putExtra("document", moduleData.get(position).content);
            }
        }
        else if (moduleData.get(position).type.equals("activity2")) {
            lessonIntent = new Intent(getApplicationContext(), FillInBlankActivity.class);
            lessonIntent.putExtra("activity", moduleData.get(position).content);
        }
        else if (moduleData.get(position).type.equals("project")) {
            lessonIntent = new Intent(getApplicationContext(), ProjectActivity.class);
            lessonIntent.putExtra("video", moduleData.get(position).content);
        }

        // These extras are added for every lesson type. `lesson` is returned in the result so
        // `onActivityResult` knows which row finished.
        lessonIntent.putExtra("lesson", position);
        lessonIntent.putExtra("module", currentModule);
        lessonIntent.putExtra("userID", userID);
        lessonIntent.putExtra("lessonID", moduleData.get(position).id);

    }


    /**
     * When statuses are already held, the list is reloaded at once. Otherwise a fetch is
     * requested, the spinner is shown and the runnable polls every 500 until `statusesReady`.
     */
    public void checkCompletedLessons() {

        if (levelManager.completedLessons == null) {
            // Polls until the lesson statuses have been fetched
            waitForStatusResponse = new Runnable() {

                @Override
                public void run() {

                    // The flag is reset after use, so a later poll cycle waits for a fresh
                    // response instead of reusing this one.
                    if (levelManager.statusesReady) {
                        moduleData.clear();
                        moduleData.addAll(levelManager.getModuleData(moduleNames.get(currentModule)));
                        lessonAdapter.notifyDataSetChanged();
                        levelManager.statusesReady = false;
                        findViewById(R.id.progressBarLessonMenu).setVisibility(View.GONE);

                    } else {
                        runHandler.postDelayed(this,500);
                    }
                }
            };

            levelManager.getCompletedLessons();
            findViewById(R.id.progressBarLessonMenu).setVisibility(View.VISIBLE);
            // The first check runs synchronously; only later checks are posted through
            // `runHandler`.
            waitForStatusResponse.run();

        } else {
            moduleData.clear();
            moduleData.addAll(levelManager.getModuleData(moduleNames.get(currentModule)));
            lessonAdapter.notifyDataSetChanged();
            findViewById(R.id.progressBarLessonMenu).setVisibility(View.GONE);
        }

    }


    /**
     * Offers two ways to unlock bonus content: "Invite Friends" opens the referral screen, and
     * "Upgrade" launches the purchase flow through `purchaseResultLauncher` and closes the dialog.
     */
    public void showLockedContentMessage() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You can unlock all exclusive content by upgrading or referring two friends")
                .setTitle("This bonus content requires an upgrade")
                .setNeutralButton("Invite Friends",(d,i) -> {
                    Intent referIntent = new Intent(getApplicationContext(), ReferFriendActivity.class);
                    referIntent.putExtra("userID", userID);
                    startActivity(referIntent);

                }).setPositiveButton("Upgrade ",(d,i) -> {
                    Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class);
                    intent.putExtra("userID", userID);
                    intent.putExtra("name", firstName);
                    intent.putExtra("email", email);
                    purchaseResultLauncher.launch(intent);
                    dialog.dismiss();
        });
        dialog = builder.create();
        dialog.show();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only results from lessons started with code 10101 that returned OK and data are handled.
        if (requestCode == 10101 && resultCode == RESULT_OK && data != null) {

            int lesson = data.getExtras().getInt("lesson");
            boolean updateCompletion = data.getExtras().getBoolean("pass");

            // Completion is recorded only for a passed lesson with a real id inside the current
            // list. Any other result returns here, so no auto-advance or module change follows.
            if (lesson < moduleData.size() && moduleData.get(lesson).id != 0 && updateCompletion) {
                levelManager.setLessonComplete(moduleData.get(lesson).id);
                checkCompletedLessons();
            } else {
                return;
            }

            int nextLesson = lesson + 1;

            // The next lesson in the module starts straight away, skipping the click animation.
            // The bonus lock is still checked, and credit must be positive and not equal to
            // `LOW_CREDIT_NUM + 1`.
            if (nextLesson < moduleData.size() && checkConnection()) {

                if (moduleData.get(nextLesson).metadata.contains("bonus") && !bonusUnlocked) {
                    showLockedContentMessage();
                } else if (creditManager.remaining != LOW_CREDIT_NUM + 1 && creditManager.remaining > 0) {
                    setIntentData(nextLesson);
                    startActivityForResult(lessonIntent, 10101);
                }
            }

            // True when the finished lesson was the last row of the module.
            if (nextLesson == moduleData.size()) {

                if (currentModule >= 1) {

                    // The credit remainder picks a follow-up screen after modules from index 1 on:
                    // 0 opens the rating screen, and 1 opens the post summary. For example, 7
                    // credits gives 7 % 3 = 1, the summary; a remainder of 2 opens neither.
                    if (creditRemaining % 3 == 0) {
                        Intent rateIntent = new Intent(getApplicationContext(), RateActivity.class);
                        rateIntent.putExtra("lesson", moduleNames.get(currentModule));
                        rateIntent.putExtra("userID", userID);
                        rateIntent.putExtra("name", (firstName + " " + lastName).trim());
                        rateIntent.putExtra("email", email);
                        rateIntent.putExtra("isVIP", purchaseManager.hasPaid);
                        startActivity(rateIntent);
                    }
                    else if (creditRemaining % 3 == 1) {
                        Intent postIntent = new Intent(getApplicationContext(), PostSummaryActivity.class);
                        postIntent.putExtra("module", moduleNames.get(currentModule));
                        postIntent.putExtra("userID", userID);
                        postIntent.putExtra("name", firstName);
                        startActivity(postIntent);
                    }
                }

                levelManager.setCompletionProgress(currentModule, moduleNames.get(currentModule), bonusUnlocked);

                // Unless this is the final module, the lesson list is scrolled to the top and the
                // carousel and list move on to the next module.
                if (currentModule < moduleNames.size() - 1) {
                    try {
                        verticalScrollView.smoothScrollToPosition(0);
                        horizontalScrollView.smoothScrollToPosition(currentModule + 1);
                        displayModuleData(currentModule + 1);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (moduleData.size() > 3 && nextLesson == moduleData.size() - 2 && creditRemaining % 3 == 2
                    && currentModule >= 1 && !moduleData.get(nextLesson).type.equals("video")) {

                Intent postIntent = new Intent(getApplicationContext(), PostSummaryActivity.class);
                postIntent.putExtra("module", moduleNames.get(currentModule));
                postIntent.putExtra("userID", userID);
                postIntent.putExtra("name", firstName);
                postIntent.putExtra("getPostOnly", true);
                startActivity(postIntent);
            }
        }
    }


}
