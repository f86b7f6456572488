package com.altevo.easycoder;

import static com.altevo.easycoder.LessonJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 34, 35, 37, 39: the prompts at the end of a module, reminders and the streak. */
@RunWith(RobolectricTestRunner.class)
public class ProgressJobsTest {
    String user;

    @Before
    public void setUp() {
        AppHost.boot();
        user = newUser();
    }

    @After
    public void tearDown() {
        AppHost.leave();
    }

    /** Finishes the last lesson of the Variables module with the given credits; returns what it started. */
    Intent finishVariables(int credits) {
        seed(user, credits, "2", "3", "4");
        MenuLessonActivity menu = lessonMenu(user, 1).get();
        pass(menu, tap(menu, 3));
        return shadowOf(menu).getNextStartedActivity();
    }

    static JSONObject backendState() throws Exception {
        return new JSONObject(AppHost.backend("/admin/state"));
    }

    static RateActivity rate(Intent i, int stars) {
        RateActivity a = Robolectric.buildActivity(RateActivity.class, i).setup().get();
        a.findViewById(new int[]{0, R.id.rate1, R.id.rate2, R.id.rate3, R.id.rate4, R.id.rate5}[stars]).performClick();
        a.findViewById(R.id.btnRateOk).performClick();
        return a;
    }

    @Test
    public void ratingAfterAModuleIsRecordedLowOnesAskWhyAndFiveStarsAskForAStoreReviewOnce() throws Exception {
        Intent i = finishVariables(18); // 18 % 3 == 0: the rating prompt
        assertEquals(RateActivity.class.getName(), i.getComponent().getClassName());
        RateActivity low = rate(i, 2);
        assertEquals("Rate the Variables lessons", ((TextView) low.findViewById(R.id.rateTitle)).getText().toString());
        Intent msg = shadowOf(low).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), msg.getComponent().getClassName());
        assertTrue(msg.getStringExtra("title").startsWith("You gave the Variables lessons a low rating."));
        assertEquals(user, msg.getStringExtra("user_id"));
        assertTrue(low.isFinishing());
        AppHost.waitFor(() -> {
            try { return backendState().getJSONObject("ratings").optInt(user + "|py-Variables") == 2; } catch (Exception e) { return false; }
        }, 5000);

        RateActivity top = rate(i, 5);
        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(store.isShowing());
        store.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Never
        AppHost.settle(100);
        assertTrue(top.isFinishing());
        RateActivity again = rate(i, 5);
        assertTrue(again.isFinishing()); // not asked again
        AppHost.waitFor(() -> {
            try { return backendState().getJSONObject("ratings").optInt(user + "|py-Variables") == 5; } catch (Exception e) { return false; }
        }, 5000);
    }

    @Test
    public void postsAreWrittenShownLikedAndUnliked() throws Exception {
        String other = newUser(), author = "Bo " + other;
        AppHost.backend(LessonJobsTest.DB + "update_posts.php", "user_id", other, "author", author,
                "message", "Names that hold values", "language", "python", "module", "Variables");
        String postId = new JSONObject(AppHost.backend(LessonJobsTest.DB + "get_post.php", "user_id", user,
                "lang", "python", "module", "Variables")).getString("id");
        for (int n = 0; n < 3; n++)
            AppHost.backend(LessonJobsTest.DB + "update_likes.php", "user_id", newUser(), "post_id", postId, "action", "add");

        Intent i = finishVariables(19); // 19 % 3 == 1: the summary post prompt
        assertEquals(PostSummaryActivity.class.getName(), i.getComponent().getClassName());
        PostSummaryActivity empty = Robolectric.buildActivity(PostSummaryActivity.class, i).setup().get();
        empty.findViewById(R.id.closeBtn).performClick();
        assertEquals("You didn't enter anything", ((EditText) empty.findViewById(R.id.msgBox)).getHint().toString());

        PostSummaryActivity a = Robolectric.buildActivity(PostSummaryActivity.class, i).setup().get();
        ((EditText) a.findViewById(R.id.msgBox)).setText("A variable is a name for a value");
        a.findViewById(R.id.closeBtn).performClick();
        AppHost.waitFor(() -> a.findViewById(R.id.authorTextView) != null, 5000);
        assertEquals(author, ((TextView) a.findViewById(R.id.authorTextView)).getText().toString());
        assertEquals("Names that hold values", ((TextView) a.findViewById(R.id.postTextView)).getText().toString());
        TextView likes = a.findViewById(R.id.likesCountText);
        assertEquals("3", likes.getText().toString());
        a.findViewById(R.id.imageButtonLike).performClick();
        assertEquals("4", likes.getText().toString());
        AppHost.waitFor(() -> likesOf(postId) == 4, 5000);
        a.findViewById(R.id.imageButtonLike).performClick();
        assertEquals("3", likes.getText().toString());
        AppHost.waitFor(() -> likesOf(postId) == 3, 5000);
        assertTrue(AppHost.backend("/admin/state").contains("A variable is a name for a value"));

        user = newUser(); // the popular post: offered after the third-to-last lesson with credits % 3 == 2
        seed(user, 20, "2");
        MenuLessonActivity menu = lessonMenu(user, 1).get();
        pass(menu, tap(menu, 1));
        Intent popular = shadowOf(menu).getNextStartedActivity();
        assertTrue(popular.getBooleanExtra("getPostOnly", false));
        PostSummaryActivity p = Robolectric.buildActivity(PostSummaryActivity.class, popular).setup().get();
        AppHost.waitFor(() -> p.findViewById(R.id.authorTextView) != null
                && ((TextView) p.findViewById(R.id.authorTextView)).getText().length() > 0, 5000);
        assertEquals(author, ((TextView) p.findViewById(R.id.authorTextView)).getText().toString());
    }

    static int likesOf(String postId) {
        try {
            org.json.JSONArray posts = backendState().getJSONArray("posts");
            for (int n = 0; n < posts.length(); n++)
                if (String.valueOf(posts.getJSONObject(n).get("id")).equals(postId)) return posts.getJSONObject(n).getInt("likes");
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    @Test
    public void leavingTheLessonScreenSchedulesThreeRemindersThatPostAndOpenTheApp() {
        seed(user, 20);
        ActivityController<MenuLessonActivity> c = lessonMenu(user, 1);
        c.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        long now = SystemClock.elapsedRealtime();
        long[] delays = {88000000L, 258000000L, 600000000L};
        for (int n = 0; n < 3; n++) assertEquals(delays[n], scheduled.get(n).triggerAtTime - now, 5000);
        alarms.fireAlarm(scheduled.get(0));
        AppHost.settle(100);
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(2560);
        assertNotNull(n);
        assertEquals(NotificationReceiver.CHANNEL_ID, n.getChannelId());
        assertNotNull(nm.getNotificationChannel(NotificationReceiver.CHANNEL_ID));
        assertEquals("Let's learn some new code", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
    }

    @Test
    public void streakCountsConsecutiveDaysAndRewardsTheSeventh() throws Exception {
        seed(user, 20);
        SharedPreferences prefs = AppHost.app().getSharedPreferences("streakManager", 0);
        lessonMenu(user, 1).pause(); // today is recorded
        long today = prefs.getLong("lastDay", -1);
        assertEquals(1, prefs.getInt("streak", 0));
        prefs.edit().putInt("streak", 6).putLong("lastDay", today - 1).commit(); // six days in a row until yesterday
        MenuLessonActivity a = lessonMenu(user, 1).pause().get();
        assertEquals(7, a.streak); // handed to the reminder texts
        assertTrue(ShadowToast.getTextOfLatestToast().contains("7 day streak! You earned 10 bonus credits"));
        AppHost.waitFor(() -> {
            try { return state(user).getJSONObject("credits").getInt("current") == 30; } catch (Exception e) { return false; }
        }, 5000);

        StreakManager s = new StreakManager(user, AppHost.app());
        s.checkReward(AppHost.app()); // the same day again: no change
        assertEquals(7, s.getStreak());
        prefs.edit().putInt("streak", 9).putLong("lastDay", today - 2).commit(); // a day was missed
        s = new StreakManager(user, AppHost.app());
        assertEquals(0, s.getStreak());
        s.checkReward(AppHost.app());
        assertEquals(1, s.getStreak());
    }
}
