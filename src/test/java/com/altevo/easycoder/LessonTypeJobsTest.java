/*
 * Each test walks one lesson type from the tapped syllabus row to the result the lesson activity
 * hands back: video, document, drag-and-drop, fill-in-the-blank, the IDE tutorial, project and
 * certificate. Every test gets a fresh user in setUp. The lesson helper seeds that user, opens the
 * lesson menu at a module and returns the intent the tapped row would start. Robolectric then
 * builds that activity from the intent, and the test drives its views. assertPassed checks the
 * shared contract of every lesson screen: it finishes with RESULT_OK, a true "pass" extra and the
 * lesson index.
 */
package com.altevo.easycoder;

import static com.altevo.easycoder.SyllabusJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.DragEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** Jobs 13-16, 18, 23, 40, 46: each lesson type, opened from its syllabus row, to its result. */
@RunWith(RobolectricTestRunner.class)
public class LessonTypeJobsTest {
    /**
     * Id of the user made for the current test; the lesson helper seeds it and builds the menu for
     * it.
     */
    String user;

    @Before
    public void setUp() {
        // The host is booted before a user is made, because newUser and the later helpers run
        // against the booted app.
        AppHost.boot();
        user = newUser();
    }

    /** The intent the syllabus row starts for result (module as last left at). */
    Intent lesson(int module, int row, String... completedIds) {
        // Seeds the user with 20 and the given completed lesson ids before the menu is built, so
        // which rows are open depends on those ids. The row's intent is read from the recorded tap
        // rather than from a started activity.
        seed(user, 20, completedIds);
        MenuLessonActivity menu = lessonMenu(user, module).get();
        return tap(menu, row).intent;
    }

    static <T extends Activity> T open(Class<T> type, Intent i) {
        // setup() runs create, start, resume and makes the window visible, so views can be found
        // and clicked at once.
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static void assertPassed(Activity a, int lesson) {
        // All four checks must hold. The -1 default makes a missing "lesson" extra fail, because
        // every lesson index passed in here is 0 or more.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("pass", false));
        assertEquals(lesson, shadowOf(a).getResultIntent().getIntExtra("lesson", -1));
    }

    static File cached(String video) {
        // Cached videos are expected at the cache directory's "videos/<name>.mp4"; the tests only
        // poll for this file or check that it is gone.
        return new File(AppHost.app().getCacheDir(), "videos/" + video + ".mp4");
    }

    @Test
    public void videoLessonSavesItsSettingsPlaysToTheEndAndCachesTheNextVideo() {
        Intent i = lesson(1, 0);
        // The intent names the video to fetch after this one; the last step waits for exactly that
        // file in the cache.
        assertEquals("strings-intro", i.getStringExtra("next_video"));
        VideoPlayerActivity a = open(VideoPlayerActivity.class, i);
        a.findViewById(R.id.icon_settings).performClick();
        TabLayout subs = a.findViewById(R.id.subsTabLayout);
        subs.getTabAt(0).select();
        a.findViewById(R.id.icon_settings).performClick();
        TabLayout speed = a.findViewById(R.id.speedTabLayout);
        // Tab index 2 of the speed tabs is the one expected to map to 1.5, which is checked in the
        // settings and on the live player.
        speed.getTabAt(2).select();
        assertTrue(AppHost.app().getSharedPreferences("settings", 0).getBoolean("subtitle", false));
        assertEquals(1.5f, AppHost.app().getSharedPreferences("settings", 0).getFloat("videospeed", 1), 0.001);
        assertEquals(1.5f, a.player.getPlaybackParameters().speed, 0.001);
        // Passing depends on playback reaching its end, so the test waits up to 30 s instead of
        // calling a finish step.
        AppHost.waitFor(a::isFinishing, 30000); // played to its end
        assertPassed(a, 0);
        AppHost.waitFor(() -> cached("strings-intro").isFile(), 10000);
    }

    @Test
    public void cachedVideoIsPlayedAndReloadDropsIt() {
        Activity intro = open(IntroActivity.class, new Intent(AppHost.app(), IntroActivity.class));
        // The intro screen is what puts code-film1 into the cache; it is finished before the
        // lesson opens so only the player is running.
        AppHost.waitFor(() -> cached("code-film1").isFile(), 10000);
        intro.finish();
        Intent i = lesson(0, 1); // the id 0 video, whose metadata is empty: the landscape probe runs
        VideoPlayerActivity a = open(VideoPlayerActivity.class, i);
        // A "file" scheme shows the player took the cached copy, not a network stream.
        assertEquals("file", a.player.getCurrentMediaItem().localConfiguration.uri.getScheme());
        AppHost.waitFor(() -> a.findViewById(R.id.icon_rotate).getVisibility() == View.VISIBLE, 5000);
        a.findViewById(R.id.reloadBtn).performClick();
        // Reload must delete the cached file, so the next open fetches it again.
        assertFalse(cached("code-film1").exists());
    }

    @Test
    public void documentLessonPassesWhenThePageCallsSetDone() {
        // Three completed ids are seeded so that row 3 of module 1 is reachable.
        DocReaderActivity a = open(DocReaderActivity.class, lesson(1, 3, "2", "3", "4"));
        WebView page = a.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/ezcoder/documents/python/numbers-doc.html"));
        ((WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).setDone();
        // The document screen finishes after a delay, so 2600 ms are let pass before its result is
        // read.
        AppHost.settle(2600);
        assertPassed(a, 3);
        // A second screen on the same intent is taken through pause, stop and destroy without the
        // page ever calling setDone.
        DocReaderActivity left = Robolectric.buildActivity(DocReaderActivity.class, a.getIntent()).setup().pause().stop().destroy().get();
        AppHost.settle(2600);
        // Once the screen is destroyed, no message with what 0 may stay queued, so polling does
        // not outlive it.
        assertFalse(left.handler.hasMessages(0)); // left before the page said done: no more polling
    }

    static Button answer(DragDropActivity a, String text) {
        // Searches the five answer buttons by their text. The null check lets a layout that lacks
        // some of these ids still be searched.
        for (int id : new int[]{R.id.dragBtn1, R.id.dragBtn2, R.id.dragBtn3, R.id.dragBtn4, R.id.dragBtn5}) {
            Button b = a.findViewById(id);
            if (b != null && b.getText().toString().equals(text)) return b;
        }
        throw new AssertionError("no answer " + text);
    }

    static void drop(View box, View answer) {
        // A drop event carries the dragged answer view as local state, which is how the drop
        // target learns which answer landed on it.
        box.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(answer).build());
    }

    @Test
    public void dragDropLessonColoursDropsAndPassesWhenAllMatch() {
        DragDropActivity a = open(DragDropActivity.class, lesson(1, 1, "2"));
        assertEquals("Match the Types", ((TextView) a.findViewById(R.id.titleText)).getText().toString());
        assertEquals("42", ((TextView) a.findViewById(R.id.dropText1)).getText().toString());
        View box1 = a.findViewById(R.id.dropBox1);
        drop(box1, answer(a, "str"));
        // A wrong drop paints the box red and scores nothing. The right answer dropped on the same
        // box then turns it green and scores 1, so a box can be retried.
        assertEquals(Color.RED, ((ColorDrawable) box1.getBackground()).getColor());
        assertEquals(0, a.score);
        drop(box1, answer(a, "int"));
        assertEquals(Color.GREEN, ((ColorDrawable) box1.getBackground()).getColor());
        assertEquals(1, a.score);
        drop(a.findViewById(R.id.dropBox2), answer(a, "float"));
        drop(a.findViewById(R.id.dropBox3), answer(a, "str"));
        // Three of the four boxes are matched, so the lesson must still be open.
        assertFalse(a.isFinishing());
        drop(a.findViewById(R.id.dropBox4), answer(a, "bool"));
        assertEquals("Complete", ((TextView) a.findViewById(R.id.titleText)).getText().toString());
        assertPassed(a, 1);

        DragDropActivity longTexts = open(DragDropActivity.class, lesson(3, 1, "7"));
        TextView q = longTexts.findViewById(R.id.dropText1);
        // The text size is in pixels; dividing by scaledDensity gives sp, and long question texts
        // are expected at 14 sp.
        assertEquals(14f, q.getTextSize() / q.getResources().getDisplayMetrics().scaledDensity, 0.01); // drag_drop2
    }

    @Test
    public void dragDropMatchPairsAQuestionWithTheAnswerOfTheSameIndex() {
        ArrayList<String[]> data = new ArrayList<>();
        data.add(new String[]{"42", "int"});
        data.add(new String[]{"3.14", "float"});
        assertTrue(DragDropActivity.checkMatch("3.14", "float", data));
        // A match needs the question and answer in the same row of data; "float" belongs to the
        // "3.14" row, so it fails for "42".
        assertFalse(DragDropActivity.checkMatch("42", "float", data)); // another question's answer
        assertFalse(DragDropActivity.checkMatch("42", "Int", data)); // exact text
        assertFalse(DragDropActivity.checkMatch("int", "42", data)); // not the other way round
    }

    @Test
    public void fillInTheBlankTellsWrongAnswersAndPassesWhenAllAreRight() {
        FillInBlankActivity a = open(FillInBlankActivity.class, lesson(1, 2, "2", "3"));
        LinearLayout questions = a.findViewById(R.id.questionsLayout);
        // Children alternate question text and answer field, so question q's field is child 2q+1:
        // 1, 3, 5, 7.
        assertEquals("1. x ___ 5   # store 5 in x", ((TextView) questions.getChildAt(0)).getText().toString());
        String[] answers = {"=", " int ", "float", "text"};
        for (int q = 0; q < 4; q++) ((EditText) questions.getChildAt(2 * q + 1)).setText(answers[q]);
        a.findViewById(R.id.checkBtn).performClick();
        // " int " counts as right here, so the only wrong answer is "text" in the fourth field,
        // child 7, and the toast says 1.
        assertEquals("1 answer is wrong, try again", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        ((EditText) questions.getChildAt(7)).setText("str");
        a.findViewById(R.id.checkBtn).performClick();
        assertPassed(a, 2);
    }

    @Test
    public void ideTutorialIsOfferedOnTheFirstIdeStartAndItsLessonPassesThroughTheIdeResult() {
        IDEActivity ide = open(IDEActivity.class, lesson(0, 0));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the offer dialog is the one that starts the tutorial.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Start
        AppHost.settle(100);
        // The video is started after the tutorial, so it sits on top and is popped first from the
        // started queue.
        assertEquals("code-ide", shadowOf(ide).getNextStartedActivity().getStringExtra("video")); // on top
        Intent tutorial = shadowOf(ide).getNextStartedActivity();
        assertEquals(IDETutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        open(IDETutorialActivity.class, tutorial);
        // Opening the tutorial clears the flag, so the offer is not made on the next IDE start.
        assertFalse(AppHost.app().getSharedPreferences("settings", 0).getBoolean("tutorialRequired", true));
        assertTrue(dialogText().startsWith("Write your Python code in the editor"));

        Intent i = lesson(9, 0); // the lesson with id 16
        assertEquals(IDETutorialActivity.class.getName(), i.getComponent().getClassName());
        IDETutorialActivity a = open(IDETutorialActivity.class, i);
        // Code is run only after the credit check reaches "done", because the run button depends
        // on it.
        AppHost.waitFor(() -> a.creditManager.getState().equals("done"), 5000);
        ((WebAppInterface) shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("Android")).setCode("print('Hi')");
        a.findViewById(R.id.runBtn).performClick();
        Intent run = shadowOf(a).getNextStartedActivity();
        assertEquals(CodeExecutorActivity.class.getName(), run.getComponent().getClassName());
        // The executor's result is handed back by hand; a "correct" true result is what makes the
        // tutorial lesson pass.
        shadowOf(a).receiveResult(run, Activity.RESULT_OK, new Intent().putExtra("correct", true));
        assertPassed(a, 0);
    }

    @Test
    public void projectLessonShowsTheProjectAndItsVideoEndPasses() {
        Intent i = lesson(7, 0);
        assertEquals("calculator-project", i.getStringExtra("video"));
        ProjectActivity a = open(ProjectActivity.class, i);
        assertEquals("Calculator", ((TextView) a.findViewById(R.id.projectTitleText)).getText().toString());
        assertEquals("if / elif / else", ((TextView) a.findViewById(R.id.topicText3)).getText().toString());
        assertTrue(shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/ace/ezide-py.php?project=calculator-project"));
        a.findViewById(R.id.projectStartBtn).performClick();
        // The start button moves the tab bar to index 1, the video tab.
        assertEquals(1, ((TabLayout) a.findViewById(R.id.projectTabLayout)).getSelectedTabPosition());
        // The result appears only when the project video ends, so up to 30 s are allowed.
        AppHost.waitFor(() -> shadowOf(a).getResultIntent() != null, 30000); // the video's end
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("pass", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sourceCodeLayout).getVisibility());
        ((TabLayout) a.findViewById(R.id.projectTabLayout)).getTabAt(2).select();
        // Tab index 2 is expected to start the code editor activity.
        assertEquals(IDECreateCodeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void certificateShowsTheNameAndProgressAndPasses() {
        Intent i = lesson(15, 0, "2", "3");
        assertEquals(CertificateActivity.class.getName(), i.getComponent().getClassName());
        CertificateActivity a = open(CertificateActivity.class, i);
        assertEquals("Ann Lee", ((TextView) a.findViewById(R.id.nameText)).getText().toString());
        // Integer division: 2 * 100 / 21 is 200 / 21 = 9, so the text reads "Lessons completed:
        // 9%".
        assertEquals("Lessons completed: " + (2 * 100 / 21) + "%", ((TextView) a.findViewById(R.id.percentText)).getText().toString());
        a.findViewById(R.id.doneBtn).performClick();
        assertPassed(a, 0);
    }
}
