/*
 * Each test signs a fresh user in to the home menu, drives the screen under test, then checks the
 * result through views, toasts, stored settings and backend queries. Robolectric does not run the
 * activities an activity starts, so the tests take each started intent, build that activity
 * themselves, and hand its result back by hand with receiveResult, from child to parent.
 * saveNickname, forResult, enterCode and greeting are the shared steps. Referral codes are worked
 * out here in the same way they are expected to be shown, so a test can type its own code or a
 * friend's.
 */
package com.altevo.easycoder;

import static com.altevo.easycoder.HomeCreditsSettingsJobsTest.choose;
import static com.altevo.easycoder.HomeCreditsSettingsJobsTest.comeBack;
import static com.altevo.easycoder.HomeCreditsSettingsJobsTest.credits;
import static com.altevo.easycoder.HomeCreditsSettingsJobsTest.menu;
import static com.altevo.easycoder.HomeCreditsSettingsJobsTest.signIn;
import static com.altevo.easycoder.HomeCreditsSettingsJobsTest.started;
import static com.altevo.easycoder.HomeCreditsSettingsJobsTest.title;
import static com.altevo.easycoder.HomeCreditsSettingsJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;

/** Leaderboard, profile and its edit, promo/referral codes, refer a friend, messages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileReferralMessageJobsTest {

    @Before
    public void clean() {
        // FirebaseAuth and LoginManager are process-wide singletons, so both are signed out before
        // each test to start from no session.
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
    }

    static String referralCode(String userId) throws Exception {
        // MD5 of the id's UTF-8 bytes, written as 32 hex digits with leading zeros kept by %032x.
        // The code is the six characters at indexes 1 to 6; a hash starting "abcdef12" gives
        // "bcdef1".
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(userId.getBytes("UTF-8"))));
        return md5.substring(1, 7);
    }

    /** The user saves a nickname on the edit screen; returns the screen's result as the caller receives it. */
    static ShadowActivity saveNickname(Intent editIntent, String nickname) {
        // The edit screen is built from the given intent. After save, the test waits up to 20 s
        // for it to finish, since saving waits on the backend.
        EditProfileActivity edit = AppHost.start(editIntent);
        ((EditText) edit.findViewById(R.id.nicknameText)).setText(nickname);
        edit.findViewById(R.id.saveBtn).performClick();
        AppHost.waitFor(edit::isFinishing, 20000);
        return shadowOf(edit);
    }

    /** The next activity of that class started for a result (the app's launchers). */
    static Intent forResult(Activity a, Class<?> type) {
        ShadowActivity.IntentForResult r;
        // Drains the queue of for-result starts and returns the first one of the wanted class.
        // Starts of other classes are dropped on the way, and an empty queue means an
        // AssertionError.
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null)
            if (r.intent.getComponent().getClassName().equals(type.getName())) return r.intent;
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    static String greeting(Activity home) {
        return ((TextView) home.findViewById(R.id.greetingTileText)).getText().toString();
    }

    @Test
    public void leaderboardShowsTheRankLoadsThePageAtItAndItsPhotoOrNameOpenTheProfileEdit() {
        String id = user("board", 20);
        ActivityController<MenuHomeActivity> home = signIn(id, "all");
        home.get().findViewById(R.id.cardViewChallenge).performClick();
        Intent boardIntent = started(home.get(), LeaderBoardActivity.class);
        LeaderBoardActivity board = AppHost.start(boardIntent);
        TextView rank = board.findViewById(R.id.rankText);
        WebView page = board.findViewById(R.id.webview);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 20000);
        // The rank must be "#" followed by a number with no leading zero, e.g. "#12".
        assertTrue(rank.getText().toString(), rank.getText().toString().matches("#[1-9][0-9]*"));
        // The page is loaded with the rank's digits, the text after "#", as user_rank.
        assertEquals("https://backend.example/ezcoder/app/code-database/leaderboard.php?user_rank="
                + rank.getText().toString().substring(1), shadowOf(page).getLastLoadedUrl());

        board.findViewById(R.id.nameText).performClick();
        Intent edit = forResult(board, EditProfileActivity.class);
        assertEquals(id, edit.getStringExtra("userID"));
        assertEquals("Ann Lee", edit.getStringExtra("name"));
        board.findViewById(R.id.profilePicImageView2).performClick();
        // The photo opens the same edit screen as the name does, here checked by the e-mail extra.
        assertEquals(id + "@example.com", forResult(board, EditProfileActivity.class).getStringExtra("email"));

        // A saved nickname: the board closes with OK and the home screen greets with it.
        ShadowActivity saved = saveNickname(edit, "Board" + id.hashCode());
        // The saved result goes back to the board, which must then close and pass the result on to
        // home.
        shadowOf(board).receiveResult(edit, saved.getResultCode(), saved.getResultIntent());
        assertTrue(board.isFinishing());
        shadowOf(home.get()).receiveResult(boardIntent, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
        // The nickname carries the id's hashCode, so the greeting can only match this test's save.
        AppHost.waitFor(() -> greeting(home.get()).equals("Hello Board" + id.hashCode() + ","), 20000);

        // The board's own options menu passes the user's e-mail on to the profile.
        LeaderBoardActivity again = AppHost.start(boardIntent);
        // The board's own menu starts the profile screen with the e-mail extra.
        choose(again, R.id.profile);
        assertEquals(id + "@example.com", started(again, ProfileActivity.class).getStringExtra("email"));
    }

    @Test
    public void profileFromTheMenuShowsTheUserAndAnEditedNicknameComesBackToTheMenu() {
        String id = user("profile", 20);
        MenuHomeActivity home = signIn(id, "all").get();
        choose(home, R.id.profile);
        Intent profileIntent = forResult(home, ProfileActivity.class);
        ProfileActivity profile = AppHost.start(profileIntent);
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.nameText)).getText().toString());
        assertEquals(id + "@example.com", ((TextView) profile.findViewById(R.id.emailText)).getText().toString());
        assertEquals("Unused credits today: 20", ((TextView) profile.findViewById(R.id.creditsText)).getText().toString());

        profile.findViewById(R.id.editBtn).performClick();
        Intent editIntent = forResult(profile, EditProfileActivity.class);
        EditProfileActivity edit = AppHost.start(editIntent);
        assertEquals("Ann Lee", ((EditText) edit.findViewById(R.id.nicknameText)).getText().toString());
        ((EditText) edit.findViewById(R.id.nicknameText)).setText("  ");
        // A nickname of only spaces counts as empty: the toast appears and the screen stays open.
        edit.findViewById(R.id.saveBtn).performClick();
        assertEquals("Please enter a nickname", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ShadowActivity saved = saveNickname(editIntent, "Pro" + id.hashCode());
        assertEquals(Activity.RESULT_OK, saved.getResultCode());
        // The backend's user record must hold the new nickname, not only the local screen.
        assertTrue(AppHost.backend("/ezcoder/app/code-database/get_user_info.php", "user_id", id)
                .contains("\"nickname\":\"Pro" + id.hashCode() + "\""));
        shadowOf(profile).receiveResult(editIntent, saved.getResultCode(), saved.getResultIntent());
        assertTrue(profile.isFinishing());
        shadowOf(home).receiveResult(profileIntent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        AppHost.waitFor(() -> greeting(home).equals("Hello Pro" + id.hashCode() + ","), 20000);
    }

    /** The user types a code in the promo dialog and presses OK; returns the toast that answers. */
    static String enterCode(Activity home, String code) {
        // Earlier toasts are cleared first, so the wait below sees only the toast this code
        // causes.
        ShadowToast.reset();
        choose(home, R.id.promo_code);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter the promo / referral code", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer comes after a backend call, so the test waits up to 20 s for the toast.
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void promoCodesEmptyOwnUnknownAndAFriendsReferralCode() throws Exception {
        String friend = user("referrer", 20);
        String id = user("promo", 20);
        MenuHomeActivity home = signIn(id, "all").get();
        assertEquals("Nothing was entered", enterCode(home, ""));
        // Your own code typed in upper case is still refused as your own, so the comparison
        // ignores case.
        assertEquals("Sorry, you can not use your own referral code", enterCode(home, referralCode(id).toUpperCase()));
        assertEquals("The code entered is not available", enterCode(home, "NOSUCH5"));
        assertTrue(menu(home).findItem(R.id.promo_code).isVisible());

        // A friend's code adds 10 daily credits, so 20 becomes 30 below, and the promo item is
        // hidden shortly after.
        assertEquals("Thank you, you will be awarded 10 extra credits daily!", enterCode(home, referralCode(friend)));
        credits(home);
        assertEquals("EZ Credit: 30", title(home, R.id.creditDisplay));
        AppHost.settle(200);
        assertFalse(menu(home).findItem(R.id.promo_code).isVisible());
        // The redeem is stored against the friend, whose friend_count becomes 1.
        assertTrue(AppHost.backend("/ezcoder/app/code-database/get_referrals.php", "user_id", friend).contains("\"friend_count\":1"));
    }

    @Test
    public void referAFriendShowsAndSharesTheCodeAndStoresTheFriendCount() throws Exception {
        String id = user("refer", 20);
        String friend = user("friend", 20);
        // The friend redeems this user's code straight at the backend before sign-in, so the refer
        // screen loads a count of 1.
        AppHost.backend("/ezcoder/app/code-database/update_promocode.php", "user_id", friend,
                "promocode", referralCode(id), "verify_mode", "1"); // a friend redeems the code on another phone
        MenuHomeActivity home = signIn(id, "all").get();
        choose(home, R.id.menu_item_share);
        ReferFriendActivity refer = AppHost.start(started(home, ReferFriendActivity.class));
        assertEquals(referralCode(id), ((TextView) refer.findViewById(R.id.referralCodeText)).getText().toString());
        TextView count = refer.findViewById(R.id.friendCountText);
        // The count arrives from the backend after the screen opens, so the test waits for the
        // text; it is also saved in settings.
        AppHost.waitFor(() -> count.getText().toString().equals("1 friend has used your code"), 20000);
        assertEquals(1, AppHost.app().getSharedPreferences("settings", 0).getInt("friend_count", 0));
        refer.findViewById(R.id.shareBtn).performClick();
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps the real send intent in a chooser; the wrapped intent's text must hold the
        // code.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(referralCode(id)));
    }

    @Test
    public void messagesGoToSupportWithPriorityForPaidUsersAndAReplyOpensOnce() {
        String id = user("message", 20);
        // A purchase is recorded first so that the user counts as paid.
        AppHost.backend("/ezcoder/app/code-database/add_purchase.php", "user_id", id, "item", "tier4",
                "order_id", "GPA.test-" + id, "verification", "undetermined", "name", "Ann", "email", id + "@example.com");
        ActivityController<MenuHomeActivity> c = signIn(id, "all");
        MenuHomeActivity home = c.get();
        // Home must have seen the purchase before the message is sent, or it would go without
        // priority 1.
        AppHost.waitFor(() -> home.purchaseManager.hasPaid, 20000);
        choose(home, R.id.sendMsg);
        MessageActivity compose = AppHost.start(started(home, MessageActivity.class));
        String text = "Help me please " + id;
        ((EditText) compose.findViewById(R.id.msgBox)).setText(text);
        // Closing the compose screen sends the message; the "Message Sent" toast confirms it.
        compose.findViewById(R.id.closeBtn).performClick();
        assertTrue(compose.isFinishing());
        AppHost.waitFor(() -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()), 20000);
        String state = AppHost.backend("/admin/state");
        // Finds the "{" that opens the stored record holding this message, then cuts to the next
        // "}". This works because the record holds no nested object.
        int start = state.lastIndexOf("{", state.indexOf("\"message\":\"" + text + "\""));
        String sent = state.substring(start, state.indexOf("}", start));
        assertTrue(sent, sent.contains("\"user_id\":\"" + id + "\"") && sent.contains("\"priority\":\"1\""));
        // The contact form is a request of its own, which may arrive after the one the toast reports.
        AppHost.waitFor(() -> AppHost.backend("/admin/state")
                .contains("\"email\":\"" + id + "@example.com\",\"message\":\"" + text + "\""), 20000);

        // Support replies through the backend; on its next return home, the reply is expected to
        // open once.
        AppHost.backend("/admin/message", "user_id", id, "message", "Hello from support " + id);
        comeBack(c);
        MessageActivity reply = AppHost.start(started(home, MessageActivity.class));
        assertEquals("Message from support:\n\nHello from support " + id,
                ((TextView) reply.findViewById(R.id.msgTitle)).getText().toString());
        comeBack(c);
        AppHost.settle(1500);
        Intent next;
        // After a second return, the started queue is drained and no further message screen may be
        // among the starts.
        while ((next = shadowOf(home).getNextStartedActivity()) != null)
            assertFalse(next.getComponent().getClassName().equals(MessageActivity.class.getName()));
    }
}
