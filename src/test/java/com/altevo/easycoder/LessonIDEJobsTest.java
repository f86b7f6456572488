/*
 * Exercises the lesson IDE, the code runner and the teacher IDE under Robolectric. Each test
 * starts an IDEActivity or a ZTeacherIDE with extras built by lesson(), feeds code through type(),
 * presses Run through run(), and starts the resulting CodeExecutorActivity with execute(), which
 * waits for a marker in its output. Results are carried back between screens by hand with
 * receiveResult, and credit and attempt effects are read from the backend replacement. setUp()
 * boots the host, draws a fresh user id and switches off the first-start tutorial, so the tutorial
 * does not come up in these tests.
 */
package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

/** The program lesson, challenges, the teacher IDE, and the run rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LessonIDEJobsTest {
    /**
     * Drawn anew for each test, so records the backend keeps for other users do not affect this
     * one.
     */
    String uid;

    @Before
    public void setUp() {
        AppHost.boot();
        // Eight hex characters of a random UUID give each test its own user.
        uid = "ide-" + UUID.randomUUID().toString().substring(0, 8);
        // The tutorial offer of a first IDE start is tested with the IDE tutorial, not here.
        AppHost.app().getSharedPreferences("settings", 0).edit().putBoolean("tutorialRequired", false).commit();
    }

    /** The extras MenuLessonActivity puts for a program lesson. */
    Intent lesson(String program, int lessonID) {
        // lesson stays 2 and module 0; only the program and lessonID vary between tests.
        return new Intent(AppHost.app(), IDEActivity.class).putExtra("program", program).putExtra("lesson", 2)
                .putExtra("module", 0).putExtra("userID", uid).putExtra("lessonID", lessonID);
    }

    /** Plays the editor page: it loads, then reports the text the user typed through the bridge. */
    static void type(IDEActivity ide, String code) {
        WebView web = ide.findViewById(R.id.webview);
        ((WebAppInterface) shadowOf(web).getJavascriptInterface("Android")).setCode(code);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** Presses Run and starts the CodeExecutorActivity the IDE asked for. */
    static ShadowActivity.IntentForResult run(IDEActivity ide) {
        ide.findViewById(R.id.runBtn).performClick();
        // Run starts the executor for a result, so it shows up in the for-result queue, not in the
        // plain started queue.
        ShadowActivity.IntentForResult r = shadowOf(ide).getNextStartedActivityForResult();
        assertNotNull("nothing started", r);
        return r;
    }

    /** The options menu as the action bar builds it. */
    static android.view.Menu menu(Activity a) {
        // Builds the menu off screen by calling the activity's own create and prepare hooks, so
        // visibility set during prepare is included.
        androidx.appcompat.view.menu.MenuBuilder m = new androidx.appcompat.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static CodeExecutorActivity execute(Intent i, String until) {
        CodeExecutorActivity ex = AppHost.start(i);
        // The output text is polled for the marker for up to 30 s.
        AppHost.waitFor(() -> shown(ex, R.id.outputTxt).contains(until), 30000);
        return ex;
    }

    JSONObject credits() throws Exception {
        // Throws if the answer is not JSON; callers inside waitFor treat that as "not yet".
        return new JSONObject(AppHost.backend("/admin/credits", "user_id", uid)).getJSONObject("credits");
    }

    @Test
    public void programLessonRunsEveryTestAndPasses() throws Exception {
        IDEActivity ide = AppHost.start(lesson("add-numbers", 6));
        assertEquals("Read two whole numbers, one per line, and print their sum", shown(ide, R.id.infoText));
        type(ide, "a = int(input())\nb = int(input())\nprint(a + b)\n");
        ShadowActivity.IntentForResult r = run(ide);
        assertEquals(CodeExecutorActivity.class.getName(), r.intent.getComponent().getClassName());
        CodeExecutorActivity ex = execute(r.intent, "Your program is correct");
        assertEquals(View.VISIBLE, ex.findViewById(R.id.nextBtn).getVisibility());
        ex.findViewById(R.id.nextBtn).performClick();
        assertTrue(ex.isFinishing());
        // The test passes the executor's result back to the IDE itself, which then finishes with
        // RESULT_OK and pass set to true.
        shadowOf(ide).receiveResult(r.intent, shadowOf(ex).getResultCode(), shadowOf(ex).getResultIntent());
        assertTrue(ide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ide).getResultCode());
        assertTrue(shadowOf(ide).getResultIntent().getBooleanExtra("pass", false));
        // Waits until current falls below 20.
        AppHost.waitFor(() -> {
            try {
                return credits().getInt("current") < 20;
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    @Test
    public void aFailedTestShowsBothOutputsRecordsTheAttemptAndRetryOffersAHint() throws Exception {
        IDEActivity ide = AppHost.start(lesson("add-numbers", 6));
        type(ide, "print(5)\n");
        CodeExecutorActivity ex = execute(run(ide).intent, "failed a test case");
        // The tests run from the last: input 10 and -4 expects 6.
        assertTrue(shown(ex, R.id.outputTxt), shown(ex, R.id.outputTxt).contains(
                "Test Input: \n10\n-4\n\nExpected output: \n6\n\nYour program's output: \n5"));
        assertFalse(ex.findViewById(R.id.nextBtn).getVisibility() == View.VISIBLE);
        // The failed attempt must reach the backend under this user and lesson 6.
        AppHost.waitFor(() -> AppHost.backend("/admin/state").contains("\"user_id\":\"" + uid + "\",\"lesson_id\":\"6\""), 5000);
        AppHost.waitFor(() -> ex.levelManager.testAttempts == 1, 5000); // the answer of failed_attempt
        ex.findViewById(R.id.retryBtn).performClick();
        androidx.appcompat.app.AlertDialog d = latestDialog();
        assertEquals("Do you want a hint?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        android.app.Application app = (android.app.Application) AppHost.app();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the runs started so far
        click(d);
        // The hint is started from the application context, so it is read from the application's
        // shadow and not the activity's.
        Intent hint = shadowOf(app).getNextStartedActivity();
        assertEquals(CodeCorrectionActivity.class.getName(), hint.getComponent().getClassName());
        CodeCorrectionActivity c = AppHost.start(hint);
        String text = shown(c, R.id.correctionText);
        // The hint shows the expected output of the failing test and one of the solution lines the
        // program lacks.
        assertTrue(text, text.contains("your program should print:\n6") && text.contains("missing 3 lines of the solution. Here is one of them:\na = int(input())"));
    }

    static void click(androidx.appcompat.app.AlertDialog d) {
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog's click arrives as a message
    }

    static androidx.appcompat.app.AlertDialog latestDialog() {
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void errorsAreFormattedWrongInputIsExplainedAndAnEndlessLoopTimesOut() throws Exception {
        IDEActivity ide = AppHost.start(lesson("add-numbers", 6));
        type(ide, "a = 1\nprint(a / 0)\n");
        CodeExecutorActivity ex = execute(run(ide).intent, "ERROR");
        String out = shown(ex, R.id.outputTxt);
        // Error output is rewritten: it names the line and the exception type but shows no
        // traceback and no file names.
        assertTrue(out, out.startsWith("ERROR\n\n") && out.contains("LINE # 2") && out.contains("ZeroDivisionError"));
        assertFalse(out, out.contains("Traceback") || out.contains("usercode") || out.contains("file.py"));
        // An error run records no attempt, so Retry offers the lesson's solution video at once.
        ex.findViewById(R.id.retryBtn).performClick();
        androidx.appcompat.app.AlertDialog d = latestDialog();
        assertEquals("Do you want to see the solution?", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        while (shadowOf(ex).getNextStartedActivity() != null) ; // the runs started so far
        click(d);
        Intent video = shadowOf(ex).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("ans-add-numbers", video.getStringExtra("video"));
        assertTrue(ex.isFinishing());

        type(ide, "a = int(input())\nprint(a)\n");
        // The inputs extra is added to the run intent by hand, so int() receives a non-number.
        Intent i = run(ide).intent.putExtra("inputs", "ten");
        out = shown(execute(i, "ERROR"), R.id.outputTxt);
        assertTrue(out, out.startsWith("Please make sure you are entering the correct input type") && out.contains("ValueError"));

        type(ide, "while True:\n    pass\n");
        // An endless loop is cut off and reported under the TIMEOUT marker.
        out = shown(execute(run(ide).intent, "TIMEOUT"), R.id.outputTxt);
        assertTrue(out, out.startsWith("TIMEOUT\n\nPlease check if your program has any endless loop."));
    }

    @Test
    public void withNoCreditsTheCodeIsKeptForTheLessonAndTheScreenCloses() throws Exception {
        // The user's day starts with a first query; then the operator takes today's credits away.
        AppHost.backend("/ezcoder/app/code-database/update_credits.php", "user_id", uid, "timezone",
                String.valueOf(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000));
        AppHost.backend("/admin/credits", "user_id", uid, "current", "0");
        IDEActivity ide = AppHost.start(lesson("even-odd", 9));
        // Run is pressed only after the credit answer is in, so the screen knows the count is
        // zero.
        AppHost.waitFor(() -> "done".equals(ide.creditManager.getState()), 8000);
        type(ide, "n = int(input())\nprint(\"a\\n\")\n");
        ide.findViewById(R.id.runBtn).performClick();
        // With zero credits Run closes the IDE and starts no executor.
        assertTrue(ide.isFinishing());
        assertEquals(null, shadowOf(ide).getNextStartedActivityForResult());
        IDEActivity again = AppHost.start(lesson("even-odd", 9));
        // Empty typed text plus a finished page makes the new screen load the code it kept, which
        // appears as the last loaded javascript URL.
        type(again, "");
        // Newlines and quotes are escaped twice: once for the JavaScript string and once more for
        // the Java literal.
        assertEquals("javascript:editor.session.setValue(\"n = int(input())\\nprint(\\\"a\\\\n\\\")\\n\");",
                shadowOf((WebView) again.findViewById(R.id.webview)).getLastLoadedUrl());
        // A run resets the saved lesson; a screen of no lesson (view-only) then keeps its own code.
        AppHost.backend("/admin/credits", "user_id", uid, "current", "5");
        IDEActivity third = AppHost.start(lesson("even-odd", 9));
        // Waits for the raised count of 5 before running.
        AppHost.waitFor(() -> third.creditManager.remaining == 5, 8000);
        type(third, "print(1)\n");
        run(third);
        // An intent with no extras gives the view-only screen.
        IDEActivity view = AppHost.start(new Intent(AppHost.app(), IDEActivity.class));
        type(view, "");
        assertFalse(shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadedUrl().contains("n = int"));
    }

    @Test
    public void codeWithABeginnerMistakeGetsALocalCorrectionAboutHalfTheTime() throws Exception {
        IDEActivity ide = AppHost.start(lesson("hello-world", 1));
        type(ide, "print \"Hello, World!\"\nif 1 = 1\n    print(2)\n");
        Intent correction = null;
        // Up to 30 presses: a single run picks the local correction only about half the time, so
        // thirty tries make a miss very unlikely.
        for (int n = 0; n < 30 && correction == null; n++) {
            ide.findViewById(R.id.runBtn).performClick();
            Intent started = shadowOf(ide).getNextStartedActivity();
            // Runs that start anything other than the correction screen are skipped.
            if (started.getComponent().getClassName().equals(CodeCorrectionActivity.class.getName())) correction = started;
        }
        assertNotNull(correction);
        String text = shown(AppHost.start(correction), R.id.correctionText);
        assertTrue(text, text.contains("Line 1: print needs parentheses") && text.contains("Line 2: use '=='")
                && text.contains("Line 2: a ':' is missing"));
    }

    @Test
    public void aChallengeFromTheLeaderboardIsSolvedInTheChallengeIDE() throws Exception {
        Intent board = new Intent(AppHost.app(), LeaderBoardActivity.class).putExtra("fname", "Ann").putExtra("lname", "Lee")
                .putExtra("personId", uid).putExtra("email", uid + "@example.com").putExtra("personPhoto", "");
        LeaderBoardActivity lb = AppHost.start(board); // as MenuHomeActivity's Challenge card starts it
        lb.findViewById(R.id.challengeBtn).performClick();
        ChallengeListActivity list = AppHost.next(lb, ChallengeListActivity.class);
        AppHost.waitFor(() -> shown(list, R.id.challengeInfoText).equals("Choose a challenge"), 8000);
        android.widget.ListView items = list.findViewById(R.id.challengeListView);
        assertEquals("Reverse Text\nDifficulty: Easy", items.getAdapter().getItem(0));
        // Clicking item 0 opens the challenge IDE for a result.
        items.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult c = shadowOf(list).getNextStartedActivityForResult();
        IDEActivity ide = AppHost.start(c.intent);
        assertEquals("Read a line of text and print it backwards", shown(ide, R.id.infoText));
        // The editor page's URL carries the challenge's id.
        assertEquals("https://backend.example/ace/ezide-py.php?challenge=reverse-text",
                shadowOf((WebView) ide.findViewById(R.id.webview)).getLastLoadedUrl());
        type(ide, "text = input()\nprint(text[::-1])\n");
        ShadowActivity.IntentForResult r = run(ide);
        assertEquals("challenge", r.intent.getStringExtra("mode"));
        CodeExecutorActivity ex = execute(r.intent, "Your program is correct");
        assertEquals("Close", ((TextView) ex.findViewById(R.id.nextBtn)).getText().toString());
        ex.findViewById(R.id.nextBtn).performClick();
        shadowOf(ide).receiveResult(r.intent, shadowOf(ex).getResultCode(), shadowOf(ex).getResultIntent());
        assertTrue(ide.isFinishing());
        // The IDE's result is passed on to the list, which then shows a congratulation naming the
        // user and the challenge.
        shadowOf(list).receiveResult(c.intent, shadowOf(ide).getResultCode(), shadowOf(ide).getResultIntent());
        androidx.appcompat.app.AlertDialog d = latestDialog();
        assertEquals("Well done, Ann Lee! You solved \"Reverse Text\".",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theTeacherIDEHidesTheBannerClearsOnTheFirstTapAndRunsInTeachMode() throws Exception {
        ZTeacherIDE t = AppHost.start(new Intent(AppHost.app(), ZTeacherIDE.class)
                .putExtra("program", "python-template").putExtra("userID", uid));
        type(t, "print('from the template')\n");
        AppHost.settle(1500); // the credit text's update after resume
        assertEquals(View.GONE, t.findViewById(R.id.topBanner).getVisibility());
        assertTrue(menu(t).findItem(R.id.addClass).isVisible());
        WebView web = t.findViewById(R.id.webview);
        // The first tap on the info text clears the editor to a single newline and sets the
        // heading.
        t.findViewById(R.id.infoText).performClick();
        assertEquals("javascript:editor.session.setValue(\"\\n\");", shadowOf(web).getLastLoadedUrl());
        assertEquals("Java Program", shown(t, R.id.infoText));
        ((TextView) t.findViewById(R.id.infoText)).setText("x");
        t.findViewById(R.id.infoText).performClick(); // later taps keep the code
        assertEquals("x", shown(t, R.id.infoText));
        type(t, "print(6 * 7)\n");
        ShadowActivity.IntentForResult r = run(t);
        // Running from the teacher IDE tags the executor with teach mode, which hides Next and
        // Share but keeps Retry.
        assertEquals("teach", r.intent.getStringExtra("mode"));
        CodeExecutorActivity ex = execute(r.intent, "42");
        assertEquals(View.GONE, ex.findViewById(R.id.nextBtn).getVisibility());
        assertEquals(View.GONE, ex.findViewById(R.id.shareBtn).getVisibility());
        assertEquals(View.VISIBLE, ex.findViewById(R.id.retryBtn).getVisibility());
    }
}
