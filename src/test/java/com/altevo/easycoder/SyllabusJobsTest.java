/*
 * Drives MenuLessonActivity and the screens it leads to (lessons, rating, posts, referrals,
 * reminders) under Robolectric against the backend reached through AppHost, and checks
 * LevelManager and StreakManager directly. Each test gets a fresh random user. seed writes the
 * user's completed lessons and credits, and lessonMenu opens the lesson screen on a chosen module
 * and waits until statuses and credits have loaded. row, tap and pass then act on syllabus rows as
 * a user and a finished lesson would. Which screen follows a passed lesson depends on the seeded
 * credits modulo 3, so tests pick 18, 19 or 20. Backend effects are read back through state,
 * backendState and likesOf inside eventually or waitFor, because the app sends them in the
 * background.
 */
package com.altevo.easycoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

/** The syllabus (progress, locks), rating, posts, reminders, streak, the bonus lock, and the LevelManager rules. */
@RunWith(RobolectricTestRunner.class)
public class SyllabusJobsTest {
    /**
     * Path prefix shared by the app-facing backend scripts the tests call.
     */
    static final String DB = "/ezcoder/app/code-database/";
    /**
     * The test's current user, set in setUp and replaced partway through the posts test.
     */
    String user;

    @Before
    public void setUp() {
        AppHost.boot();
        user = newUser();
    }

    /**
     * The random suffix keeps each user's backend records apart from those of other tests.
     */
    static String newUser() {
        return "syllabus-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Backend state: the lessons the user completed (given as ids) and the day's credits. */
    static void seed(String user, int credits, String... completedIds) {
        // Each id is recorded as completed the way the app records a passed lesson, then max and
        // current credits are both set to the given count.
        for (String id : completedIds) AppHost.backend(DB + "lesson_complete.php", "user_id", user, "lesson_id", id);
        AppHost.backend("/admin/credits", "user_id", user, "max", "" + credits, "current", "" + credits);
    }

    /** The lesson screen as MenuHomeActivity.prepareLessonDisplay starts it, on the module last left at. */
    static ActivityController<MenuLessonActivity> lessonMenu(String user, int lastModule) {
        // The lesson screen reads the last module from settings under lastModule-py, so it is
        // written before the activity starts.
        AppHost.app().getSharedPreferences("settings", 0).edit().putInt("lastModule-py", lastModule).commit();
        Intent i = new Intent(AppHost.app(), MenuLessonActivity.class)
                .putExtra("personGivenName", "Ann").putExtra("personFamilyName", "Lee")
                .putExtra("personEmail", user + "@example.com").putExtra("personId", user).putExtra("personPhoto", "");
        ActivityController<MenuLessonActivity> c = Robolectric.buildActivity(MenuLessonActivity.class, i).setup();
        MenuLessonActivity a = c.get();
        // Ready once completedLessons is non-null and the credit manager reports done, within 10
        // s.
        AppHost.waitFor(() -> a.levelManager.completedLessons != null && a.creditManager.getState().equals("done"), 10000);
        AppHost.settle(700); // the last module comes back after 500 ms
        return c;
    }

    static RecyclerView.ViewHolder row(MenuLessonActivity a, int pos) {
        // Rows off screen have no holder, so the list is scrolled there and given time to lay out;
        // the second lookup can still return null.
        if (a.verticalScrollView.findViewHolderForAdapterPosition(pos) == null) { // below the screen: scroll
            a.verticalScrollView.scrollToPosition(pos);
            AppHost.settle(100);
        }
        return a.verticalScrollView.findViewHolderForAdapterPosition(pos);
    }

    static String title(MenuLessonActivity a, int pos) {
        return ((TextView) row(a, pos).itemView.findViewById(R.id.sylTitleText)).getText().toString();
    }

    /**
     * A row counts as checked only when its status image was created from the checked drawable.
     */
    static boolean checked(MenuLessonActivity a, int pos) {
        ImageView v = row(a, pos).itemView.findViewById(R.id.sylStatusImg);
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.checked;
    }

    /** Taps a syllabus row; returns the lesson it started for result, or null. */
    static ShadowActivity.IntentForResult tap(MenuLessonActivity a, int pos) {
        while (shadowOf(a).getNextStartedActivityForResult() != null) ; // the app's list of starts is shared
        // The click is followed by a 400 ms settle for the animation; a null result means the tap
        // was refused, as for a locked row.
        row(a, pos).itemView.performClick();
        AppHost.settle(400); // the click animation, then startActivityForResult
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** What a lesson returns when passed (every lesson activity puts these). */
    static void pass(MenuLessonActivity a, ShadowActivity.IntentForResult r) {
        // The result carries the current module, the lesson number the tap sent (-1 if it sent
        // none) and pass true.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("module", a.currentModule)
                .putExtra("lesson", r.intent.getIntExtra("lesson", -1)).putExtra("pass", true));
        AppHost.settle(300);
    }

    /** Waits until the backend (or the app) shows what cond checks. */
    static void eventually(java.util.concurrent.Callable<Boolean> cond) {
        // An exception counts as not yet, so a missing key or an unfinished backend write only
        // prolongs the wait, up to 5 s.
        AppHost.waitFor(() -> {
            try { return cond.call(); } catch (Exception e) { return false; }
        }, 5000);
    }

    /**
     * Throws while the backend has no entry for the user, which eventually treats as not yet.
     */
    static JSONObject state(String user) throws Exception {
        return new JSONObject(AppHost.backend("/admin/state")).getJSONObject("users").getJSONObject(user);
    }

    /**
     * Gives an empty string when no dialog is showing, so assertion messages stay readable.
     */
    static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void syllabusShowsProgressRestoresTheModuleAndRecordsACompletedLesson() throws Exception {
        // With 18 credits and lesson id 2 done, the first row shows checked and the second does
        // not.
        seed(user, 18, "2");
        MenuLessonActivity a = lessonMenu(user, 1).get();
        // The horizontal list holds sixteen modules.
        assertEquals(16, a.horizontalScrollView.getAdapter().getItemCount());
        assertEquals("Variables", title(a, 0));
        assertTrue(checked(a, 0));
        assertFalse(checked(a, 1));
        // Row 1 follows a completed lesson, so it opens: a drag-and-drop lesson on variable-types.
        ShadowActivity.IntentForResult r = tap(a, 1);
        assertEquals(DragDropActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("variable-types", r.intent.getStringExtra("activity"));
        pass(a, r);
        assertTrue(checked(a, 1));
        // Passing marks the row done at once and starts the next row's lesson, a fill-in-blank
        // one.
        assertEquals(FillInBlankActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The backend then holds two completed ids, with the new id 3 after the seeded 2.
        eventually(() -> state(user).getJSONArray("completed").length() == 2);
        assertEquals("3", state(user).getJSONArray("completed").getString(1));
    }

    @Test
    public void finishingAModuleRecordsProgressAndMovesToTheNextModule() throws Exception {
        seed(user, 19, "2", "3", "4"); // 19 % 3 == 1: the summary post prompt
        MenuLessonActivity a = lessonMenu(user, 1).get();
        // Row 3, the module's last lesson, opens a document; passing it starts the summary post
        // for Variables.
        ShadowActivity.IntentForResult r = tap(a, 3);
        assertEquals(DocReaderActivity.class.getName(), r.intent.getComponent().getClassName());
        pass(a, r);
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(PostSummaryActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("Variables", post.getStringExtra("module"));
        // The screen then moves to the next module, whose first row is Add Two Numbers.
        AppHost.settle(700);
        assertEquals("Add Two Numbers", title(a, 0));
        eventually(() -> !state(user).isNull("progress"));
        JSONObject progress = state(user).getJSONObject("progress");
        // Four of 21 counted lessons in whole percent: 400 / 21 = 19.
        assertEquals(4 * 100 / 21, progress.getInt("progress")); // ids 2-5 of the 21 counted lessons
        assertEquals("Variables", progress.getString("last_module"));
    }

    @Test
    public void lockRules() {
        seed(user, 20);
        ActivityController<MenuLessonActivity> c = lessonMenu(user, 1);
        MenuLessonActivity a = c.get();
        assertNull(tap(a, 2)); // neither it nor the one before is completed
        // A locked row is drawn at half opacity.
        assertEquals(0.5f, row(a, 2).itemView.findViewById(R.id.sylCardView).getAlpha(), 0.01);
        assertEquals(VideoPlayerActivity.class.getName(), tap(a, 0).intent.getComponent().getClassName()); // the first
        // Scrolling the module list back to its start shows the introduction module, whose second
        // row is lesson id 0.
        a.horizontalScrollView.smoothScrollToPosition(0);
        AppHost.settle(1000);
        assertEquals("Welcome to Python", title(a, 1));
        ShadowActivity.IntentForResult r = tap(a, 1); // id 0: open although lesson 0 is not done
        assertEquals("code-film1", r.intent.getStringExtra("video"));
        pass(a, r);
        assertNull(shadowOf(a).getNextStartedActivityForResult()); // id 0 is never recorded
        assertFalse(checked(a, 1));
        c.pause().stop().destroy();

        String poor = newUser();
        // A second user with lesson 2 done but no credits; the dialog left open by lessonMenu is
        // dismissed first.
        seed(poor, 0, "2");
        a = lessonMenu(poor, 1).get();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(VideoPlayerActivity.class.getName(), tap(a, 0).intent.getComponent().getClassName()); // done: rewatch
        assertNull(tap(a, 1)); // no credits for a new lesson
        assertTrue(dialogText(), dialogText().contains("credits"));
    }

    @Test
    public void bonusLessonIsLockedUntilTwoFriendsJoinOrAPurchase() throws Exception {
        // Module 8 with lesson 14 done makes row 1, marked [BONUS], the next lesson. Without two
        // friends or a purchase its tap is refused with an upgrade dialog.
        seed(user, 20, "14");
        ActivityController<MenuLessonActivity> c = lessonMenu(user, 8);
        MenuLessonActivity a = c.get();
        assertTrue(((TextView) row(a, 1).itemView.findViewById(R.id.sylDescText)).getText().toString().startsWith("[BONUS] "));
        assertNull(tap(a, 1));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Upgrade ", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Invite Friends
        AppHost.settle(100);
        Intent refer = shadowOf(a).getNextStartedActivity();
        assertEquals(ReferFriendActivity.class.getName(), refer.getComponent().getClassName());
        String code = state(user).getString("referral_code");
        // Two new users enter this user's referral code; the referral screen then saves the count
        // 2 as friend_count.
        for (int i = 0; i < 2; i++)
            AppHost.backend(DB + "update_promocode.php", "user_id", newUser(), "promocode", code);
        // The lesson screen is paused while the referral screen runs and resumed afterwards, so
        // its resume sees the new friend_count.
        c.pause();
        ActivityController<ReferFriendActivity> friends = Robolectric.buildActivity(ReferFriendActivity.class, refer).setup();
        AppHost.waitFor(() -> AppHost.app().getSharedPreferences("settings", 0).getInt("friend_count", 0) == 2, 5000);
        friends.pause().stop().destroy();
        c.resume();
        AppHost.settle(300);
        assertEquals("objects-extra", tap(a, 1).intent.getStringExtra("video"));

        String paid = newUser(); // or a purchase
        seed(paid, 20, "14");
        // friend_count is reset so that only the purchase can unlock the bonus lesson for the
        // second user.
        AppHost.app().getSharedPreferences("settings", 0).edit().putInt("friend_count", 0).commit();
        AppHost.backend(DB + "add_purchase.php", "user_id", paid, "item", "tier2", "order_id", "GPA." + paid);
        c = lessonMenu(paid, 8);
        c.pause().resume(); // the purchase look-up answers after the first resume
        assertEquals("objects-extra", tap(c.get(), 1).intent.getStringExtra("video"));
    }

    @Test
    public void levelManagerParsingCompletionPercentAndNextVideo() throws Exception {
        LevelManager lm = new LevelManager(newUser(), AppHost.app());
        // The Strings module's first lesson parses into title, id 7, type video, content
        // strings-intro and metadata landscape.
        Lesson l = lm.getModuleData("Strings").get(0);
        assertEquals("Strings", l.title);
        assertEquals(7, l.id);
        assertEquals("video", l.type);
        assertEquals("strings-intro", l.content);
        assertEquals("landscape", l.metadata); // the trailing " <:>" is cut
        assertEquals("Certificate", lm.getModuleData("No such module").get(0).title); // falls to the last
        assertEquals(-1, lm.getCompletionPercent()); // statuses not yet fetched
        // Set directly to skip the fetch; each id sits between commas, at both ends as well.
        lm.completedLessons = ",12,";
        assertTrue(lm.getModuleData("Loops").get(1).completed);
        assertFalse(lm.getModuleData("Variables").get(0).completed); // 2 is not a match inside 12
        // One lesson out of 21 in integer percent: 100 / 21 = 4.
        assertEquals(100 / 21, lm.getCompletionPercent()); // 1 of the 21 lessons (no id 0, no bonus)
        lm.completedLessons = ",12,12,15,"; // a redone lesson counts once, the bonus lesson 15 not at all
        assertEquals(100 / 21, lm.getCompletionPercent());
        // Lesson index 0 of module 1 yields the next module's first video; module 15 has no next
        // video, so the result is null.
        assertEquals("strings-intro", lm.getNextVideoNames(1, 0)); // next module's first lesson
        assertEquals("calculator-project", lm.getNextVideoNames(6, 0));
        assertNull(lm.getNextVideoNames(15, 0));
        String[] got = new String[1]; // two downloads at once: each call gets its own file
        Thread other = new Thread(() -> got[0] = lm.getData(LevelManager.DataType.PROGRAM, "hello-world"));
        other.start();
        String mine = lm.getData(LevelManager.DataType.PROGRAM, "add-numbers");
        other.join();
        // Each download is compared with its file under the backend's content folder, with the
        // lines joined without newlines, so swapped or mixed results would differ.
        java.nio.file.Path programs = java.nio.file.Paths.get("stubs/backend/content/ezcoder/programs/python");
        assertEquals(String.join("", java.nio.file.Files.readAllLines(programs.resolve("hello-world.json"))), got[0]);
        assertEquals(String.join("", java.nio.file.Files.readAllLines(programs.resolve("add-numbers.json"))), mine);
    }

    /** Finishes the last lesson of the Variables module with the given credits; returns what it started. */
    Intent finishVariables(int credits) {
        // With lessons 2 to 4 done, row 3 is the open last lesson of Variables; passing it starts
        // whatever screen the credits modulo 3 choose.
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
        // The array maps a star count of 1 to 5 to its button; index 0 is a placeholder, so only 1
        // to 5 are valid.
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
        // Two stars open a message screen asking why, carrying the user id, and close the rating
        // screen.
        Intent msg = shadowOf(low).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), msg.getComponent().getClassName());
        assertTrue(msg.getStringExtra("title").startsWith("You gave the Variables lessons a low rating."));
        assertEquals(user, msg.getStringExtra("user_id"));
        assertTrue(low.isFinishing());
        // The backend keys ratings as the user id, a bar, then py- and the module name.
        eventually(() -> backendState().getJSONObject("ratings").optInt(user + "|py-Variables") == 2);

        // Five stars ask for a store review. Choosing Never closes the rating, and a later
        // five-star rating closes at once without asking.
        RateActivity top = rate(i, 5);
        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(store.isShowing());
        store.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Never
        AppHost.settle(100);
        assertTrue(top.isFinishing());
        RateActivity again = rate(i, 5);
        assertTrue(again.isFinishing()); // not asked again
        eventually(() -> backendState().getJSONObject("ratings").optInt(user + "|py-Variables") == 5);
    }

    @Test
    public void postsAreWrittenShownLikedAndUnliked() throws Exception {
        String other = newUser(), author = "Bo " + other;
        int n = Math.max(3, new JSONObject(AppHost.backend(DB + "get_post.php", "user_id", other, "lang", "python",
                "module", "Variables")).optInt("likes")); // as many as the most liked so far: then the newest wins
        String postId = new JSONObject(AppHost.backend(DB + "update_posts.php", "user_id", other, "author", author,
                "message", "Names that hold values", "language", "python", "module", "Variables")).getString("id");
        // n likes from fresh users make this post at least as liked as any other, so it is the
        // post the popular-post screen fetches later.
        for (int k = 0; k < n; k++)
            AppHost.backend(DB + "update_likes.php", "user_id", newUser(), "post_id", postId, "action", "add");

        Intent i = finishVariables(19); // 19 % 3 == 1: the summary post prompt
        assertEquals(PostSummaryActivity.class.getName(), i.getComponent().getClassName());
        PostSummaryActivity empty = Robolectric.buildActivity(PostSummaryActivity.class, i).setup().get();
        // The post button is closeBtn; pressed with an empty box, it only changes the hint and
        // stays enabled.
        android.view.View post = empty.findViewById(R.id.closeBtn);
        post.performClick();
        AppHost.settle(500);
        assertEquals("You didn't enter anything", ((EditText) empty.findViewById(R.id.msgBox)).getHint().toString());
        assertTrue(post.isEnabled()); // still the empty form, ready to post

        PostSummaryActivity a = Robolectric.buildActivity(PostSummaryActivity.class, i).setup().get();
        ((EditText) a.findViewById(R.id.msgBox)).setText("A variable is a name for a value");
        a.findViewById(R.id.closeBtn).performClick();
        // After posting, the screen shows the seeded post for the module, with its author, text
        // and n likes.
        AppHost.waitFor(() -> a.findViewById(R.id.authorTextView) != null, 5000);
        assertEquals(author, ((TextView) a.findViewById(R.id.authorTextView)).getText().toString());
        assertEquals("Names that hold values", ((TextView) a.findViewById(R.id.postTextView)).getText().toString());
        assertTrue("the author has no photo: the screen stops waiting for one", AppHost.quiet());
        TextView likes = a.findViewById(R.id.likesCountText);
        assertEquals("" + n, likes.getText().toString());
        // Each like tap updates the count on screen at once and then on the backend; a second tap
        // takes the like back.
        a.findViewById(R.id.imageButtonLike).performClick();
        assertEquals("" + (n + 1), likes.getText().toString());
        AppHost.waitFor(() -> likesOf(postId) == n + 1, 5000);
        a.findViewById(R.id.imageButtonLike).performClick();
        assertEquals("" + n, likes.getText().toString());
        AppHost.waitFor(() -> likesOf(postId) == n, 5000);
        assertTrue(AppHost.backend("/admin/state").contains("A variable is a name for a value"));

        user = newUser(); // the popular post: offered after the third-to-last lesson with credits % 3 == 2
        seed(user, 20, "2");
        MenuLessonActivity menu = lessonMenu(user, 1).get();
        pass(menu, tap(menu, 1));
        Intent popular = shadowOf(menu).getNextStartedActivity();
        // This start only fetches a post to show (getPostOnly), and its author is the one seeded
        // above.
        assertTrue(popular.getBooleanExtra("getPostOnly", false));
        PostSummaryActivity p = Robolectric.buildActivity(PostSummaryActivity.class, popular).setup().get();
        AppHost.waitFor(() -> p.findViewById(R.id.authorTextView) != null
                && ((TextView) p.findViewById(R.id.authorTextView)).getText().length() > 0, 5000);
        assertEquals(author, ((TextView) p.findViewById(R.id.authorTextView)).getText().toString());
    }

    /**
     * Returns the post's likes from /admin/state, or -1 when the post is absent or the state can't
     * be read; ids are compared as strings whatever their JSON type.
     */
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
        // Pausing the lesson screen schedules three alarms, whose delays in milliseconds are
        // checked below within 5 s of now.
        c.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        long now = SystemClock.elapsedRealtime();
        long[] delays = {88000000L, 258000000L, 600000000L};
        for (int n = 0; n < 3; n++) assertEquals(delays[n], scheduled.get(n).triggerAtTime - now, 5000);
        // Firing the first alarm posts notification 2560 on the receiver's channel, with a title
        // inviting the user to learn and a tap that opens LoginActivity.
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

        c.get().scheduleNotification(c.get().getNotification("Loops are next"), 1000, 2560); // a later visit's reminder
        // Only alarms due within a second are fired, so the other reminders stay pending.
        for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms())
            if (s.triggerAtTime - SystemClock.elapsedRealtime() <= 1000) alarms.fireAlarm(s);
        AppHost.settle(100);
        assertEquals("Loops are next", shadowOf(nm).getNotification(2560).extras.getString(Notification.EXTRA_TEXT));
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
        // The seventh day adds 10 credits to the seeded 20, giving 30.
        eventually(() -> state(user).getJSONObject("credits").getInt("current") == 30);

        StreakManager s = new StreakManager(user, AppHost.app());
        s.checkReward(AppHost.app()); // the same day again: no change
        assertEquals(7, s.getStreak());
        // With a two-day gap, a newly loaded manager reports 0, and the next check starts a new
        // streak at 1.
        prefs.edit().putInt("streak", 9).putLong("lastDay", today - 2).commit(); // a day was missed
        s = new StreakManager(user, AppHost.app());
        assertEquals(0, s.getStreak());
        s.checkReward(AppHost.app());
        assertEquals(1, s.getStreak());
    }
}
