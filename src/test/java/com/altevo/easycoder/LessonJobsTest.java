package com.altevo.easycoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** Job 12 (syllabus, progress, locks) and job 41 (bonus lock), and the LevelManager rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LessonJobsTest {
    static final String DB = "/ezcoder/app/code-database/";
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

    static String newUser() {
        return "j6-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Backend state: the lessons the user completed (given as ids) and the day's credits. */
    static void seed(String user, int credits, String... completedIds) {
        for (String id : completedIds) AppHost.backend(DB + "lesson_complete.php", "user_id", user, "lesson_id", id);
        AppHost.backend("/admin/credits", "user_id", user, "max", "" + credits, "current", "" + credits);
    }

    /** The lesson screen as MenuHomeActivity.prepareLessonDisplay starts it, on the module last left at. */
    static ActivityController<MenuLessonActivity> lessonMenu(String user, int lastModule) {
        AppHost.app().getSharedPreferences("settings", 0).edit().putInt("lastModule-py", lastModule).commit();
        Intent i = new Intent(AppHost.app(), MenuLessonActivity.class)
                .putExtra("personGivenName", "Ann").putExtra("personFamilyName", "Lee")
                .putExtra("personEmail", user + "@example.com").putExtra("personId", user).putExtra("personPhoto", "");
        ActivityController<MenuLessonActivity> c = Robolectric.buildActivity(MenuLessonActivity.class, i).setup();
        MenuLessonActivity a = c.get();
        AppHost.waitFor(() -> a.levelManager.completedLessons != null && a.creditManager.getState().equals("done"), 10000);
        AppHost.settle(700); // the last module comes back after 500 ms
        return c;
    }

    static RecyclerView.ViewHolder row(MenuLessonActivity a, int pos) {
        if (a.verticalScrollView.findViewHolderForAdapterPosition(pos) == null) { // below the screen: scroll
            a.verticalScrollView.scrollToPosition(pos);
            AppHost.settle(100);
        }
        return a.verticalScrollView.findViewHolderForAdapterPosition(pos);
    }

    static String title(MenuLessonActivity a, int pos) {
        return ((TextView) row(a, pos).itemView.findViewById(R.id.sylTitleText)).getText().toString();
    }

    static boolean checked(MenuLessonActivity a, int pos) {
        ImageView v = row(a, pos).itemView.findViewById(R.id.sylStatusImg);
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.checked;
    }

    /** Taps a syllabus row; returns the lesson it started for result, or null. */
    static ShadowActivity.IntentForResult tap(MenuLessonActivity a, int pos) {
        while (shadowOf(a).getNextStartedActivityForResult() != null) ; // the app's list of starts is shared
        row(a, pos).itemView.performClick();
        AppHost.settle(400); // the click animation, then startActivityForResult
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** What a lesson returns when passed (every lesson activity puts these). */
    static void pass(MenuLessonActivity a, ShadowActivity.IntentForResult r) {
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("module", a.currentModule)
                .putExtra("lesson", r.intent.getIntExtra("lesson", -1)).putExtra("pass", true));
        AppHost.settle(300);
    }

    static JSONObject state(String user) throws Exception {
        return new JSONObject(AppHost.backend("/admin/state")).getJSONObject("users").getJSONObject(user);
    }

    static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void syllabusShowsProgressRestoresTheModuleAndRecordsACompletedLesson() throws Exception {
        seed(user, 18, "2");
        MenuLessonActivity a = lessonMenu(user, 1).get();
        assertEquals(16, a.horizontalScrollView.getAdapter().getItemCount());
        assertEquals("Variables", title(a, 0));
        assertTrue(checked(a, 0));
        assertFalse(checked(a, 1));
        ShadowActivity.IntentForResult r = tap(a, 1);
        assertEquals(DragDropActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("variable-types", r.intent.getStringExtra("activity"));
        pass(a, r);
        assertTrue(checked(a, 1));
        assertEquals(FillInBlankActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        AppHost.waitFor(() -> {
            try { return state(user).getJSONArray("completed").length() == 2; } catch (Exception e) { return false; }
        }, 5000);
        assertEquals("3", state(user).getJSONArray("completed").getString(1));
    }

    @Test
    public void finishingAModuleRecordsProgressAndMovesToTheNextModule() throws Exception {
        seed(user, 19, "2", "3", "4"); // 19 % 3 == 1: the summary post prompt
        MenuLessonActivity a = lessonMenu(user, 1).get();
        ShadowActivity.IntentForResult r = tap(a, 3);
        assertEquals(DocReaderActivity.class.getName(), r.intent.getComponent().getClassName());
        pass(a, r);
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(PostSummaryActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("Variables", post.getStringExtra("module"));
        AppHost.settle(700);
        assertEquals("Add Two Numbers", title(a, 0));
        AppHost.waitFor(() -> {
            try { return !state(user).isNull("progress"); } catch (Exception e) { return false; }
        }, 5000);
        JSONObject progress = state(user).getJSONObject("progress");
        assertEquals(4 * 100 / 21, progress.getInt("progress")); // ids 2-5 of the 21 counted lessons
        assertEquals("Variables", progress.getString("last_module"));
    }

    @Test
    public void lockRules() {
        seed(user, 20);
        ActivityController<MenuLessonActivity> c = lessonMenu(user, 1);
        MenuLessonActivity a = c.get();
        assertNull(tap(a, 2)); // neither it nor the one before is completed
        assertEquals(0.5f, row(a, 2).itemView.findViewById(R.id.sylCardView).getAlpha(), 0.01);
        assertEquals(VideoPlayerActivity.class.getName(), tap(a, 0).intent.getComponent().getClassName()); // the first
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
        seed(poor, 0, "2");
        a = lessonMenu(poor, 1).get();
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(VideoPlayerActivity.class.getName(), tap(a, 0).intent.getComponent().getClassName()); // done: rewatch
        assertNull(tap(a, 1)); // no credits for a new lesson
        assertTrue(dialogText(), dialogText().contains("credits"));
    }

    @Test
    public void bonusLessonIsLockedUntilTwoFriendsJoin() throws Exception {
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
        for (int i = 0; i < 2; i++)
            AppHost.backend(DB + "update_promocode.php", "user_id", newUser(), "promocode", code);
        c.pause();
        ActivityController<ReferFriendActivity> friends = Robolectric.buildActivity(ReferFriendActivity.class, refer).setup();
        AppHost.waitFor(() -> AppHost.app().getSharedPreferences("settings", 0).getInt("friend_count", 0) == 2, 5000);
        friends.pause().stop().destroy();
        c.resume();
        AppHost.settle(300);
        assertEquals("objects-extra", tap(a, 1).intent.getStringExtra("video"));
    }

    @Test
    public void levelManagerParsingCompletionPercentAndNextVideo() {
        LevelManager lm = new LevelManager(newUser(), AppHost.app());
        Lesson l = lm.getModuleData("Strings").get(0);
        assertEquals("Strings", l.title);
        assertEquals(7, l.id);
        assertEquals("video", l.type);
        assertEquals("strings-intro", l.content);
        assertEquals("landscape", l.metadata); // the trailing " <:>" is cut
        assertEquals("Certificate", lm.getModuleData("No such module").get(0).title); // falls to the last
        assertEquals(-1, lm.getCompletionPercent()); // statuses not yet fetched
        lm.completedLessons = ",12,";
        assertTrue(lm.getModuleData("Loops").get(1).completed);
        assertFalse(lm.getModuleData("Variables").get(0).completed); // 2 is not a match inside 12
        assertEquals(100 / 21, lm.getCompletionPercent()); // 1 of the 21 lessons (no id 0, no bonus)
        assertEquals("strings-intro", lm.getNextVideoNames(1, 0)); // next module's first lesson
        assertEquals("calculator-project", lm.getNextVideoNames(6, 0));
        assertNull(lm.getNextVideoNames(15, 0));
    }
}
