/*
 * Drives the home screen end to end under Robolectric against a backend replacement reached
 * through AppHost.backend. Each test seeds a user and credits with user(), signs in through the
 * remembered-account path in signIn(), and then waits on credit polling, started intents and
 * dialogs before asserting. The helpers form a chain: signIn() launches the app, open() follows
 * started() to the next intent of a given class, and credits() waits for the CreditManager to
 * leave its waiting state before anything reads the menu. Remote Config keys set through remote()
 * are collected in remoteKeys and blanked by restore(), while clean() logs out of both login
 * libraries before each test.
 */
package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.altevo.easycoder.util.GenerateMD5;
import com.facebook.login.LoginManager;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Home screen, remote config, credits, settings, connectivity, announcements, community. */
@RunWith(RobolectricTestRunner.class)
public class HomeCreditsSettingsJobsTest {

    /** Remote Config keys this test's operator set on the backend replacement. */
    private final List<String> remoteKeys = new ArrayList<>();

    /**
     * Both login libraries are signed out, so the auto sign-in in each test can only come from the
     * preferences that signIn() writes.
     */
    @Before
    public void clean() {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
    }

    /**
     * Blanks every key that remote() recorded, so a domain, offset or frequency set by one test
     * does not reach the next; a key set twice is simply blanked twice.
     */
    @After
    public void restore() {
        for (String key : remoteKeys) AppHost.backend("/admin/remote-config", "key", key, "value", "");
    }

    // ---- the host's part shared by these tests

    /** The operator sets a Remote Config value on the backend replacement (cleared after the test). */
    void remote(String key, String value) {
        // The key is recorded before the backend call, so restore() blanks it even if that call
        // throws.
        remoteKeys.add(key);
        AppHost.backend("/admin/remote-config", "key", key, "value", value);
    }

    /** A user the backend knows, with today's credits and the photo sign-in stored for an account with none. */
    static String user(String tag, int credits) {
        // The nanoTime suffix in hex makes each id distinct per call, so credit and attempt
        // records left on the backend replacement by earlier runs are never matched.
        String id = "home-" + tag + "-" + Long.toHexString(System.nanoTime());
        // The photo URL carries the MD5 of the e-mail and s=200, which is why the home test
        // expects a bitmap 200 pixels wide.
        AppHost.backend("/ezcoder/app/code-database/update_user.php", "user_id", id, "firstname", "Ann",
                "lastname", "Lee", "email", id + "@example.com",
                "photo", "https://www.gravatar.com/avatar/" + GenerateMD5.convert(id + "@example.com") + "?s=200&d=identicon");
        // Max and current start equal, so tests that later lower only current still see the
        // original max, as in the "20 free credits tomorrow" text.
        AppHost.backend("/admin/credits", "user_id", id, "max", "" + credits, "current", "" + credits, "new_day", "1");
        return id;
    }

    /** Launch with that Google account remembered and the objective chosen at the intro: auto sign-in to home. */
    static ActivityController<MenuHomeActivity> signIn(String id, String objective) {
        // Both preference files are written with commit(), so the remembered account and the
        // objective are already stored when AppHost.launch() runs.
        Context c = AppHost.app();
        c.getSharedPreferences("google_sign_in", 0).edit().putString("id", id).putString("email", id + "@example.com")
                .putString("givenName", "Ann").putString("familyName", "Lee").commit();
        c.getSharedPreferences("settings", 0).edit().putString("objective", objective).commit();
        // The launch begins at the login screen; open() picks out the intent for MenuHomeActivity
        // that follows it and builds that screen with setup().
        ActivityController<MenuHomeActivity> home = open(AppHost.launch(), MenuHomeActivity.class);
        credits(home.get());
        return home;
    }

    /** Waits for the screen's credit answer and its 500 ms poll to take it. */
    static void credits(MenuActivity a) {
        // "waiting" is the CreditManager state until its backend answer arrives; the 30 s cap
        // leaves room for a slow backend replacement.
        AppHost.waitFor(() -> !"waiting".equals(a.creditManager.getState()), 30000);
        // The 700 ms settle covers the screen's 500 ms poll plus a margin, so the menu title and
        // any credit dialog already reflect the answer.
        AppHost.settle(700);
    }

    /** The next activity of that class started by anything (ads may come in between), started as Android would. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent i = started(from, type);
        // setup() takes the activity through create, start, resume and visible, as Android would
        // for an intent it had started.
        return Robolectric.buildActivity(type, i).setup();
    }

    /**
     * Each poll drains the shadow's queue of started intents and discards those of other classes,
     * such as ad screens. It stops at the first intent whose component names the wanted class. The
     * one-element array hands the match out of the lambda, because a lambda can only capture
     * effectively final locals; it stays null unless a match was seen.
     */
    static Intent started(Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            Intent i;
            // Discarded intents are consumed, so a later started() call on the same activity
            // cannot see them again.
            while ((i = shadowOf(from).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            return false;
        }, 20000);
        return found[0];
    }

    /** The backend domain the app keeps for its next screens. */
    static String storedDomain() {
        // Returns empty when no domain is stored, which never equals the host names the tests wait
        // for.
        return AppHost.app().getSharedPreferences("remote_config", 0).getString("main_domain", "");
    }

    static Menu menu(Activity a) {
        Toolbar bar = a.findViewById(androidx.appcompat.R.id.action_bar);
        // The menu may not be built yet when setup() returns, so this waits up to 5 s for the
        // credit item before any title or icon is read.
        AppHost.waitFor(() -> bar.getMenu().findItem(R.id.creditDisplay) != null, 5000);
        return bar.getMenu();
    }

    /** The user picks an item of the options menu (or of one of its submenus). */
    static void choose(Activity a, int id) {
        // performIdentifierAction also reaches items nested in submenus, such as the theme and
        // playback speed choices.
        menu(a).performIdentifierAction(id, 0);
        AppHost.settle(200);
    }

    static String title(Activity a, int id) {
        return menu(a).findItem(id).getTitle().toString();
    }

    static String dialogText(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        // A dialog without the standard message view yields an empty string instead of a
        // NullPointerException.
        return t == null ? "" : t.getText().toString();
    }

    /** Resumes an activity again, as when the user comes back to it. */
    static void comeBack(ActivityController<? extends MenuActivity> c) {
        // This chain is the lifecycle of returning to a stopped activity; the tests rely on the
        // resumed screen asking for credits again, which credits() then waits for.
        c.pause().stop().restart().start().resume();
        credits(c.get());
    }

    /** The home feed refreshes every minute: minutes pass until it shows what the backend answered. */
    static void refreshUntil(java.util.function.BooleanSupplier shown) {
        // At most five simulated minutes pass. Each pass first lets pending work settle, then
        // moves the main looper on by 60 s only if the condition still fails, so a feed that
        // already shows the answer is not refreshed again.
        for (int minute = 0; minute < 5 && !shown.getAsBoolean(); minute++) {
            AppHost.settle(500);
            if (!shown.getAsBoolean()) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        }
        // A final wait of up to 5 s covers an answer that arrives after the last advance.
        AppHost.waitFor(shown, 5000);
    }

    // ---- jobs

    @Test
    public void homeGreetsShowsAnnouncementFirstThenTipsAndLowCreditCardAndCardsOpenTheirScreens() {
        String id = user("home", 10);
        String news = "Home news " + id;
        // The announcement is blanked in the finally block, so later tests' feeds never show it,
        // even if sign-in fails.
        AppHost.backend("/admin/announcement", "text", news);
        MenuHomeActivity home;
        try {
            home = signIn(id, "all").get();
            AppHost.settle(1000);
        } finally {
            AppHost.backend("/admin/announcement", "text", "");
        }
        String greeting = ((TextView) home.findViewById(R.id.greetingTileText)).getText().toString();
        // The greeting ends with the given name stored by signIn(), followed by a comma.
        assertTrue(greeting, greeting.endsWith(" Ann,"));
        assertFalse(((TextView) home.findViewById(R.id.greetingMsgText)).getText().toString().isEmpty());
        // No photo of the account's own: the one drawn from the e-mail address shows.
        ImageView photo = home.findViewById(R.id.profilePic);
        AppHost.waitFor(() -> photo.getDrawable() != null, 10000);
        assertEquals(200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // Refreshed every minute: the announcement stays first; the third card is the low-credit one unless a joke.
        boolean lowCreditCard = false;
        // The third card can differ from one refresh to the next, so the loop tries up to 12
        // refreshes until the low-credit text appears, checking the announcement each time.
        for (int refresh = 0; refresh < 12 && !lowCreditCard; refresh++) {
            RecyclerView feed = home.findViewById(R.id.activityFeedRecyclerView);
            refreshUntil(() -> feed.getAdapter().getItemCount() == 3);
            View first = feed.getChildAt(0);
            assertEquals(news, ((TextView) first.findViewById(R.id.feedText)).getText().toString());
            assertEquals(View.VISIBLE, first.findViewById(R.id.feedTitleText).getVisibility());
            // The 10 in the expected text is the credit count user() gave this account.
            lowCreditCard = home.feedList.get(2).text.equals("Ann you have 10 credits. \n\nTo increase the number of the credits you get daily, please upgrade.");
            AppHost.settle(100);
            // Moving on a minute triggers the next feed refresh for the following pass.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        }
        assertTrue(lowCreditCard);

        // Each card is checked only through the intent its tap starts; the leaderboard is fully
        // built so that its name text, first and last name joined, can be read.
        home.findViewById(R.id.cardViewLesson).performClick();
        assertNotNull(started(home, MenuLessonActivity.class));
        home.findViewById(R.id.cardViewCreate).performClick();
        assertEquals("python-template", started(home, IDECreateCodeActivity.class).getStringExtra("program"));
        home.findViewById(R.id.cardViewChallenge).performClick();
        LeaderBoardActivity board = open(home, LeaderBoardActivity.class).get();
        assertEquals("Ann Lee", ((TextView) board.findViewById(R.id.nameText)).getText().toString());
    }

    @Test
    public void theObjectiveChosenAtTheIntroOpensItsScreenStraightAfterSignIn() {
        String id = user("objective", 20);
        // The "challenge" objective makes sign-in go straight on to the leaderboard, carrying the
        // user's id.
        ActivityController<MenuHomeActivity> c = signIn(id, "challenge");
        assertEquals(id, started(c.get(), LeaderBoardActivity.class).getStringExtra("personId"));
        c.recreate(); // a configuration change or a restored process: the user stays on the home screen
        AppHost.settle(500);
        Intent next;
        // Every intent started after the recreate is drained, and none may be the leaderboard, so
        // the objective's jump happens only once.
        while ((next = shadowOf(c.get()).getNextStartedActivity()) != null)
            assertFalse(next.getComponent().getClassName().equals(LeaderBoardActivity.class.getName()));
    }

    @Test
    public void remoteConfigValuesSetTheCreditOffsetDomainAdFrequencyAndBreakMessage() {
        // Each key goes through remote(), so restore() blanks all four after the test.
        remote("credits_quantity", "decrease");
        remote("main_domain", "fallback-host.example");
        remote("ad_free_frequency", "1");
        remote("break_msg_variation", "0");
        String id = user("remote", 10);
        ActivityController<MenuHomeActivity> home = signIn(id, "all");
        // The stored main_domain shows that the fetched Remote Config values have been applied.
        AppHost.waitFor(() -> "fallback-host.example".equals(storedDomain()), 10000);
        // The offset applies from the next screen on; this one shows the backend's count.
        assertEquals("EZ Credit: 10", title(home.get(), R.id.creditDisplay));
        // ad_free_frequency 1: every later visit of a low-credit unpaid user starts an interstitial.
        comeBack(home);
        assertTrue(started(home.get(), AdActivity.class).hasExtra("noRewardInterstitial"));
        // credits_quantity "decrease": 10 - 10 = 0 on the next screen, whose out-of-credit dialog is wording 0.
        home.get().findViewById(R.id.cardViewChallenge).performClick();
        LeaderBoardActivity board = open(home.get(), LeaderBoardActivity.class).get();
        credits(board);
        assertEquals("EZ Credit: 0", title(board, R.id.creditDisplay));
        // At 0 credits the leaderboard's latest dialog is the out-of-credit one, and its title is
        // checked as wording 0.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have run out of EZ credits", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void creditIndicatorDialogsToastsAndTheOneTimeExplanation() {
        String id = user("credits", 20);
        ActivityController<MenuHomeActivity> c = signIn(id, "all");
        MenuHomeActivity home = c.get();
        assertEquals("EZ Credit: 20", title(home, R.id.creditDisplay));
        // The asserted icon pairs are 20 of 20 gives progress_6_6, 5 gives progress_1_6, and 0
        // gives progress_0_6.
        assertEquals(R.drawable.progress_6_6, shadowOf(menu(home).findItem(R.id.creditDisplay).getIcon()).getCreatedFromResId());
        // At the full count no credit dialog is shown; the low-credit and out-of-credit dialogs
        // come only at lower counts.
        assertNull(ShadowDialog.getLatestDialog());

        // The first tap on the credit item shows a toast with the count and the explanation
        // dialog, which the next tap must not repeat.
        choose(home, R.id.creditDisplay);
        assertEquals("Credits Remaining: 20", ShadowToast.getTextOfLatestToast());
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(explanation).endsWith("Credits Remaining Today: 20"));
        ((AlertDialog) explanation).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        choose(home, R.id.creditDisplay);
        assertEquals(explanation, ShadowDialog.getLatestDialog()); // explained once only

        // Only current changes and max stays 20, which the out-of-credit text quotes later.
        AppHost.backend("/admin/credits", "user_id", id, "current", "5");
        comeBack(c);
        assertEquals("EZ Credit: 5", title(home, R.id.creditDisplay));
        assertEquals(R.drawable.progress_1_6, shadowOf(menu(home).findItem(R.id.creditDisplay).getIcon()).getCreatedFromResId());
        AlertDialog low = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have 5 credits remaining today.", dialogText(low));
        low.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The low-credit dialog's positive button leads to the purchase screen with the user's id.
        assertEquals(id, started(home, PurchaseActivity.class).getStringExtra("userID"));

        AppHost.backend("/admin/credits", "user_id", id, "current", "0");
        comeBack(c);
        assertEquals("EZ Credit: 0", title(home, R.id.creditDisplay));
        assertEquals(R.drawable.progress_0_6, shadowOf(menu(home).findItem(R.id.creditDisplay).getIcon()).getCreatedFromResId());
        AlertDialog out = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(out), dialogText(out).contains(" 20 free credits tomorrow")); // the daily max
        assertEquals("Upgrade ", out.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        while (shadowOf(home).getNextStartedActivity() != null) ; // (an interstitial may have come with the visit)
        // The neutral button of the out-of-credit dialog starts the ad screen for this user.
        out.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent ad = started(home, AdActivity.class);
        assertEquals(id, ad.getStringExtra("userID"));
        assertFalse(ad.hasExtra("noRewardInterstitial")); // the rewarded mode
        choose(home, R.id.creditDisplay);
        // At zero credits the credit item shows this toast instead of the count.
        assertEquals("No more credits remaining", ShadowToast.getTextOfLatestToast());

        CreditManager refused = new CreditManager("", AppHost.app()); // the backend refuses a request with no user
        refused.updateCreditRemaining();
        AppHost.waitFor(() -> !"waiting".equals(refused.getState()), 10000);
        assertEquals("error", refused.getState());
        assertEquals(-99, refused.remaining);
    }

    @Test
    public void withoutNetworkTheScreensSayItAndAnUnreachableBackendIsReportedToTheOtherHost() {
        // A fresh host name each run means the search of the backend state below can only find
        // this run's report.
        String down = "home-down-" + Long.toHexString(System.nanoTime()) + ".example";
        remote("main_domain", down); // the service moves the app to a host that does not answer
        String id = user("offline", 20);
        MenuHomeActivity home = signIn(id, "all").get();
        AppHost.waitFor(() -> down.equals(storedDomain()), 10000);
        String news = "Outage news " + id; // still comes from the second announcement host, over HTTPS
        AppHost.backend("/admin/announcement", "text", news);
        try {
            // A second home screen built from the same intent runs with the stored unreachable
            // domain, while the feed still fills from the announcement host.
            MenuHomeActivity again = Robolectric.buildActivity(MenuHomeActivity.class, home.getIntent()).setup().get();
            refreshUntil(() -> again.feedList.size() == 3 && again.feedList.get(0).text.equals(news));
        } finally {
            AppHost.backend("/admin/announcement", "text", "");
        }

        home.findViewById(R.id.cardViewChallenge).performClick();
        LeaderBoardActivity board = open(home, LeaderBoardActivity.class).get();
        credits(board);
        // The leaderboard's credit request goes to the unreachable host, so its dialog reports the
        // failed connection.
        assertEquals("Unable to connect, please try again later", dialogText(ShadowDialog.getLatestDialog()));
        // Polls the backend state until a report names the unreachable site; the settle inside
        // lets the app's report request run between polls.
        AppHost.waitFor(() -> {
            AppHost.settle(200);
            return AppHost.backend("/admin/state").contains("\"site\":\"" + down + "\"");
        }, 20000);
        String state = AppHost.backend("/admin/state");
        // Cuts out the JSON object that holds the site: back to the nearest "{" before the site
        // key, then forward to the first "}" after it. This works only while the report object has
        // no nested braces.
        int start = state.lastIndexOf("{", state.indexOf("\"site\":\"" + down + "\""));
        String report = state.substring(start, state.indexOf("}", start));
        // The report was sent to primary-host.example and names this user.
        assertTrue(report, report.contains("\"host\":\"primary-host.example\"") && report.contains("\"user_id\":\"" + id + "\""));

        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity checks fail for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
        choose(home, R.id.promo_code);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("I can not connect to the internet to get data for you, try again when you are connected", dialogText(d));
        while (shadowOf(home).getNextStartedActivity() != null) ;
        home.findViewById(R.id.cardViewLesson).performClick(); // after the Challenge card's tap above: opens nothing
        AppHost.settle(400);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("I can not connect to the internet to get data for you, try again when you are connected", dialogText(ShadowDialog.getLatestDialog()));
        // The login screen shows its own no-connection dialog but stays open rather than
        // finishing.
        Activity login = AppHost.start(new Intent(AppHost.app(), LoginActivity.class));
        assertEquals("Internet connection is required to use this application", dialogText(ShadowDialog.getLatestDialog()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void discountEndFromTheBackendBecomesTheFirstFeedCardWithItsCountdown() {
        String id = user("discount", 20);
        // 11 * 86400 + 3600 + 21 * 60 + 30 = 955290 s, which is 11 days, 1 hour, 21 minutes and 30
        // seconds; the shown countdown drops the seconds.
        AppHost.backend("/admin/discount", "in_seconds", "" + (11 * 86400 + 3600 + 21 * 60 + 30));
        MenuHomeActivity home;
        Dialog offer;
        try {
            home = signIn(id, "all").get();
            refreshUntil(() -> home.feedList.size() == 3 && home.feedList.get(0).isAnnouncement);
            choose(home, R.id.upgrade); // the purchase screen repeats the countdown in a dialog
            // started() only returns the purchase intent, so the test starts that screen itself
            // through AppHost.start.
            AppHost.start(started(home, PurchaseActivity.class));
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText(ShadowDialog.getLatestDialog()).startsWith("Don't"), 10000);
            offer = ShadowDialog.getLatestDialog();
        } finally {
            // The discount is ended in the finally block, so the offer does not reach later tests.
            AppHost.backend("/admin/discount", "end", "0");
        }
        String countdown = "11 days, 1 hour, and 21 minutes.";
        TextView first = ((RecyclerView) home.findViewById(R.id.activityFeedRecyclerView)).getChildAt(0).findViewById(R.id.feedText);
        // The expected feed text keeps the double space before the countdown.
        assertEquals("Upgrade now to secure the current prices before they increase in  " + countdown, first.getText().toString());
        assertEquals("Don't miss out on the opportunity to benefit from the current prices! "
                + "\nThe clock is ticking, as the upgrade prices are set to increase in just " + countdown, dialogText(offer));
    }

    @Test
    public void settingsToggleTheirTitlesAndTheIdeAndVideoFollowThem() {
        String id = user("settings", 20);
        AppHost.backend("/ezcoder/app/code-database/update_user.php", "user_id", id, "photo", ""); // no photo stored
        MenuHomeActivity home = signIn(id, "all").get();
        assertTrue("no photo to show: the screen stops polling for one", AppHost.quiet());
        // The three arrays are parallel: index i pairs a menu id with its title before and after
        // one tap.
        int[] toggles = {R.id.autosuggestion, R.id.lineWrap, R.id.screenZoom, R.id.subtitle};
        String[] before = {"Enable Auto-Suggestion", "Disable Line Wrap", "Hide On-Screen Zoom", "Enable Subtitles"};
        String[] after = {"Disable Auto-Suggestion", "Enable Line Wrap", "Show On-Screen Zoom", "Disable Subtitles"};
        for (int i = 0; i < toggles.length; i++) {
            assertEquals(before[i], title(home, toggles[i]));
            choose(home, toggles[i]);
            assertEquals(after[i], title(home, toggles[i]));
        }
        // A second tap on line wrap restores its first title, so the toggles alternate.
        choose(home, R.id.lineWrap);
        assertEquals("Disable Line Wrap", title(home, R.id.lineWrap));
        assertEquals("Editor Theme: Light", title(home, R.id.theme));
        choose(home, R.id.themeDark);
        assertEquals("Editor Theme: Dark", title(home, R.id.theme));
        choose(home, R.id.speed2);
        assertEquals("Playback Speed: 1.5x", title(home, R.id.speed));

        // The screens that read them: the IDE (dark editor, no zoom buttons) and a lesson video (subtitles, 1.5x).
        home.findViewById(R.id.cardViewCreate).performClick();
        IDECreateCodeActivity ide = open(home, IDECreateCodeActivity.class).get();
        assertEquals(View.GONE, ide.findViewById(R.id.zoomCardView).getVisibility());
        assertEquals(Color.GRAY, ((ColorDrawable) ide.findViewById(R.id.inputText).getBackground()).getColor());
        Intent lesson = new Intent(AppHost.app(), VideoPlayerActivity.class).putExtra("video", "variables-intro")
                .putExtra("title", "Variables").putExtra("metadata", "portrait").putExtra("lesson", 1)
                .putExtra("module", 0).putExtra("userID", id).putExtra("lessonID", 2);
        VideoPlayerActivity video = AppHost.start(lesson);
        TabLayout subs = video.findViewById(R.id.subsTabLayout), speed = video.findViewById(R.id.speedTabLayout);
        // With subtitles on, the subtitle tabs select position 0, and 1.5x selects speed tab 2.
        AppHost.waitFor(() -> subs.getSelectedTabPosition() == 0 && speed.getSelectedTabPosition() == 2, 10000);
        // The player was started outside any controller, so it is finished by hand.
        video.finish();
    }

    @Test
    public void theCommunityItemOpensTheInviteLink() {
        MenuHomeActivity home = signIn(user("community", 20), "all").get();
        choose(home, R.id.discord);
        // The community item starts a view intent directly, so the next started intent is the link
        // itself.
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://discord.example/invite", link.getDataString());
    }
}
