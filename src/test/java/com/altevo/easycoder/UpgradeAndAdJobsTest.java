/*
 * Robolectric tests that drive the app's paid and ad-funded credit flows end to end against a
 * backend reached through AppHost. Each test makes a fresh random user and seeds backend state
 * through admin endpoints, then reads that state back from the "/admin/state" snapshot. Play
 * purchases are simulated by calling the billing client's registered listener directly. Ads that
 * appear only by chance are found by repeating resumes or foregroundings many times. Backend work
 * is asynchronous, so assertions wait behind waitFor or settle.
 */
package com.altevo.easycoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** The upgrade screen, watching an ad for credits, interstitial/native/banner ads, app-open ads. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAndAdJobsTest {
    /**
     * Prefix for the app's own endpoints; the operator endpoints under "/admin/" are called
     * without it.
     */
    static final String API = "/ezcoder/app/code-database/";

    static String newUser(String tag) {
        // Gives each test its own user, so runs against the shared backend never see each other's
        // data, e.g. "i8-buy-" followed by the first 8 characters of a random UUID.
        return "i8-" + tag + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The home screen as LoginActivity starts it for a signed-in user. */
    static ActivityController<MenuHomeActivity> homeController(String id, String name) {
        // The host is booted before the activity is built; setup() then takes the home screen
        // through create, start and resume.
        AppHost.boot();
        return Robolectric.buildActivity(MenuHomeActivity.class, new Intent(AppHost.app(), MenuHomeActivity.class)
                .putExtra("personGivenName", name).putExtra("personFamilyName", "Lee").putExtra("nickname", "")
                .putExtra("personEmail", id + "@example.com").putExtra("personId", id)
                .putExtra("personPhoto", "").putExtra("objective", "all")).setup();
    }

    static MenuHomeActivity home(String id, String name) {
        return homeController(id, name).get();
    }

    /** A user whose credits today stand at current (the operator's tool). */
    static String userWithCredits(String tag, int current) {
        String id = newUser(tag);
        // Whole-hour offset by integer division, which truncates toward zero: UTC+5:30 gives
        // 19800000 / 3600000 = 5, and UTC-3:30 gives -3.
        int tz = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        // The app endpoint is called first with the device's offset, then the operator tool sets
        // the current credits, so the admin value is the last one written.
        AppHost.backend(API + "update_credits.php", "user_id", id, "timezone", String.valueOf(tz));
        AppHost.backend("/admin/credits", "user_id", id, "current", String.valueOf(current));
        return id;
    }

    static void recordPurchase(String id, String item) {
        // Seeds an earlier order for the user with a fixed "GPA.old-" order id; the paid-user
        // tests rely on it to make purchaseManager.hasPaid become true.
        AppHost.backend(API + "add_purchase.php", "user_id", id, "item", item, "order_id", "GPA.old-" + id,
                "verification", "undetermined", "name", "X", "email", id + "@example.com");
    }

    static void waitForBackend(java.util.concurrent.Callable<Boolean> cond) {
        // Checked exceptions from backend reads are rethrown as AssertionError, so a failing read
        // fails the test instead of reading as "not yet"; the wait gives up after 10 s.
        AppHost.waitFor(() -> {
            try {
                return cond.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    /** The backend's record of one user (profile, credits ...), and its purchases. */
    static JSONObject user(String id) throws Exception {
        // optJSONObject yields null for an id the backend does not know, so callers such as
        // maxCredits throw on such a user.
        return new JSONObject(AppHost.backend("/admin/state")).getJSONObject("users").optJSONObject(id);
    }

    static List<JSONObject> purchases(String id) throws Exception {
        // Fetches the whole snapshot on every call and keeps only records whose user_id matches;
        // an empty list means no purchase was stored.
        JSONArray all = new JSONObject(AppHost.backend("/admin/state")).getJSONArray("purchases");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("user_id").equals(id)) mine.add(all.getJSONObject(i));
        return mine;
    }

    static int maxCredits(String id) throws Exception {
        return user(id).getJSONObject("credits").getInt("max");
    }

    static String shownText(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static List<String> dialogMessages() {
        List<String> out = new ArrayList<>();
        // The shown list also holds dialogs that were already dismissed, so only dialogs still
        // showing and having a standard message view are kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null) out.add(m.getText().toString());
        }
        return out;
    }

    /** What Google Play does when the user completes a purchase: the app's own listener hears of it. */
    static void playReports(PurchaseActivity a, int code, Purchase p) throws Exception {
        // Reads the private listener the activity's billing client was built with and calls it
        // just as Play would; a null purchase turns into a null list, as in a cancellation.
        Field f = BillingClient.class.getDeclaredField("purchasesUpdatedListener");
        f.setAccessible(true);
        ((PurchasesUpdatedListener) f.get(a.billingClient)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(code).build(), p == null ? null : List.of(p));
    }

    static Purchase purchase(String order, String product) throws Exception {
        // A minimal purchase JSON with one product and the token "tok-" plus the order id, under a
        // dummy signature; the prefix of the order id decides how the screen treats the order in
        // the tests below.
        return new Purchase("{\"orderId\":\"" + order + "\",\"purchaseToken\":\"tok-" + order
                + "\",\"productIds\":[\"" + product + "\"]}", "sig");
    }

    static PurchaseActivity upgradeScreen(String id, String name) {
        AppHost.boot();
        // The upgrade screen reads the user from the "userID", "name" and "email" extras.
        return AppHost.start(new Intent(AppHost.app(), PurchaseActivity.class)
                .putExtra("userID", id).putExtra("name", name).putExtra("email", id + "@example.com"));
    }

    // Menu Upgrade -> PurchaseActivity -> a purchase -> bonus, records, message, restart at login.
    @Test
    public void upgradeFromTheMenuBuysDailyCreditsAndRestartsAtLogin() throws Exception {
        String id = newUser("buy");
        MenuHomeActivity menu = home(id, "Ann");
        // A new user starts at 20 credits, which is the baseline for the 90 extra credits asserted
        // later.
        AppHost.waitFor(() -> menu.creditRemaining == 20, 10000);
        shadowOf(menu).clickMenuItem(R.id.upgrade);
        // The menu starts the upgrade screen for a result, so the result can be fed back to the
        // menu further down.
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
        PurchaseActivity screen = AppHost.start(started.intent);
        assertEquals("Thank you for your support Ann", shownText(screen, R.id.purchaseTitleText));
        // Gives the screen time to fill in its tier texts and any dialog about what the user owns.
        AppHost.settle(2000);
        assertEquals("Start with 110 credits daily", shownText(screen, R.id.silverCreditsInfoText));
        assertEquals("Start with 50 credits daily", shownText(screen, R.id.bronzeCreditsInfoText));
        // A user with no purchase gets neither the "credits everyday" nor the "unlimited" dialog.
        for (String m : dialogMessages()) assertFalse(m, m.contains("credits everyday") || m.contains("unlimited"));
        screen.findViewById(R.id.product3View).performClick(); // no store on this device: nothing happens
        AppHost.settle(300);
        assertFalse(screen.isFinishing());

        // A "GPA." order for tier2 closes the screen. The backend then holds max 110 and exactly
        // one purchase, whose sources list add_purchase and IAP in either order. 110 - 20 = 90 is
        // the extra daily amount in the toast.
        playReports(screen, BillingClient.BillingResponseCode.OK, purchase("GPA.8-" + id, "tier2"));
        AppHost.waitFor(screen::isFinishing, 10000);
        waitForBackend(() -> maxCredits(id) == 110 && purchases(id).size() == 1   // one order, heard by both services
                && purchases(id).get(0).getString("sources").matches("add_purchase,IAP|IAP,add_purchase"));
        assertEquals("tier2", purchases(id).get(0).getString("item"));

        // Delivers the screen's result to the menu, which shows the message and leaves for login.
        shadowOf(menu).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("You will now receive 90 additional credits everyday", ShadowToast.getTextOfLatestToast());
        Intent next;
        // Skips any repeated starts of the upgrade screen; the first other start must be the login
        // screen.
        while ((next = shadowOf(menu).getNextStartedActivity()) != null
                && next.getComponent().getClassName().equals(PurchaseActivity.class.getName())) { }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void upgradeScreenShowsOwnershipAndDiscountAndProvisionsOnlyPlayOrdersOfUnpaidUsers() throws Exception {
        String id = newUser("nogpa");
        PurchaseActivity a = upgradeScreen(id, "Bo");
        AppHost.settle(300);
        // A cancellation with no purchase must be ignored without error.
        playReports(a, BillingClient.BillingResponseCode.USER_CANCELED, null);
        // For an unpaid user a non-"GPA." order is neither recorded nor credited, and the screen
        // stays open.
        playReports(a, BillingClient.BillingResponseCode.OK, purchase("TEST-" + id, "tier1"));
        AppHost.settle(1500);
        assertFalse(a.isFinishing());
        assertTrue(purchases(id).isEmpty());
        assertEquals(20, maxCredits(id));

        String paid = newUser("owned");
        recordPurchase(paid, "tier2");
        // The offer ends in 2 days, 3 hours and 150 s. 150 s is 2.5 minutes, less whatever time
        // passes before display, so the message shows "2 minutes".
        AppHost.backend("/admin/discount", "in_seconds", String.valueOf(2 * 86400 + 3 * 3600 + 150));
        PurchaseActivity b;
        try {
            b = upgradeScreen(paid, "Cy");
            // The discount is ended in finally, so a failed wait does not leave the offer running
            // for other tests.
            AppHost.waitFor(() -> !b.msgManager.discountEnd.isEmpty(), 10000);
        } finally {
            AppHost.backend("/admin/discount", "end", "0"); // the backend is shared: the offer ends at once
        }
        AppHost.settle(2000);
        List<String> shown = dialogMessages();
        assertTrue(shown.toString(), shown.contains("You are currently receiving 20 credits everyday."));
        // The discount message is expected to be the last dialog shown, after the ownership one.
        assertTrue(shown.toString(), shown.get(shown.size() - 1).endsWith("increase in just 2 days, 3 hours, and 2 minutes."));
        // Once a user has paid, any order id is provisioned. tier1 takes max from 20 to 50, and 50
        // - 20 = 30 is the extra daily amount in the message.
        playReports(b, BillingClient.BillingResponseCode.OK, purchase("PROMO-" + paid, "tier1")); // paid users: any order
        AppHost.waitFor(b::isFinishing, 10000);
        assertEquals("You will now receive 30 additional credits everyday",
                shadowOf(b).getResultIntent().getStringExtra("message"));
        waitForBackend(() -> maxCredits(paid) == 50);

        String gold = newUser("gold");
        recordPurchase(gold, "tier4");
        // A tier4 owner gets the "unlimited" dialog, and its positive button closes the screen.
        PurchaseActivity c = upgradeScreen(gold, "Di");
        AppHost.settle(2000);
        AlertDialog owned = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have unlimited credits.", ((TextView) owned.findViewById(android.R.id.message)).getText().toString());
        owned.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work posted by the click, including the finish, takes place
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());
    }

    // Out of credits -> Watch Ad -> AdActivity -> spin wheel -> rewarded ad -> reward -> next wait.
    @Test
    public void watchAdForCreditsSpinsTheWheelRewardsAndStartsTheNextWait() throws Exception {
        // With 0 credits the menu opens its out-of-credits dialog, which has a neutral "Watch Ad"
        // button.
        String id = userWithCredits("adcredit", 0);
        MenuHomeActivity menu = home(id, "Eve");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL) != null, 10000);
        AlertDialog outOfCredits = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Watch Ad", outOfCredits.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        outOfCredits.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AdActivity declined = AppHost.next(menu, AdActivity.class);

        // One-element array, so the lambdas below can store the matching intent.
        ShadowActivity.IntentForResult[] wheel = {null}; // back from the wheel without spinning: the screen closes
        AppHost.waitFor(() -> (wheel[0] = startedForResult(declined, SpinWheelActivity.class)) != null, 5000);
        // Returning from the wheel with RESULT_CANCELED must close the ad screen at once.
        shadowOf(declined).receiveResult(wheel[0].intent, Activity.RESULT_CANCELED, null);
        assertTrue(declined.isFinishing());
        // Starts the ad screen again from the same intent, this time to spin.
        AdActivity ad = AppHost.start(declined.getIntent());
        AppHost.waitFor(() -> (wheel[0] = startedForResult(ad, SpinWheelActivity.class)) != null, 5000);
        SpinWheelActivity spin = AppHost.start(wheel[0].intent);
        assertEquals("Spin the wheel to win up to 15 credits", shownText(spin, R.id.resultText));
        spin.findViewById(R.id.spinBtn).performClick();
        AppHost.waitFor(spin::isFinishing, 10000);
        // The wheel returns its prize in "num_result", from 1 to 15, and shows it in its own text.
        int won = shadowOf(spin).getResultIntent().getIntExtra("num_result", 0);
        assertTrue(String.valueOf(won), won >= 1 && won <= 15);
        assertEquals("You won " + won + " credits!", shownText(spin, R.id.resultText));

        // The ad screen shows the prize and closes once the reward is given. Since the user
        // started at 0, the backend's current credits must equal the prize.
        shadowOf(ad).receiveResult(wheel[0].intent, shadowOf(spin).getResultCode(), shadowOf(spin).getResultIntent());
        assertEquals(String.valueOf(won), shownText(ad, R.id.countDownText));
        AppHost.waitFor(ad::isFinishing, 10000);
        assertEquals("You have received " + won + " credits!", ShadowToast.getTextOfLatestToast());
        waitForBackend(() -> user(id).getJSONObject("credits").getInt("current") == won);

        // A new ad screen right after a reward shows a wait of about an hour, "60:00" or "59:5x",
        // and opens no wheel.
        AdActivity again = AppHost.start(ad.getIntent());
        AppHost.settle(1500);
        assertTrue(shownText(again, R.id.countDownText), shownText(again, R.id.countDownText).matches("59:5\\d|60:00"));
        assertNull(startedForResult(again, SpinWheelActivity.class));
    }

    static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) {
        // Drains the started-for-result queue up to the first match; intents for other screens are
        // used up and lost on the way.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null; )
            if (r.intent.getComponent().getClassName().equals(type.getName())) return r;
        return null;
    }

    /** Resumes the menu until it has started each of the given ad screens (or tries runs out); returns them. */
    static List<Intent> adsOnResume(ActivityController<? extends MenuActivity> c, int tries, Class<?>... wanted) {
        // Ads here appear only by chance, so each try pauses and resumes the menu. Only the first
        // intent for each wanted class is kept, and the loop stops early once every class has one.
        List<Intent> seen = new ArrayList<>();
        for (int i = 0; i < tries && seen.size() < wanted.length; i++) {
            c.pause().resume();
            for (Intent s; (s = shadowOf(c.get()).getNextStartedActivity()) != null; )
                for (Class<?> w : wanted)
                    if (s.getComponent().getClassName().equals(w.getName()) && !names(seen).contains(w.getName())) seen.add(s);
        }
        return seen;
    }

    static List<String> names(List<Intent> intents) {
        List<String> n = new ArrayList<>();
        for (Intent i : intents) n.add(i.getComponent().getClassName());
        return n;
    }

    static IDECreateCodeActivity ide(String id) {
        // Opens the editor on the "python-template" program for the given user.
        return AppHost.start(new Intent(AppHost.app(), IDECreateCodeActivity.class)
                .putExtra("program", "python-template").putExtra("userID", id));
    }

    // Interstitial and native ads on menu resumes (low credits, unpaid); the IDE's banner.
    @Test
    public void menuResumesShowInterstitialAndNativeAdsAndTheIdeShowsItsBanner() throws Exception {
        // 10 credits puts the unpaid user in the low-credit state in which the menu shows ads on
        // resume.
        String id = userWithCredits("ads", 10);
        ActivityController<MenuHomeActivity> c = homeController(id, "Flo");
        AppHost.waitFor(() -> c.get().creditRemaining == 10, 10000);
        // Up to 300 resumes, so both chance-based ads are all but sure to appear.
        List<Intent> ads = adsOnResume(c, 300, AdActivity.class, NativeAdActivity.class);
        assertEquals(2, ads.size());
        for (Intent s : ads) {
            if (s.getComponent().getClassName().equals(AdActivity.class.getName())) {
                // An interstitial started by the menu carries "noRewardInterstitial" and ends with
                // a toast instead of a reward.
                assertTrue(s.getBooleanExtra("noRewardInterstitial", false));
                AdActivity interstitial = AppHost.start(s);
                AppHost.waitFor(interstitial::isFinishing, 5000);  // shown, then dismissed
                assertEquals("This ad helps us keep everything free", ShadowToast.getTextOfLatestToast());
            } else {
                NativeAdActivity nativeAd = AppHost.start(s);
                AppHost.settle(200);
                assertEquals(View.VISIBLE, nativeAd.findViewById(R.id.nativeAdView).getVisibility());
                assertTrue(shownText(nativeAd, R.id.progressText).startsWith("You have completed "));
                nativeAd.findViewById(R.id.closeBtn).performClick();
                assertTrue(nativeAd.isFinishing());
            }
        }
        // Credits go back to 20 before the editor opens; for this unpaid user the banner must turn
        // visible.
        AppHost.backend("/admin/credits", "user_id", id, "current", "20");
        IDECreateCodeActivity editor = ide(id);
        AppHost.waitFor(() -> editor.findViewById(R.id.adView2).getVisibility() == View.VISIBLE, 5000);
    }

    @Test
    public void paidUsersSeeNoMenuAdsAndNoIdeBanner() throws Exception {
        String id = userWithCredits("paidads", 10);
        recordPurchase(id, "tier1");
        ActivityController<MenuHomeActivity> c = homeController(id, "Gus");
        // The user must have 10 credits and be known to have paid before resumes start, or ads
        // could still be chosen.
        AppHost.waitFor(() -> c.get().creditRemaining == 10 && c.get().purchaseManager.hasPaid, 10000);
        assertTrue(adsOnResume(c, 60, AdActivity.class, NativeAdActivity.class).isEmpty());
        AppHost.backend("/admin/credits", "user_id", id, "current", "20");
        IDECreateCodeActivity editor = ide(id);
        // The banner is checked after a fixed 2.5 s, since a view that stays GONE cannot be waited
        // for.
        AppHost.settle(2500);
        assertEquals(View.GONE, editor.findViewById(R.id.adView2).getVisibility());
    }

    /** A new process for a user who reached module 3 in an earlier session (as MenuLessonActivity stores it). */
    public static class ReturningToModule3 extends MyApplication {
        /**
         * Hook that the module 1 subclass overrides, so both tests share one onCreate.
         */
        int lastModule() {
            return 3;
        }

        @Override
        public void onCreate() {
            // The value is committed before super.onCreate, so the module is stored under
            // "lastModule-py" before the app's own start-up runs.
            getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("lastModule-py", lastModule()).commit();
            super.onCreate();
        }
    }

    public static class ReturningToModule1 extends ReturningToModule3 {
        @Override
        int lastModule() {
            return 1;
        }
    }

    /** The user leaves the app and comes back n times (or until an app-open ad was shown); returns the ads shown. */
    static int appOpenAdsOnForegrounding(ActivityController<?> c, int n, boolean untilShown) {
        // The log is not cleared inside the loop, so "shown" counts every show since the last
        // clear, not the shows of one round. With untilShown the loop stops after the first show.
        int shown = 0;
        for (int i = 0; i < n && !(untilShown && shown > 0); i++) {
            c.pause().stop();
            // Leaves 800 ms of background time on the main looper before the app is foregrounded
            // again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // the process goes to the background
            c.restart().resume(); // restart() also starts it
            shadowOf(Looper.getMainLooper()).idle();
            shown = 0;
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AppOpenAdManager"))
                if (l.msg.equals("onAdShowedFullScreenContent.")) shown++;
        }
        return shown;
    }

    static boolean appOpenAdRequested() {
        // Any log line under the manager's tag counts as a request, shown or not.
        return !ShadowLog.getLogsForTag("AppOpenAdManager").isEmpty();
    }

    // An app-open ad on coming to the foreground, 1 in 8, for unpaid users past module 1; none once paid.
    @Test
    @Config(application = ReturningToModule3.class)
    public void appOpenAdShowsOnComingBackForUnpaidUsersButNotOncePaid() throws Exception {
        String id = newUser("appopen");
        ActivityController<MenuHomeActivity> c = homeController(id, "Hal");
        // At 1 in 8 per foregrounding, 300 tries make a show all but sure; the loop stops at the
        // first, so exactly 1 is counted.
        assertEquals(1, appOpenAdsOnForegrounding(c, 300, true));
        c.pause().stop();

        recordPurchase(id, "tier2"); // bought elsewhere: the next home screen learns it and stores it on leaving
        ActivityController<MenuHomeActivity> after = homeController(id, "Hal");
        AppHost.waitFor(() -> after.get().purchaseManager.hasPaid, 10000);
        // Clears the earlier shows and requests, so the checks below see only the paid session.
        ShadowLog.clear();
        assertEquals(0, appOpenAdsOnForegrounding(after, 60, false));
        assertFalse(appOpenAdRequested());
    }

    @Test
    @Config(application = ReturningToModule1.class)
    public void noAppOpenAdUpToModule1() {
        ActivityController<MenuHomeActivity> c = homeController(newUser("module1"), "Ida");
        // With module 1 stored, 60 foregroundings must neither show an app-open ad nor request
        // one.
        assertEquals(0, appOpenAdsOnForegrounding(c, 60, false));
        assertFalse(appOpenAdRequested());
    }
}
