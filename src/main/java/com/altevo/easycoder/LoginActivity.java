/*
 * Signs a user in through Facebook, Google or a Firebase email-and-password account, then hands
 * the resulting profile to MenuHomeActivity. onCreate restores any provider session that already
 * exists, while the button clicks and the email screens start new ones. Every path fills the
 * static profile fields (userID, firstname, lastname, email, photoUrl, nickname), which the Volley
 * requests and startMainActivity later read. A restored session first asks the backend for the
 * stored profile. A fresh interactive sign-in instead posts the profile to the backend and opens
 * the home screen at once. The email screens replace the whole content view, so back navigation
 * recreates the activity to get the original layout again.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.altevo.easycoder.util.GenerateMD5;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick method can route the three provider buttons by
 * comparing view ids.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    static String TAG = "LoginActivity";

    // Google sign in vars
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Set from the "logout" extra of the launching Intent; when true, onCreate signs out of every
     * provider before it looks for existing sessions.
     */
    boolean logout = false;

    //Sharev preference for storing app introduction progress
    SharedPreferences sharedPref;
    // Facebook stuff
    // tracks call back with facebook
    CallbackManager callbackManager;

    // UI references
    Button fbBtn;
    Button googleBtn;
    Button emailBtn;

    /**
     * Becomes true once an email screen has replaced the original layout, and onBackPressed uses
     * it to choose between recreating and finishing; only recreation resets it, because the new
     * instance starts with false.
     */
    boolean inputBoxIsShowing = false;

    // Pending delayed action and its handler
    Runnable delayedRun;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds the activity;
     * onClick removes delayedRun from it before each provider action.
     */
    Handler runHandler = new Handler();

    // Connectivity status track
    ConnectivityManager cm;

    // Previous obj tracker
    String obj = "none";

    // User info
    static String userID, firstname, lastname = "", email, photoUrl, nickname = "";
    /**
     * The heading view doubles as a status line for sign-in failures and backend errors.
     */
    TextView title;
    /**
     * The backend host used to build both backend URLs; it is read from the "remote_config"
     * preferences in onCreate, with the defaultBackendDomain string as the fallback.
     */
    String domainSite;
    ProgressBar progressBar;

    private FirebaseAuth mAuth;
    ActivityResultLauncher<Intent> googleSigninResultLauncher;
    /**
     * Created lazily by whichever backend call runs first and shared afterwards, so both kinds of
     * request go through one Volley queue.
     */
    RequestQueue loginRequestQueue;
    /**
     * Plays the looping background video and is released in onDestroy.
     */
    MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkConnection reads this field just below, so it has to be fetched before the rest of
        // the setup.
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("logout")) {
                logout = bundle.getBoolean("logout");
            }
        }
        domainSite = getApplicationContext().getSharedPreferences("remote_config", MODE_PRIVATE)
                .getString("main_domain", getString(R.string.defaultBackendDomain));
        setContentView(R.layout.login);
        title = findViewById(R.id.signinText);
        progressBar = findViewById(R.id.progressBar);
        CardView cv = findViewById(R.id.cardViewLogin);
        // The card stays hidden during setup and is made visible again just before its slide-in
        // animation starts further down.
        cv.setVisibility(View.GONE);
        fbBtn = findViewById(R.id.fb_btn);
        googleBtn = findViewById(R.id.sign_in_button);
        emailBtn = findViewById(R.id.email_signin_btn);
        // Shown while existing sessions are checked; it is hidden below only when no session is
        // found, so otherwise the backend callbacks or the next activity end the wait.
        progressBar.setVisibility(View.VISIBLE);

        // The offline dialog only informs the user; setup continues either way.
        checkConnection();
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail().build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);
        // Sign-out runs before the session checks so that a logout request is not immediately
        // undone by restoring a session.
        if (logout) {
            signOut();
        }
        // Check if user is signed in (non-null) and update UI accordingly.
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentFBUser = mAuth.getCurrentUser();

        // Each of the three checks below acts on its own, so a Firebase user, a Google account and
        // a valid Facebook token can each start their own profile lookup.
        if (currentFBUser != null) {
            userID = currentFBUser.getUid();
            email = currentFBUser.getEmail();
            // A Firebase user supplies only a uid and an email here; the rest of the profile comes
            // from the backend lookup.
            getUserFromDatabaseAndStart("firebase");
        }
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
        if (acct != null) {
            parseAccountInfoAndStart(acct, false);
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired Facebook token is treated the same as having no token.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            parseAccountInfoAndStart(accessToken, false);
        }
        if ((acct == null && !isLoggedIn && currentFBUser == null)) {
            progressBar.setVisibility(View.GONE);
        }

        // The card starts 1000 pixels below its final place on the y axis and slides up to offset
        // 0 over 400 ms.
        Animation animation = new TranslateAnimation(0, 0, 1000, 0);
        animation.setDuration(400);  //  duration in ms
        cv.setVisibility(View.VISIBLE);
        cv.startAnimation(animation);
        // Builds an android.resource Uri that points at the raw video, so MediaPlayer.create can
        // open it like any other Uri.
        final String videoSrcPath = "android.resource://" + getPackageName() + "/" + R.raw.powercoder_hero;
        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        mp = MediaPlayer.create(this, Uri.parse(videoSrcPath));
        // Playback waits for surfaceCreated because the player needs a live SurfaceHolder to draw
        // on; the other two callbacks do nothing.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                mp.setDisplay(surfaceHolder);
                mp.setLooping(true);
                mp.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            }
        });
        // Registered in onCreate because an ActivityResult launcher has to be registered before
        // the activity is started; signIn later launches through it.
        googleSigninResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a result that carries an Intent is turned into a sign-in Task; without
                    // one, nothing further happens.
                    Intent data = result.getData();
                    // Handle the Intent
                    if (data != null) {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        handleSignInResult(task);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so returning from IntroActivity picks up any objective saved in
        // the meantime.
        sharedPref = getSharedPreferences("settings", MODE_PRIVATE);

        //retrieve the previous introduction activity
        obj = sharedPref.getString("objective", "none");

        //Goto introduction activity
        if (obj.equals("none"))
            startIntro();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mp can be null because MediaPlayer.create returns null when the resource cannot be
        // opened.
        if (mp != null) mp.release();
    }

    @Override
    public void onClick(View v) {
        // Every branch first cancels a pending delayedRun, so a queued action cannot fire once a
        // sign-in route has been chosen.
        if (v.getId() == fbBtn.getId()) {
            runHandler.removeCallbacks(delayedRun);
            onfbClick();
        } else if (v.getId() == googleBtn.getId()) {
            runHandler.removeCallbacks(delayedRun);
            // Only the Google branch shows the progress bar at click time; the Facebook flow shows
            // it in its success callback.
            progressBar.setVisibility(View.VISIBLE);
            signIn();
        } else if (v.getId() == emailBtn.getId()) {
            runHandler.removeCallbacks(delayedRun);
            showEmailLoginScreen();
        }
    }

    private void signIn() {
        // The Intent carries the options built in onCreate (ID token and email), and its result
        // comes back through googleSigninResultLauncher.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        googleSigninResultLauncher.launch(signInIntent);
    }

    private void onfbClick() {
        // Initiating callback manager

        callbackManager = CallbackManager.Factory.create();

        List<String> permissionNeeds = Arrays.asList("email", "public_profile");
        // Asks for email and public_profile read permissions; the outcome arrives in
        // onActivityResult and reaches the callback registered below.
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        progressBar.setVisibility(View.VISIBLE);
                        Log.v("LoginActivity-FB", "success");
                        // Passing true marks an interactive sign-in: the profile is posted to the
                        // backend and the home screen opens without a backend lookup.
                        parseAccountInfoAndStart(loginResult.getAccessToken(), true);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login is only logged, and the buttons stay usable.
                        Log.v("LoginActivity-FB", "cancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.v("LoginActivity-FB", "error");
                        title.setText("Sign In Failed");
                    }
                });

    }

    // Forwards activity results to the Facebook callback manager
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // callbackManager is only created in onfbClick, so a result that arrives before any
            // Facebook click hits a null field; the NullPointerException catch absorbs that case.
            callbackManager.onActivityResult(requestCode, resultCode, data);

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, e.getLocalizedMessage());
            // An IllegalArgumentException is logged, and the activity is then recreated, which
            // rebuilds the initial layout and runs the session checks again.
            LoginActivity.this.recreate(); //reloads Activity

        }
    }

//For Google

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult rethrows a failed sign-in as ApiException, so reaching the next line means
            // an account is available.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            parseAccountInfoAndStart(account, true);

        } catch (ApiException e) {
            // Sign in failed, update UI accordingly
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            title.setText("Sign In Failed");
            progressBar.setVisibility(View.GONE);

        }
    }

    public void startMainActivity() {
        Log.d(TAG, "ID:" + userID + "firstname" + firstname + "lastname" + lastname + "email" + email + "photo" + photoUrl);

        Intent intentMain = new Intent(getApplicationContext(),
                MenuHomeActivity.class);
        // sending data to new activity
        intentMain.putExtra("personGivenName", firstname);
        intentMain.putExtra("personFamilyName", lastname);
        intentMain.putExtra("nickname", nickname);
        intentMain.putExtra("personEmail", email);
        intentMain.putExtra("personId", userID);
        intentMain.putExtra("personPhoto", photoUrl);
        intentMain.putExtra("objective", obj);
        startActivity(intentMain);
        // Finishing removes the login screen from the back stack, so pressing back on the home
        // screen does not return here.
        finish();
    }


    private void signOut() {
        // nickname is only ever filled from the backend response, so clearing it stops a previous
        // user's nickname from carrying over.
        nickname = "";
        // Sign out of Facebook, Google and Firebase
        LoginManager.getInstance().logOut();
        mGoogleSignInClient.signOut();
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * Posts the current static profile together with the provider name to the backend update
     * endpoint; the response and any errors are only logged, so callers carry on without waiting.
     */
    public void updateUserDatabase(String authenticator) {

        if (loginRequestQueue == null) loginRequestQueue = Volley.newRequestQueue(this);

        String updateURL = "https://" + domainSite + "/ezcoder/app/code-database/update_user.php";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                updateURL, response -> {
            Log.d(TAG, response);
        }, error -> {
            // When error occurred
            Log.e(TAG, error.toString());
            Log.d(TAG, "LoginActivityInfo " + error);

        }) {
            @Override
            protected Map<String, String> getParams() {
                //Posting parameters to login url
                Map<String, String> params = new HashMap<>();

                // getParams reads the static fields rather than method arguments, so the posted
                // values are whatever those fields hold when Volley builds the request body.
                params.put("user_id", LoginActivity.userID);
                params.put("firstname", LoginActivity.firstname);
                params.put("lastname", LoginActivity.lastname);
                params.put("email", LoginActivity.email);
                params.put("photo", LoginActivity.photoUrl);
                params.put("device_OS", "Android");
                params.put("authenticator", authenticator);
                return params;
            }

        };
        // With Volley's defaults (one retry, backoff multiplier 1), the first attempt times out
        // after 4000 ms and the single retry gets 4000 + 4000 × 1 = 8000 ms.
        strReq.setRetryPolicy(new DefaultRetryPolicy(4000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to volley request queue
        loginRequestQueue.add(strReq);

    }

    /**
     * Looks up the stored profile for userID and email. On success it overwrites every static
     * profile field with the stored values and opens the home screen; otherwise it posts the
     * current profile through updateUserDatabase and stays on this screen with an error.
     */
    public void getUserFromDatabaseAndStart(String authenticator) {
        if (loginRequestQueue == null) loginRequestQueue = Volley.newRequestQueue(this);

        String getUserInfoURL = "https://" + domainSite + "/ezcoder/app/code-database/get_user_info.php";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                getUserInfoURL, response -> {

            Log.d(TAG, response);
            // check for errors
            JSONObject jObj;
            try {
                jObj = new JSONObject(response);
                // getInt throws JSONException when "success" is missing, so that case is handled
                // the same way as malformed JSON below.
                int success = jObj.getInt("success");

                if (success == 1) {
                    email = jObj.getString("email");
                    firstname = jObj.getString("firstname");
                    nickname = jObj.getString("nickname");
                    lastname = jObj.getString("lastname");
                    photoUrl = jObj.getString("photo");
                    // userID is replaced by the backend "id", so the home screen receives the
                    // stored id rather than the provider's.
                    userID = jObj.getString("id");
                    startMainActivity();
                } else {
                    // A failed lookup triggers an update so the stored record is written for the
                    // next attempt, but the user still stays here and must sign in again.
                    updateUserDatabase(authenticator);
                    Log.d(TAG, jObj.getString("message"));
                    String msg = "Unable to access your profile. Try again. If this issue persists contact support@help-desk.example";
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    title.setText(msg);
                    progressBar.setVisibility(View.GONE);
                }

            } catch (JSONException e1) {
                // JSON error
                e1.printStackTrace();
                Toast.makeText(getApplicationContext(), "Unable to access your profile. | JSON Error ", Toast.LENGTH_LONG).show();
                title.setText("Unable to access your profile. | JSON Error");
                progressBar.setVisibility(View.GONE);
            }
        }, error -> {
            // When error occurred
            Log.e(TAG, error.toString());
            Log.d(TAG, "LoginActivityInfo " + error.toString());

            // Network and HTTP failures put Volley's message into both the toast and the title,
            // and they also end the progress wait.
            String msg = "A connection error occurred. Try again. \n" + error.getLocalizedMessage();
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            title.setText(msg);
            progressBar.setVisibility(View.GONE);

        }) {
            @Override
            protected Map<String, String> getParams() {

                //Posting parameters to login url
                Map<String, String> params = new HashMap<>();

                // Only the id and the email are posted for the lookup.
                params.put("user_id", LoginActivity.userID);
                params.put("email", LoginActivity.email);

                return params;
            }

        };
        loginRequestQueue.add(strReq);

    }

    /**
     * Fetches the Facebook profile for the token asynchronously and fills the static profile from
     * it. It then either posts the profile and starts the home screen (updateToDB true) or asks
     * the backend for the stored profile (false).
     */
    public void parseAccountInfoAndStart(AccessToken fbToken, final boolean updateToDB) {

        GraphRequest request = GraphRequest.newMeRequest(
                fbToken,
                (object, response) -> {
                    Log.v("LoginActivityData", response.toString());
                    try {
                        // getString throws JSONException when a field such as email is absent, so
                        // the flow ends in the failure message below.
                        firstname = object.getString("first_name");
                        lastname = object.getString("last_name");
                        email = object.getString("email");
                        userID = object.getString("id");

                        // The picture URL is built from the Facebook id and requests the large
                        // size.
                        photoUrl = "https://graph.facebook.com/"
                                + object.getString("id") + "/picture?type=large";
                        // The credit update runs before the branch, so it happens for both
                        // restored and new Facebook sessions.
                        CreditManager checkCredit = new CreditManager(userID, getApplicationContext());
                        checkCredit.updateCreditRemaining();

                        if (updateToDB) {
                            updateUserDatabase("facebook");
                            startMainActivity();
                        } else {
                            getUserFromDatabaseAndStart("facebook");
                        }

                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        String msg = "Failed to retrieve Facebook login info";

                        title.setText(msg);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
        Bundle parameters = new Bundle();
        // Asks for six fields, but the callback reads only id, first_name, last_name and email.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
        request.setParameters(parameters);
        // executeAsync returns at once; all the remaining work happens in the callback above.
        request.executeAsync();
    }

    /**
     * Google counterpart of the Facebook overload: the profile comes straight from the account
     * object, so no network request is needed before the branch.
     */
    public void parseAccountInfoAndStart(GoogleSignInAccount acct, boolean updateToDB) {
        firstname = acct.getGivenName();
        lastname = acct.getFamilyName();
        email = acct.getEmail();
        userID = acct.getId();
        Log.d(TAG, "id: " + userID);
        if (acct.getPhotoUrl() != null) {
            photoUrl = acct.getPhotoUrl().toString();
        } else {
            // Without a Google photo, the avatar falls back to an identicon URL keyed by
            // GenerateMD5.convert of the email, with size parameter 200.
            photoUrl = "https://www.gravatar.com/avatar/" + GenerateMD5.convert(email) + "?s=200&d=identicon";
        }

        // Only an interactive Google sign-in updates credit and posts to the backend before going
        // straight to the home screen; a restored account goes through the backend lookup instead.
        if (updateToDB) {
            CreditManager checkCredit = new CreditManager(userID, getApplicationContext());
            checkCredit.updateCreditRemaining();
            updateUserDatabase("google");
            startMainActivity();
        } else {
            getUserFromDatabaseAndStart("google");
        }
    }

    /**
     * IntroActivity opens on top of this one without finishing it, so onResume runs again on
     * return and rereads the objective.
     */
    public void startIntro() {
        Intent intro = new Intent(getApplicationContext(),
                IntroActivity.class);
        startActivity(intro);

    }

    public void checkConnection() {
        // getActiveNetworkInfo returns null when no network is active, and the isFinishing check
        // avoids showing a dialog from an activity that is closing.
        if (cm.getActiveNetworkInfo() == null && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Internet connection is required to use this application")
                    .setTitle("No internet access");
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Stores the name and email in the static profile before the Firebase call. On success it
     * posts the profile, sends a verification email and signs out, so the user must verify the
     * address before signInFireBaseAccount lets them in.
     */
    public void createFireBaseAccount(final String email, String password, String fName, String lName) {
        LoginActivity.firstname = fName;
        LoginActivity.lastname = lName;
        LoginActivity.email = email;
        // Same identicon fallback as the Google path, because new email accounts have no photo.
        photoUrl = "https://www.gravatar.com/avatar/" + GenerateMD5.convert(LoginActivity.email) + "?s=200&d=identicon";
        mAuth.createUserWithEmailAndPassword(LoginActivity.email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "createUserWithEmail:success");
                        FirebaseUser user = mAuth.getCurrentUser();
                        // The uid only exists once the account has been created, so it is assigned
                        // here, before updateUserDatabase reads it.
                        userID = user.getUid();
                        updateUserDatabase("firebase");
                        user.sendEmailVerification();
                        String message = "A verification email has been sent to " + LoginActivity.email;
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        // After the sign-out, the login form is shown again for the first real
                        // sign-in.
                        signOut();
                        //restore the sign in ui
                        showEmailLoginScreen();

                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "createUserWithEmail:failure", task.getException());
                        Toast.makeText(getApplicationContext(), "Authentication failed.",
                                Toast.LENGTH_SHORT).show();
                        // infoText exists only on the email layouts, hence the null check.
                        TextView text = findViewById(R.id.infoText);
                        if (text != null) {
                            text.setText(task.getException().getMessage());
                            // Any Firebase message that mentions "user" is replaced with a generic
                            // invalid-credentials text; other messages are shown as given.
                            if (task.getException().getMessage().contains("user")) {
                                text.setText("Invalid email or password");
                            }
                        }
                    }

                });
    }

    public void resetPassword(String userEmail) {
        mAuth.sendPasswordResetEmail(userEmail)
                .addOnCompleteListener(task -> {
                    // The outcome appears only as a toast; callers do not wait for it.
                    if (task.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), "Check email to reset your password!",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Fail to send reset password email!",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void signInFireBaseAccount(final String email, String password) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        FirebaseUser user = mAuth.getCurrentUser();
                        // An unverified account is not let through: the user is offered another
                        // verification email and is signed out again.
                        if (user.isEmailVerified()) {
                            Log.d(TAG, "signInWithEmail:success");

                            userID = user.getUid();
                            LoginActivity.email = user.getEmail();
                            getUserFromDatabaseAndStart("firebase");
                        } else {
                            showVerificationAlert(user);
                            signOut();
                        }

                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithEmail:failure", task.getException());

                        TextView text = findViewById(R.id.infoText);
                        if (text != null) {
                            text.setText(task.getException().getMessage());
                            // The "user" check comes first, so a message that matches both
                            // conditions shows the invalid-credentials text.
                            if (task.getException().getMessage().contains("user")) {
                                text.setText("Invalid email or password");
                            } else if (task.getException().getMessage().contains("email address is badly formatted")) {
                                text.setText("Invalid email address");
                            }
                        }
                    }
                });
    }

    /**
     * Replaces the whole layout with the email sign-in form and wires up its buttons; the original
     * provider buttons stay gone until the activity is recreated.
     */
    public void showEmailLoginScreen() {
        inputBoxIsShowing = true;
        setContentView(R.layout.login_email_signin);
        findViewById(R.id.signInBtn).setOnClickListener(v -> {
            TextView emailText = findViewById(R.id.emailAdrsText);
            TextView pwdText = findViewById(R.id.passwordText);
            // Both fields must be non-empty; unlike sign-up, the values are not trimmed here.
            if (!emailText.getText().toString().isEmpty() && !pwdText.getText().toString().isEmpty()) {
                signInFireBaseAccount(emailText.getText().toString(), pwdText.getText().toString());
                // The password box is cleared as soon as the attempt starts, and infoText shows
                // "Connecting..." until the Firebase callback writes the outcome.
                pwdText.setText("");
                ((TextView) findViewById(R.id.infoText)).setText("Connecting...");
            } else {
                Toast.makeText(getApplicationContext(), "The required field is empty.",
                        Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.signUpBtn).setOnClickListener(v -> showEmailSignUpScreen());
        findViewById(R.id.forgotPwdText).setOnClickListener(v -> showPasswordResetScreen());
    }

    public void showEmailSignUpScreen() {
        inputBoxIsShowing = true;
        setContentView(R.layout.login_email_signup);
        findViewById(R.id.signUpBtn).setOnClickListener(v -> {
            TextView emailText = findViewById(R.id.emailAdrsText);
            TextView pwdText = findViewById(R.id.passwordText);
            TextView confirmPwdText = findViewById(R.id.passwordText2);
            TextView fNameText = findViewById(R.id.fNameText);
            TextView lNameText = findViewById(R.id.lNameText);
            TextView infoText = findViewById(R.id.infoText);
            String fName = fNameText.getText().toString().trim();
            String lName = lNameText.getText().toString().trim();
            String pwd = pwdText.getText().toString().trim();
            String pwd2 = confirmPwdText.getText().toString().trim();
            String eMail = emailText.getText().toString().trim();
            // The checks run in this order, and the first one that fails sets the message: empty
            // field, password mismatch, email pattern, length. For example, matching passwords
            // "abc12" with a valid email fail only the last check, since their length of 5 is
            // below 6.
            if (eMail.isEmpty() || pwd.isEmpty() || pwd2.isEmpty() || fName.isEmpty() || lName.isEmpty()) {
                infoText.setText("A required field is empty");
            } else if (!pwd.equals(pwd2)) {
                // On a mismatch both password boxes are cleared, so the user types both again.
                pwdText.setText("");
                confirmPwdText.setText("");
                infoText.setText("The password do not match");
            } else if (!Patterns.EMAIL_ADDRESS.matcher(eMail).matches()) {
                infoText.setText("The Email Address is not Valid");
            } else if (pwd.length() < 6) {
                infoText.setText("The password is too short");
            } else {
                createFireBaseAccount(eMail, pwd, fName, lName);
            }

        });
    }

    public void showPasswordResetScreen() {
        inputBoxIsShowing = true;
        setContentView(R.layout.login_forgot_password);
        findViewById(R.id.pwdResetBtn).setOnClickListener(v -> {
            TextView emailText = findViewById(R.id.emailAdrsText);
            TextView infoText = findViewById(R.id.infoText);
            String eMail = emailText.getText().toString().trim();
            if (eMail.isEmpty()) {
                infoText.setText("Enter your email");
            } else if (!Patterns.EMAIL_ADDRESS.matcher(eMail).matches()) {
                infoText.setText("The Email Address is not Valid");
            } else {
                // The screen switches back to the sign-in form at once, and the reset outcome
                // shows up later as a toast.
                resetPassword(eMail);
                showEmailLoginScreen();
            }
        });
    }

    public void showVerificationAlert(FirebaseUser user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prompt names the account's address, so the user can see which inbox the new email
        // would go to.
        builder.setMessage("Sorry. Your email address has not yet been verified." +
                " Do you want us to send another verification email to " + user.getEmail())
                .setPositiveButton("Okay", (dialog, which) -> {
                    // "Okay" resends the verification to the user captured when the dialog was
                    // built, while "Cancel" only closes the dialog.
                    user.sendEmailVerification();
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Recreating brings back the original provider layout, which the email screens replaced;
        // from that layout, back finishes the activity.
        if (inputBoxIsShowing) {
            this.recreate();
        } else {
            finish();
        }
    }
}
