package com.altevo.easycoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

/** Jobs 12-16, 18, 23, 40, 41, 46: the syllabus, its locks and progress, and the lesson types. */
@RunWith(RobolectricTestRunner.class)
public class LessonJobsTest {
    String user;

    @Before
    public void setUp() {
        AppHost.boot();
        user = "j6-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** MenuHomeActivity.prepareLessonDisplay's intent. */
    MenuLessonActivity lessonMenu() {
        Intent i = new Intent(AppHost.app(), MenuLessonActivity.class)
                .putExtra("personGivenName", "Ann").putExtra("personFamilyName", "Lee")
                .putExtra("personEmail", user + "@example.com").putExtra("personId", user).putExtra("personPhoto", "");
        MenuLessonActivity a = AppHost.start(i);
        AppHost.waitFor(() -> a.levelManager.completedLessons != null && a.creditManager.getState().equals("done"), 10000);
        AppHost.settle(700);
        return a;
    }

    static RecyclerView.ViewHolder row(MenuLessonActivity a, int pos) {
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
        row(a, pos).itemView.performClick();
        AppHost.settle(400);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void syllabusShowsProgressRestoresTheModuleAndRecordsACompletedLesson() {
        AppHost.backend("/ezcoder/app/code-database/lesson_complete.php", "user_id", user, "lesson_id", "2");
        AppHost.app().getSharedPreferences("settings", 0).edit().putInt("lastModule-py", 1).commit();
        MenuLessonActivity a = lessonMenu();
        assertEquals(16, a.horizontalScrollView.getAdapter().getItemCount());
        assertEquals(1, a.currentModule);
        assertEquals("Variables", title(a, 0));
        assertTrue(checked(a, 0));
        assertFalse(checked(a, 1));
        ShadowActivity.IntentForResult r = tap(a, 1);
        assertEquals(DragDropActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("variable-types", r.intent.getStringExtra("activity"));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("lesson", 1).putExtra("module", 1).putExtra("pass", true));
        AppHost.settle(300);
        assertTrue(checked(a, 1));
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FillInBlankActivity.class.getName(), next.intent.getComponent().getClassName());
        AppHost.waitFor(() -> AppHost.backend("/admin/state").contains("\"completed\":[\"2\",\"3\"]"), 5000);
    }
}
