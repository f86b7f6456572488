/*
 * Drives LoginActivity, IntroActivity and the home screen under Robolectric, with the backend
 * reached through AppHost, to check onboarding and each sign-in and log-out path. Before each
 * test, Firebase and Facebook are signed out, the application's started-activity list is drained,
 * and a saved objective skips the intro; the two intro tests clear it again. The private helpers
 * at the end play the user's and the host's moves. googleSignIn and facebookResult answer the
 * activity the login screen started for result, emailSignIn and signUp fill the form, and user and
 * profile search the backend's /admin/state for the profile the app recorded.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Onboarding, automatic sign-in, Google, Facebook and e-mail sign-in, sign-up, password reset, log out. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Before
    public void clean() {
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        // Drains the application's record of started activities, so that a later
        // getNextStartedActivity sees only what the current test started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        settings().edit().putString("objective", "all").commit(); // a returning user: no intro
    }

    // ---------------------------------------------------------------- onboarding

    @Test
    public void beginnerIntroSavesLearnRestartsAndHomeOpensTheLessons() {
        // Clearing the settings removes the saved objective, so the launch counts as a first one
        // and the intro runs.
        settings().edit().clear().commit();
        AppHost.boot();
        IntroActivity intro = AppHost.start(new Intent(AppHost.app(), IntroActivity.class)); // as LoginActivity starts it
        // With no level button pressed, the second continue already decides everything: objective
        // learn and experience 1 are saved, and it goes through AppHost.exitRefused. The advanced
        // path in the next test shows a third screen instead.
        intro.findViewById(R.id.continueBtn).performClick();
        assertTrue(AppHost.exitRefused(() -> intro.findViewById(R.id.continueBtn2).performClick()));
        assertEquals("learn", settings().getString("objective", "none"));
        assertEquals(1, settings().getInt("experience", 0));
        // The beginner path downloads the first film, code-film1, into the cache; the test waits
        // up to 15 s for it to appear.
        AppHost.waitFor(() -> new CacheManager().searchForVideo(AppHost.app(), "code-film1") != null, 15000);

        // The intent the intro started is replayed the way the launcher would start it.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LoginActivity login = AppHost.start(restart); // the host launches the app again
        AppHost.settle(300);
        // With the objective now saved, LoginActivity must not start the intro again.
        assertNull("no intro the second time", shadowOf(login).getNextStartedActivity());

        String id = id("g");
        MenuHomeActivity home = googleSignIn(login, new Intent().putExtra("id", id).putExtra("givenName", "Lia")
                .putExtra("familyName", "Ro").putExtra("email", id + "@example.com"));
        // Home receives the objective as an intent extra, and learn makes it start the lesson menu
        // at once.
        assertEquals("learn", home.getIntent().getStringExtra("objective"));
        Intent lessons = shadowOf(home).getNextStartedActivity();
        assertEquals(MenuLessonActivity.class.getName(), lessons.getComponent().getClassName());
    }

    @Test
    public void introLevelDecidesTheObjectivesOffered() {
        settings().edit().clear().commit();
        AppHost.boot();
        IntroActivity intro = AppHost.start(new Intent(AppHost.app(), IntroActivity.class));
        intro.findViewById(R.id.btnAdvanced).performClick();
        intro.findViewById(R.id.continueBtn).performClick();
        // The advanced level makes the second continue stay in the intro (exitRefused false) and
        // show a third screen. That screen hides the learn and all cards and shows the challenge
        // card.
        assertFalse(AppHost.exitRefused(() -> intro.findViewById(R.id.continueBtn2).performClick()));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.screen3).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.cardLearn).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.cardAll).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.cardChallenge).getVisibility());
        // Choosing create ends the intro the way the beginner path did, saving objective create
        // with experience 3 for the advanced level.
        assertTrue(AppHost.exitRefused(() -> intro.findViewById(R.id.cardCreate).performClick()));
        assertEquals("create", settings().getString("objective", "none"));
        assertEquals(3, settings().getInt("experience", 0));
    }

    // ---------------------------------------------------------------- automatic sign-in

    @Test
    public void firebaseSessionSignsInAtLaunch() {
        String email = id("fb") + "@example.com";
        // A live Firebase session and a backend profile under its uid are all the launch needs; no
        // sign-in button is pressed.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        AppHost.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 5000);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AppHost.backend("/ezcoder/app/code-database/update_user.php", "user_id", uid, "firstname", "Nia",
                "lastname", "Fox", "email", email, "photo", "", "authenticator", "firebase");
        // The saved objective must reach home unchanged as an extra, as checked below.
        settings().edit().putString("objective", "challenge").commit();

        MenuHomeActivity home = AppHost.next(AppHost.launch(), MenuHomeActivity.class);
        assertEquals("challenge", home.getIntent().getStringExtra("objective"));
        assertTrue(greeting(home).contains("Nia"));
    }

    @Test
    public void googleAndFacebookSessionsSignInAtLaunchAndAnUnknownUserIsRecorded() throws Exception {
        String gid = id("g");
        AppHost.backend("/ezcoder/app/code-database/update_user.php", "user_id", gid, "firstname", "Gus",
                "lastname", "Le", "email", gid + "@example.com", "authenticator", "google");
        // Seeding the google_sign_in preferences is how this test makes a Google session exist at
        // launch.
        AppHost.app().getSharedPreferences("google_sign_in", 0).edit().putString("id", gid)
                .putString("email", gid + "@example.com").putString("givenName", "Gus").commit();
        assertTrue(greeting(AppHost.next(AppHost.launch(), MenuHomeActivity.class)).contains("Gus"));
        // Cleared so the Facebook half below is not signed in through the Google session first.
        AppHost.app().getSharedPreferences("google_sign_in", 0).edit().clear().commit();

        String fid = id("f"); // known to Facebook, not yet to the backend
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject().put("id", fid)
                .put("first_name", "Fay").put("last_name", "Oh").put("email", fid + "@example.com")));
        LoginActivity login = (LoginActivity) AppHost.launch();
        // With no backend profile for this Facebook user, the first launch shows the profile error
        // but records the user with authenticator facebook, so the next launch reaches home with
        // the name.
        AppHost.waitFor(() -> text(login, R.id.signinText).startsWith("Unable to access your profile"), 10000);
        assertEquals("facebook", user(fid).optString("authenticator"));
        assertTrue(greeting(AppHost.next(AppHost.launch(), MenuHomeActivity.class)).contains("Fay"));
    }

    // ---------------------------------------------------------------- Google

    @Test
    public void googleSignInRecordsTheUserAndOpensHome() {
        String id = id("g");
        LoginActivity login = (LoginActivity) AppHost.launch();
        MenuHomeActivity home = googleSignIn(login, new Intent().putExtra("id", id).putExtra("givenName", "Ada")
                .putExtra("familyName", "Ng").putExtra("email", id + "@example.com"));
        assertTrue(greeting(home).contains("Ada"));
        assertEquals("google", user(id).optString("authenticator"));
        // The photo recorded for this Google user must be a Gravatar avatar address.
        assertTrue(user(id).optString("photo").startsWith("https://www.gravatar.com/avatar/"));
    }

    @Test
    public void googleResultWithoutAnAccountShowsSignInFailed() {
        LoginActivity login = (LoginActivity) AppHost.launch();
        login.findViewById(R.id.sign_in_button).performClick();
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        // A cancelled picker with an empty intent carries no account: the app shows Sign In Failed
        // and hides the progress bar.
        shadowOf(login).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        AppHost.settle(200);
        assertEquals("Sign In Failed", text(login, R.id.signinText));
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
    }

    // ---------------------------------------------------------------- Facebook

    @Test
    public void facebookSignInRecordsTheUserAndOpensHome() {
        String id = id("f");
        LoginActivity login = (LoginActivity) AppHost.launch();
        facebookResult(login, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("first_name", "Bo")
                .putExtra("last_name", "Ng").putExtra("email", id + "@example.com"));
        MenuHomeActivity home = AppHost.next(login, MenuHomeActivity.class);
        assertTrue(greeting(home).contains("Bo"));
        assertEquals("facebook", user(id).optString("authenticator"));
        // The Facebook photo is the Graph picture address for the user's id in the large size.
        assertEquals("https://graph.facebook.com/" + id + "/picture?type=large", user(id).optString("photo"));
    }

    @Test
    public void facebookCancelErrorAndMissingEmail() {
        LoginActivity login = (LoginActivity) AppHost.launch();
        // A cancel restores the plain Sign In text and starts nothing.
        facebookResult(login, Activity.RESULT_CANCELED, null);
        AppHost.settle(200);
        assertEquals("Sign In", text(login, R.id.signinText));
        assertNull(shadowOf(login).getNextStartedActivity());

        // An error extra means failure even though the result code is OK.
        facebookResult(login, Activity.RESULT_OK, new Intent().putExtra("error", "net down"));
        assertEquals("Sign In Failed", text(login, R.id.signinText));

        // An id and names without an e-mail address give the login info error, and home is not
        // opened.
        facebookResult(login, Activity.RESULT_OK, new Intent().putExtra("id", id("f")).putExtra("first_name", "X")
                .putExtra("last_name", "Y"));
        AppHost.settle(200);
        assertEquals("Failed to retrieve Facebook login info", text(login, R.id.signinText));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- e-mail sign-in

    @Test
    public void verifiedEmailAccountSignsInToHomeWithTheUsersName() {
        String email = id("e") + "@example.com";
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1");
        AppHost.waitFor(() -> auth.getCurrentUser() != null, 5000);
        // In this setup, sending the verification mail is what lets the account count as verified;
        // the next test shows sign-in refused without it.
        auth.getCurrentUser().sendEmailVerification();
        AppHost.backend("/ezcoder/app/code-database/update_user.php", "user_id", auth.getCurrentUser().getUid(),
                "firstname", "Eve", "lastname", "Sol", "email", email, "authenticator", "firebase");
        // Signed out so that the launch below has no session and stays on the login screen.
        auth.signOut();

        LoginActivity login = (LoginActivity) AppHost.launch();
        // Switches the login screen to its e-mail form.
        login.findViewById(R.id.email_signin_btn).performClick();
        MenuHomeActivity home = emailSignIn(login, email, "secret1");
        assertTrue(greeting(home).contains("Eve"));
    }

    @Test
    public void emailSignInEmptyFieldBadCredentialsUnverifiedAccountAndResentMail() {
        String email = id("e") + "@example.com";
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1");
        AppHost.waitFor(() -> auth.getCurrentUser() != null, 5000);
        AppHost.backend("/ezcoder/app/code-database/update_user.php", "user_id", auth.getCurrentUser().getUid(),
                "firstname", "Uma", "email", email, "authenticator", "firebase");
        auth.signOut();
        LoginActivity login = (LoginActivity) AppHost.launch();
        login.findViewById(R.id.email_signin_btn).performClick();

        // Only the address is filled, so the empty password is reported in a toast.
        fill(login, R.id.emailAdrsText, email);
        login.findViewById(R.id.signInBtn).performClick();
        assertEquals("The required field is empty.", ShadowToast.getTextOfLatestToast());

        // An unknown address and a wrong password must both give the same message; each wait ends
        // once the Connecting... text is replaced.
        for (String[] bad : new String[][] {{id("nobody") + "@example.com", "secret1"}, {email, "wrong12"}}) {
            fill(login, R.id.emailAdrsText, bad[0]);
            fill(login, R.id.passwordText, bad[1]);
            login.findViewById(R.id.signInBtn).performClick();
            AppHost.waitFor(() -> !text(login, R.id.infoText).equals("Connecting..."), 5000);
            assertEquals("Invalid email or password", text(login, R.id.infoText));
        }

        fill(login, R.id.passwordText, "secret1");
        login.findViewById(R.id.signInBtn).performClick();
        // Correct credentials for an unverified account open an alert instead of home, and the
        // user is signed out again.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains("has not yet been verified"));
        assertNull("signed out again", auth.getCurrentUser());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // send the mail again
        assertTrue(greeting(emailSignIn(login, email, "secret1")).contains("Uma")); // once its link is opened
    }

    // ---------------------------------------------------------------- sign-up

    @Test
    public void signUpCreatesAndRecordsTheAccountThenSignsInByEmail() {
        String email = id("s") + "@example.com";
        LoginActivity login = (LoginActivity) AppHost.launch();
        login.findViewById(R.id.email_signin_btn).performClick();
        login.findViewById(R.id.signUpBtn).performClick();
        signUp(login, "Sam", "Poe", email, "secret1", "secret1");
        // Sign-up ends by going back to the sign-in form; the wait watches for its button to
        // reappear.
        AppHost.waitFor(() -> login.findViewById(R.id.signInBtn) != null, 5000);
        assertEquals("A verification email has been sent to " + email, ShadowToast.getTextOfLatestToast());
        // The new account is not left signed in, so it must sign in by e-mail like any other.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The profile is recorded at sign-up and is found here by e-mail address.
        assertEquals("Sam", user(email).optString("firstname"));
        assertEquals("firebase", user(email).optString("authenticator"));

        MenuHomeActivity home = emailSignIn(login, email, "secret1");
        assertTrue(greeting(home).contains("Sam"));
    }

    @Test
    public void signUpValidationMessages() {
        String taken = id("s") + "@example.com";
        // An account is made with this address first, so the last sign-up below fails because the
        // address is taken.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(taken, "secret1");
        AppHost.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 5000);
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = (LoginActivity) AppHost.launch();
        login.findViewById(R.id.email_signin_btn).performClick();
        login.findViewById(R.id.signUpBtn).performClick();
        String other = id("s") + "@example.com";

        // The cases run in order against the info text: an empty last name, mismatched passwords
        // (which also clear the password field), a malformed address, a short password, and the
        // taken address, whose message arrives later.
        signUp(login, "Sam", "", other, "secret1", "secret1");
        assertEquals("A required field is empty", text(login, R.id.infoText));
        signUp(login, "Sam", "Poe", other, "secret1", "secret2");
        assertEquals("The password do not match", text(login, R.id.infoText));
        assertEquals("", text(login, R.id.passwordText));
        signUp(login, "Sam", "Poe", "sam@", "secret1", "secret1");
        assertEquals("The Email Address is not Valid", text(login, R.id.infoText));
        signUp(login, "Sam", "Poe", other, "abc", "abc");
        assertEquals("The password is too short", text(login, R.id.infoText));
        signUp(login, "Sam", "Poe", taken, "secret1", "secret1");
        AppHost.waitFor(() -> text(login, R.id.infoText).contains("already in use"), 5000);
        // None of the attempts recorded a profile for the other address.
        assertNull(profile(other));
    }

    // ---------------------------------------------------------------- password reset

    @Test
    public void passwordResetMessages() {
        // A real account to reset; afterwards a random address with no account must fail.
        String known = id("r") + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(known, "secret1");
        AppHost.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null, 5000);
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = (LoginActivity) AppHost.launch();
        login.findViewById(R.id.email_signin_btn).performClick();
        login.findViewById(R.id.forgotPwdText).performClick();

        // Reset with no address asks for one; a malformed address gives the address error.
        login.findViewById(R.id.pwdResetBtn).performClick();
        assertEquals("Enter your email", text(login, R.id.infoText));
        fill(login, R.id.emailAdrsText, "not-an-address");
        login.findViewById(R.id.pwdResetBtn).performClick();
        assertEquals("The Email Address is not Valid", text(login, R.id.infoText));
        fill(login, R.id.emailAdrsText, known);
        login.findViewById(R.id.pwdResetBtn).performClick();
        AppHost.settle(200);
        assertEquals("Check email to reset your password!", ShadowToast.getTextOfLatestToast());
        // A successful reset returns to the sign-in form.
        assertNotNull("back on the sign-in screen", login.findViewById(R.id.signInBtn));

        // The reset form is reopened, this time for an address that has no account.
        login.findViewById(R.id.forgotPwdText).performClick();
        fill(login, R.id.emailAdrsText, id("r") + "@example.com");
        login.findViewById(R.id.pwdResetBtn).performClick();
        AppHost.settle(200);
        assertEquals("Fail to send reset password email!", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- log out

    @Test
    public void logOutFromTheMenuSignsOutOfAllThreeAndTheNextLaunchStaysOnLogin() throws Exception {
        String id = id("g");
        LoginActivity login = (LoginActivity) AppHost.launch();
        MenuHomeActivity home = googleSignIn(login, new Intent().putExtra("id", id).putExtra("givenName", "Lou")
                .putExtra("email", id + "@example.com"));
        // A Firebase user and a Facebook token are added on top of the Google sign-in, so the
        // logout has all three sessions to end.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(id("o") + "@example.com", "secret1");
        AccessToken.setCurrentAccessToken(new AccessToken(new JSONObject().put("id", id("f"))));
        AppHost.settle(100);

        // The menu's logout item must lead back to LoginActivity and leave each provider with no
        // current user.
        shadowOf(home).clickMenuItem(R.id.logout);
        AppHost.next(home, LoginActivity.class);
        assertNull(GoogleSignIn.getLastSignedInAccount(AppHost.app()));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());

        // After draining earlier starts, a fresh launch must start nothing and show no progress
        // bar within 1.5 s, so no session survived the logout.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        LoginActivity again = (LoginActivity) AppHost.launch();
        AppHost.settle(1500);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.GONE, again.findViewById(R.id.progressBar).getVisibility());
    }

    // ---------------------------------------------------------------- the user's and the host's moves

    private static MenuHomeActivity googleSignIn(LoginActivity login, Intent account) {
        // The Google button starts the account picker for result. The application-wide record of
        // that start is also consumed so later application-level checks do not see it, then the
        // given intent comes back as the picked account.
        login.findViewById(R.id.sign_in_button).performClick();
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, account);
        return AppHost.next(login, MenuHomeActivity.class);
    }

    /**
     * Same pattern as googleSignIn, but code and data pass through unchanged, so callers can send
     * a cancel with null data or an error extra.
     */
    private static void facebookResult(LoginActivity login, int code, Intent data) {
        login.findViewById(R.id.fb_btn).performClick();
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(login).receiveResult(facebook, code, data);
    }

    /**
     * Fills both fields and presses sign-in, then hands back the home screen that AppHost.next
     * finds after the login screen.
     */
    private static MenuHomeActivity emailSignIn(LoginActivity login, String email, String password) {
        fill(login, R.id.emailAdrsText, email);
        fill(login, R.id.passwordText, password);
        login.findViewById(R.id.signInBtn).performClick();
        return AppHost.next(login, MenuHomeActivity.class);
    }

    /**
     * All five fields are filled, empty ones included, so each call replaces whatever the previous
     * attempt left in the form.
     */
    private static void signUp(LoginActivity login, String first, String last, String email, String pwd, String pwd2) {
        fill(login, R.id.fNameText, first);
        fill(login, R.id.lNameText, last);
        fill(login, R.id.emailAdrsText, email);
        fill(login, R.id.passwordText, pwd);
        fill(login, R.id.passwordText2, pwd2);
        login.findViewById(R.id.signUpBtn).performClick();
    }

    private static void fill(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String greeting(MenuHomeActivity home) {
        return text(home, R.id.greetingTileText);
    }

    private static SharedPreferences settings() {
        return AppHost.app().getSharedPreferences("settings", 0);
    }

    /**
     * For example, id("g") gives signin-g- followed by the first eight characters of a random
     * UUID, so records of different tests stay apart on the shared backend.
     */
    private static String id(String kind) {
        return "signin-" + kind + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The profile the backend recorded (update_user), by id or e-mail address, waiting for it to arrive. */
    private static JSONObject user(String key) {
        // The array lets the lambda keep the profile it found; the backend gets up to 5 s to
        // record it.
        JSONObject[] found = {null};
        AppHost.waitFor(() -> (found[0] = profile(key)) != null, 5000);
        return found[0];
    }

    /**
     * Scans every user in /admin/state and returns the first profile whose id or email equals key,
     * or null; malformed JSON fails the test as an AssertionError.
     */
    private static JSONObject profile(String key) {
        try {
            JSONObject users = new JSONObject(AppHost.backend("/admin/state")).getJSONObject("users");
            for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
                JSONObject p = users.getJSONObject(it.next()).optJSONObject("profile");
                if (p != null && (key.equals(p.optString("id")) || key.equals(p.optString("email")))) return p;
            }
            return null;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
