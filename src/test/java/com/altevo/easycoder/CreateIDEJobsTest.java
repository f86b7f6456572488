/*
 * Drives the free Python IDE, the class-tab teacher IDE and the web IDE under Robolectric the way
 * a user would: typing through the editor bridge, running code into the executor screen, saving,
 * opening and deleting files, and publishing. Each test starts from AppHost.boot() with a new user
 * id. The static helpers here (pick, saveAs, savedFiles, page) build on the shared ones from
 * LessonIDEJobsTest. Results are read from WebView shadows, toasts, shared preferences, files in
 * the external files dir, and the backend replacement's admin endpoints.
 */
package com.altevo.easycoder;

import static com.altevo.easycoder.LessonIDEJobsTest.click;
import static com.altevo.easycoder.LessonIDEJobsTest.execute;
import static com.altevo.easycoder.LessonIDEJobsTest.latestDialog;
import static com.altevo.easycoder.LessonIDEJobsTest.menu;
import static com.altevo.easycoder.LessonIDEJobsTest.run;
import static com.altevo.easycoder.LessonIDEJobsTest.shown;
import static com.altevo.easycoder.LessonIDEJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/** The free IDE, a text file from another app, the web IDE, publishing, and their file and tab rules. */
@RunWith(RobolectricTestRunner.class)
public class CreateIDEJobsTest {
    /**
     * A new id per test, so credit records kept by the backend replacement for one test never show
     * up in another.
     */
    String uid;

    @Before
    public void setUp() {
        AppHost.boot();
        // The first 8 characters of a UUID string are hex digits, giving ids such as
        // "ide-3f2a9c01".
        uid = "ide-" + UUID.randomUUID().toString().substring(0, 8);
        // commit() writes synchronously, so the flag is already false when the first activity of
        // the test reads the "settings" preferences.
        AppHost.app().getSharedPreferences("settings", 0).edit().putBoolean("tutorialRequired", false).commit();
    }

    /** The extras MenuHomeActivity's Create card (and the menu's openIDE) put. */
    Intent create() {
        // Every free-IDE launch uses these same extras, so the autosave checks compare two
        // launches that differ only in time.
        return new Intent(AppHost.app(), IDECreateCodeActivity.class).putExtra("program", "python-template").putExtra("userID", uid);
    }

    /**
     * The editors get their text as javascript: URLs, so the last loaded URL is the last setValue
     * call the editor received, with the code escaped as a JS string.
     */
    static String lastUrl(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    static void idle() {
        // Runs only the main-looper tasks that are already due; unlike AppHost.waitFor, no real
        // time passes for network threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the IDE's options menu. */
    static void pick(IDECreateCodeActivity ide, int item) {
        // The item goes straight to onOptionsItemSelected without opening the menu; idle() then
        // runs whatever the handler posted, such as a dialog or a fragment.
        ide.onOptionsItemSelected(menu(ide).findItem(item));
        idle();
    }

    /** Answers the name dialog of Save. */
    static void saveAs(String name) {
        AlertDialog d = latestDialog();
        // The name field is taken as the first child of the dialog's custom view panel.
        EditText field = (EditText) ((android.view.ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        field.setText(name);
        click(d);
    }

    /** The rows of the saved-file list that Open shows. */
    static RecyclerView savedFiles(IDECreateCodeActivity ide) {
        pick(ide, R.id.openFile);
        // The Open dialog is a fragment found by its tag "FRAG"; its list lives in the fragment's
        // dialog, not in the activity's views.
        SavedFileFragment f = (SavedFileFragment) ide.getSupportFragmentManager().findFragmentByTag("FRAG");
        RecyclerView rv = f.getDialog().findViewById(R.id.savedFileList);
        // An exact 1000 by 1000 measure and layout makes the RecyclerView bind its rows, so
        // getChildAt returns row views the test can click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        return rv;
    }

    @Test
    public void theFreeIDERunsSavesOpensDeletesAndStartsANewProject() throws Exception {
        IDECreateCodeActivity ide = AppHost.start(create());
        WebView web = ide.findViewById(R.id.webview);
        // The Java literal is the Python source print("Hi \\ there"), which prints Hi \ there, the
        // text execute waits for.
        type(ide, "print(\"Hi \\\\ there\")\n");
        CodeExecutorActivity ex = execute(run(ide).intent, "Hi \\ there");
        // After a free-IDE run the executor offers Share and hides Next.
        assertEquals(View.VISIBLE, ex.findViewById(R.id.shareBtn).getVisibility());
        assertEquals(View.GONE, ex.findViewById(R.id.nextBtn).getVisibility());

        pick(ide, R.id.saveFile);
        saveAs("greet");
        // Save appends ".py" to the name typed in the dialog and writes to the app's external
        // files dir.
        File saved = new File(ide.getExternalFilesDir(null), "greet.py");
        assertEquals("file saved", ShadowToast.getTextOfLatestToast());
        assertEquals("print(\"Hi \\\\\\\\ there\")\n", Files.readString(saved.toPath()));
        // The same file is also inserted through the content resolver with the MediaStore columns
        // for folder and display name.
        android.content.ContentValues doc = shadowOf(ide.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Documents/EasyCoder", doc.getAsString("relative_path"));
        assertEquals("greet.py", doc.getAsString("_display_name"));

        pick(ide, R.id.newProject);
        // New project clears the editor with an empty setValue.
        assertEquals("javascript:editor.session.setValue(\"\");", lastUrl(web));

        RecyclerView rows = savedFiles(ide);
        // The saved "greet.py" is the only row, and it is listed without its extension.
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getChildAt(0);
        assertEquals("greet", ((TextView) row.findViewById(R.id.fileNameText)).getText().toString());
        // Tapping the row loads the file into the editor and records its full name as the autosave
        // title.
        row.performClick();
        idle();
        assertEquals("javascript:editor.session.setValue(\"print(\\\"Hi \\\\\\\\ there\\\")\\n\");", lastUrl(web));
        assertEquals("greet.py", ide.getSharedPreferences("codeAutosave", 0).getString("title", ""));

        savedFiles(ide).getChildAt(0).findViewById(R.id.deleteIcon).performClick();
        idle();
        // Delete asks for confirmation first; the file is removed only after the dialog is
        // answered.
        AlertDialog d = latestDialog();
        assertEquals("You can't undo this action", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        click(d);
        assertFalse(saved.exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFreeIDEKeepsTheCodeAcrossAPause() {
        // buildActivity is used instead of AppHost.start so the test can drive pause, stop and
        // destroy itself.
        ActivityController<IDECreateCodeActivity> c = Robolectric.buildActivity(IDECreateCodeActivity.class, create()).setup();
        type(c.get(), "print(1)\n");
        run(c.get()); // the user runs, then keeps typing
        type(c.get(), "s = \"a\\\"b\"\nprint(s)\n");
        // Destroyed after further typing that followed the run, the second launch must show this
        // later text, not the code that was run.
        c.pause().stop().destroy();
        IDECreateCodeActivity again = AppHost.start(create());
        // Typing nothing only makes the editor page report in, so the restored text shows up as
        // the last loaded URL.
        type(again, "");
        assertEquals("javascript:editor.session.setValue(\"s = \\\"a\\\\\\\"b\\\"\\nprint(s)\\n\");",
                lastUrl(again.findViewById(R.id.webview)));
    }

    @Test
    public void aProgramAsksForInputAndRerunsWithIt() {
        IDECreateCodeActivity ide = AppHost.start(create());
        type(ide, "name = input(\"Name? \")\nage = input(\"Age? \")\nprint(\"Hi \" + name + \" \" + age)\n");
        CodeExecutorActivity ex = AppHost.start(run(ide).intent);
        // The program stops at its first input(), so the input row appears with the prompt "Name?
        // " as output.
        AppHost.waitFor(() -> ex.findViewById(R.id.inputLayout).getVisibility() == View.VISIBLE, 15000);
        assertEquals("Name? ", shown(ex, R.id.outputTxt));
        // Counts live Volley NetworkDispatcher threads; an extra RequestQueue would start new
        // ones.
        java.util.function.LongSupplier volleyThreads = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
        long threads = volleyThreads.getAsLong();
        ((EditText) ex.findViewById(R.id.inputText)).setText("Ann");
        ex.findViewById(R.id.inputSendBtn).performClick();
        // Each answer reruns the program, which then shows the next prompt.
        AppHost.waitFor(() -> shown(ex, R.id.outputTxt).equals("Age? "), 15000);
        assertEquals(View.VISIBLE, ex.findViewById(R.id.inputLayout).getVisibility());
        ((EditText) ex.findViewById(R.id.inputText)).setText("9");
        ex.findViewById(R.id.inputSendBtn).performClick();
        AppHost.waitFor(() -> shown(ex, R.id.outputTxt).equals("Hi Ann 9\n"), 15000);
        assertEquals(View.VISIBLE, ex.findViewById(R.id.shareBtn).getVisibility());
        // The count must match the one taken before the first answer, so every rerun uses the
        // queue that already existed.
        assertEquals(threads, volleyThreads.getAsLong()); // the reruns share the screen's request queue
    }

    @Test
    public void aSharedProgramIsPublishedAndCostsCredits() throws Exception {
        IDECreateCodeActivity ide = AppHost.start(create());
        type(ide, "print(\"a\\\\b\")\n");
        CodeExecutorActivity ex = execute(run(ide).intent, "a\\b");
        while (shadowOf(ex).getNextStartedActivity() != null) ; // the run itself
        ex.findViewById(R.id.shareBtn).performClick();
        // Share starts PublishCodeActivity, which AppHost.next waits for and starts.
        PublishCodeActivity pub = AppHost.next(ex, PublishCodeActivity.class);
        pub.findViewById(R.id.publishBtn).performClick();
        Intent[] chooser = new Intent[1];
        // Publishing finishes with a chooser intent; the loop waits up to 8 seconds for it.
        AppHost.waitFor(() -> (chooser[0] = shadowOf(pub).getNextStartedActivity()) != null, 8000);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Check out the Python code I wrote with EasyCoder: https://backend.example/ezcoder/code/"));
        assertTrue(pub.isFinishing());
        // The link in the shared text is fetched, and it must return exactly the typed source.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(text.substring(text.indexOf("https://"))).openConnection();
        assertEquals("print(\"a\\\\b\")\n", new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // The credit charge reaches the backend asynchronously, so the user's credit record is
        // polled for up to 5 seconds until it contains the expected entry.
        AppHost.waitFor(() -> AppHost.backend("/admin/credits", "user_id", uid).contains("\"3\":1"), 5000);
    }

    @Test
    public void aTextFileFromAnotherAppOpensInTheEditor() throws Exception {
        File f = new File(AppHost.app().getCacheDir(), "shared.py");
        // The file holds a tab character on its second line, to check how tabs reach the editor.
        Files.writeString(f.toPath(), "print(\"hi\")\n\tprint('tab')\n");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(f), "text/x-python");
        // The manifest must route a text/x-python view intent to IDECreateCodeActivity.
        android.content.pm.ResolveInfo handler = AppHost.app().getPackageManager().resolveActivity(view, 0);
        assertEquals(IDECreateCodeActivity.class.getName(), handler.activityInfo.name);
        IDECreateCodeActivity ide = AppHost.start(view.setClassName(AppHost.app(), handler.activityInfo.name));
        type(ide, "");
        assertEquals("Python Code", shown(ide, R.id.infoText));
        // The opened file is pushed with evaluateJavascript, and its tab arrives as three spaces.
        assertEquals("editor.session.setValue(\"print(\\\"hi\\\")\\n   print('tab')\\n\");",
                shadowOf((WebView) ide.findViewById(R.id.webview)).getLastEvaluatedJavascript());
        // View-only: Ctrl+R still runs the code.
        ide.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_R, 0, android.view.KeyEvent.META_CTRL_ON));
        // Ctrl+R starts CodeExecutorActivity for a result.
        assertEquals(CodeExecutorActivity.class.getName(), shadowOf(ide).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void classTabsRunTogetherAndSurviveASaveAndOpen() throws Exception {
        ZTeacherIDE t = AppHost.start(new Intent(AppHost.app(), ZTeacherIDE.class)
                .putExtra("program", "python-template").putExtra("userID", uid));
        WebView web = t.findViewById(R.id.webview);
        type(t, "print(Shape.sides)\n");
        // Add class asks for a name with the same dialog as Save, and opens a second tab next to
        // MainProgram.
        pick(t, R.id.addClass);
        saveAs("Shape");
        com.google.android.material.tabs.TabLayout tabs = t.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("MainProgram", tabs.getTabAt(0).getText().toString());
        tabs.getTabAt(1).select();
        // A new class tab starts from a template with the class header and an indented empty line.
        assertEquals("javascript:editor.session.setValue(\"class Shape:\\n   \");", lastUrl(web));
        type(t, "class Shape:\n    sides = 3\n");
        // Running from any tab runs the tabs together, so MainProgram's print sees Shape.sides and
        // prints 3.
        assertEquals("3\n", shown(execute(run(t).intent, "3"), R.id.outputTxt));

        pick(t, R.id.saveFile);
        saveAs("shapes");
        // A saved multi-tab file puts a "///~CLASS:name~///" marker before each tab's code, in tab
        // order.
        assertEquals("///~CLASS:MainProgram~///print(Shape.sides)\n///~CLASS:Shape~///class Shape:\n    sides = 3\n",
                Files.readString(new File(t.getExternalFilesDir(null), "shapes.py").toPath()));
        // onPause is called directly to force the autosave of the tabs before a second instance
        // opens.
        t.onPause(); // reopened, the autosaved tabs come back as typed
        ZTeacherIDE t2 = AppHost.start(new Intent(AppHost.app(), ZTeacherIDE.class).putExtra("program", "python-template").putExtra("userID", uid));
        type(t2, "");
        assertEquals("javascript:editor.session.setValue(\"print(Shape.sides)\\n\");", lastUrl(t2.findViewById(R.id.webview)));
        pick(t, R.id.newProject);
        // New project goes back to a single program, so the tab bar is hidden.
        assertEquals(View.GONE, tabs.getVisibility());
        savedFiles(t).getChildAt(0).performClick();
        idle();
        // Opening the marked file brings the tab bar back with the Shape tab and shows
        // MainProgram's code.
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Shape", tabs.getTabAt(1).getText().toString());
        assertEquals("javascript:editor.session.setValue(\"print(Shape.sides)\\n\");", lastUrl(web));
        // Quotes and a \n escape typed into a tab must come back unchanged after switching away
        // and back.
        type(t, "print(\"a\\\"b\\n\")\n"); // a tab's escapes survive switching tabs
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        assertEquals("javascript:editor.session.setValue(\"print(\\\"a\\\\\\\"b\\\\n\\\")\\n\");", lastUrl(web));
    }

    @Test
    public void theWebIDEShowsTheGeneratedSiteWithItsConsoleAndKeepsTheWork() throws Exception {
        // The home screen's menu offers the web IDE only while today's credits leave 1 after a multiple of 5.
        AppHost.backend("/ezcoder/app/code-database/update_credits.php", "user_id", uid, "timezone",
                String.valueOf(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000));
        // 16 credits leave 1 after a multiple of 5, the case in which the menu shows the web IDE.
        AppHost.backend("/admin/credits", "user_id", uid, "current", "16");
        AppHost.app().getSharedPreferences("codeAutosave", 0).edit().putString("python", "print('mine')").commit();
        MenuHomeActivity home = AppHost.start(new Intent(AppHost.app(), MenuHomeActivity.class).putExtra("personId", uid)
                .putExtra("personGivenName", "Ann").putExtra("personFamilyName", "Lee").putExtra("nickname", "")
                .putExtra("personEmail", uid + "@example.com").putExtra("personPhoto", "").putExtra("objective", ""));
        // The home screen loads credits from the backend on its own, so the test waits until it
        // sees 16.
        AppHost.waitFor(() -> home.creditRemaining == 16, 8000);
        android.view.MenuItem item = menu(home).findItem(R.id.webIDE);
        assertTrue(item.isVisible());
        home.onOptionsItemSelected(item);
        IDECreateWebCodeActivity w = AppHost.next(home, IDECreateWebCodeActivity.class);
        // The web IDE opens with a dialog that calls it experimental.
        assertTrue(((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("This is an experimental Web Development environment."));
        com.google.android.material.tabs.TabLayout tabs = w.findViewById(R.id.tabLayout);
        assertEquals("HTML CSS JS Web View", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " "
                + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
        String html = "<html><head><link rel=\"stylesheet\" href=\"styles.css\"></head><body><h1>Hi</h1></body></html>";
        // HTML, CSS and JS each have their own editor WebView, filled here as the pages would fill
        // them.
        page(w, R.id.webview, html);
        page(w, R.id.webview3, "h1 { color: red; }");
        page(w, R.id.webview4, "console.log('ready');");
        tabs.getTabAt(3).select();
        WebView site = w.findViewById(R.id.webview2);
        // Choosing the Web View tab builds the site from the three editors and loads it in the
        // fourth WebView once it is served.
        AppHost.waitFor(() -> String.valueOf(lastUrl(site)).startsWith("http://203.0.113.10/sites/"), 8000);
        assertEquals(View.VISIBLE, site.getVisibility());
        // The stylesheet the HTML links to is served next to the page, with the CSS editor's text.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(lastUrl(site) + "styles.css").openConnection();
        assertEquals("h1 { color: red; }", new String(c.getInputStream().readAllBytes(), "UTF-8"));
        // A console message is fed through the site's chrome client as the page would log it.
        shadowOf(site).getWebChromeClient().onConsoleMessage(
                new android.webkit.ConsoleMessage("ready", "jscript.js", 1, android.webkit.ConsoleMessage.MessageLevel.LOG));
        w.findViewById(R.id.runBtn).performClick();
        assertEquals(View.VISIBLE, w.findViewById(R.id.consoleText).getVisibility());
        // Run shows the console, where each message is preceded by a newline.
        assertEquals("\nready", shown(w, R.id.consoleText));
        android.content.SharedPreferences saved = w.getSharedPreferences("codeAutosave", 0);
        // The autosaved HTML has its double quotes escaped with backslashes, while the JS is kept
        // as typed.
        assertEquals(html.replace("\"", "\\\""), saved.getString("html", ""));
        assertEquals("console.log('ready');", saved.getString("js", ""));
        w.onPause(); // leaving the web IDE keeps the free IDE's code its own
        // Pausing the web IDE leaves the free IDE's "python" autosave untouched.
        assertEquals("print('mine')", saved.getString("python", ""));

        // Save and Open of .web projects (the web IDE's menu hides both items)
        pick(w, R.id.saveFile);
        saveAs("site");
        // A .web file is the HTML, CSS and JS joined by "///~" separators.
        assertEquals(html + "///~h1 { color: red; }///~console.log('ready');",
                Files.readString(new File(w.getExternalFilesDir(null), "site.web").toPath()));
        savedFiles(w).getChildAt(0).performClick();
        idle();
        // On open the CSS text is loaded as it was, while the JS editor gets a trailing newline
        // added.
        assertEquals("javascript:editor.session.setValue(\"h1 { color: red; }\");", lastUrl(w.findViewById(R.id.webview3)));
        assertEquals("javascript:editor.session.setValue(\"console.log('ready');\\n\");", lastUrl(w.findViewById(R.id.webview4)));

        // Reopened, the autosaved code comes back as it was typed, backslashes and quotes alike.
        page(w, R.id.webview4, "console.log(\"rows:\\n\" + n);");
        pick(w, R.id.saveFile);
        saveAs("site");
        // A second save and open, now with quotes and a \n escape in the JS, must keep both.
        savedFiles(w).getChildAt(0).performClick();
        idle();
        assertEquals("javascript:editor.session.setValue(\"console.log(\\\"rows:\\\\n\\\" + n);\\n\");", lastUrl(w.findViewById(R.id.webview4)));
        w.onPause();
        // A new instance restores from the autosave once its JS page reports finished loading.
        WebView js = AppHost.<IDECreateWebCodeActivity>start(new Intent(AppHost.app(), IDECreateWebCodeActivity.class)).findViewById(R.id.webview4);
        shadowOf(js).getWebViewClient().onPageFinished(js, lastUrl(js));
        // Restored from the autosave, the JS comes back without the trailing newline that Open
        // adds.
        assertEquals("javascript:editor.session.setValue(\"console.log(\\\"rows:\\\\n\\\" + n);\");", lastUrl(js));
    }

    /** Plays one of the web IDE's editor pages: it loads, then reports its text. */
    static void page(IDECreateWebCodeActivity w, int id, String code) {
        WebView v = w.findViewById(id);
        ((WebAppInterface) shadowOf(v).getJavascriptInterface("Android")).setCode(code);
        shadowOf(v).getWebViewClient().onPageFinished(v, lastUrl(v));
    }
}
