/*
 * Runs the app's main menu screen. It reads the signed-in user's identity from the launching
 * intent and loads credit, purchase, level and message state through manager objects. The options
 * menu then serves as the hub for the IDE, profile, purchase, promo code, sharing and editor
 * settings. Credit and promo answers arrive asynchronously, so checkCredit and the promo dialog
 * poll their manager every 500 ms on runHandler before refreshing the menu or opening dialogs.
 * Editor toggles are written to the "settings" preferences and drawn back by onPrepareOptionsMenu,
 * and the remote config fetched in onCreate can change the backend domain, ad frequency, a credit
 * offset and the out-of-credit message variant.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.altevo.easycoder.util.GenerateMD5;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are package-visible so that a subclass can use them; onPrepareOptionsMenu tailors the
 * menu when the runtime class is named MenuHomeActivity.
 */
public class MenuActivity extends AppCompatActivity {

    /**
     * Set in setupRemoteConfig and read again inside its completion listener.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * sharedPref is the "settings" file that holds editor toggles, theme, speed and one-time
     * flags. sharedPrefRC is the "remote_config" file that keeps the last fetched backend domain
     * across launches.
     */
    SharedPreferences sharedPref, sharedPrefRC;
    /**
     * One editor for "settings" is created in onCreate and reused by the menu handlers and the
     * promo callback; each use commits right after its put calls.
     */
    SharedPreferences.Editor editor;

    String userID;
    String firstName;
    String lastName;
    String email;
    /**
     * Volatile because the download thread in displayProfilePicture rewrites it while the main
     * thread may read it.
     */
    volatile String photoUrl;
    /**
     * Host used to build backend URLs; it starts from the saved remote-config value or the string
     * resource and may be replaced when the remote fetch completes.
     */
    String domainSite;
    /**
     * Last count copied from creditManager by checkCredit. Values above 250 are treated as
     * unlimited, and -99 or -999 select error messages in showCreditRetrievalError.
     */
    int creditRemaining;
    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run
     * where they may touch views and dialogs.
     */
    final Handler runHandler = new Handler();

    /**
     * Exactly this count triggers the low-credit dialog, and three times it (15) is the upper
     * bound of the low-credit ad band in onResume.
     */
    int LOW_CREDIT_NUM = 5;
    /**
     * Width of the random range in onResume, which remote config may replace; with 15, r runs from
     * 0 to 14.
     */
    int AD_FREE_FREQUENCY = 15;
    String TAG = "MenuActivity";

    /**
     * Each field holds the most recent runnable so it can repost itself; onPause removes only
     * waitForCreditResponse.
     */
    Runnable waitForCreditResponse, closeDialogTimer, waitForPromoResponse;
    ConnectivityManager cm;
    LevelManager levelManager;
    MessageManager msgManager;
    CreditManager creditManager;
    PurchaseManager purchaseManager;
    ActivityResultLauncher<Intent> purchaseResultLauncher, profileActivityResultLauncher;
    /**
     * The dialog most recently built by showNoCreditMsg; closeDialogTimer and that dialog's
     * buttons dismiss it through this field.
     */
    AlertDialog dialog;

    int lastModuleIndex;
    /**
     * Selects the IDE template and the action-bar subtitle.
     */
    String codeLanguage;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        codeLanguage = "python";

        // Locks the screen to whichever orientation is current at creation, so turning the device
        // afterwards does not rotate it.
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Without extras every identity field stays null, and the managers below receive a null
        // userID.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userID = extras.getString("personId");
            firstName = extras.getString("personGivenName");
            lastName = extras.getString("personFamilyName");
            email = extras.getString("personEmail");
            // The photo is read only when the key exists, so otherwise photoUrl stays null and
            // displayProfilePicture ends its thread without a bitmap.
            if (extras.containsKey("personPhoto"))
                photoUrl = extras.getString("personPhoto");
            // With a nickname, the later "(firstName + " " + lastName).trim()" yields just the
            // nickname, because the trim drops the trailing space.
            if (extras.containsKey("nickname") && !extras.getString("nickname").isEmpty()) {
                firstName = extras.getString("nickname");
                lastName = "";
            }
        }

        sharedPref = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        sharedPrefRC = this.getApplicationContext().getSharedPreferences("remote_config", MODE_PRIVATE);
        // Uses the domain saved by an earlier remote-config fetch and falls back to the bundled
        // default on first run.
        domainSite = sharedPrefRC.getString("main_domain", getString(R.string.defaultBackendDomain));
        // The fetch completes asynchronously, so domainSite and AD_FREE_FREQUENCY may still change
        // after onCreate returns.
        setupRemoteConfig();

        creditManager = new CreditManager(userID, this.getApplicationContext());
        purchaseManager = new PurchaseManager(userID, getApplicationContext());
        levelManager = new LevelManager(userID, this.getApplicationContext());
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Lets the credit dialog close itself 20 seconds after it is shown. Dismissing can throw
        // if the window is already gone, so those exceptions are printed rather than propagated.
        closeDialogTimer = () -> {
            if(dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                }catch(IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        };

        msgManager = new MessageManager(userID, this.getApplicationContext());

        // Capitalises the first letter for display, so "python" becomes "Python"; requireNonNull
        // throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(codeLanguage.substring(0, 1).toUpperCase() + codeLanguage.substring(1));

        // Result launchers must be registered before the activity is started, which is why both
        // are created here in onCreate.
        purchaseResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A successful purchase shows the returned message and restarts the app at
                    // LoginActivity. finishAffinity closes this activity and those below it in the
                    // task, so all state is reloaded.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Bundle resultExtras = result.getData().getExtras();
                        String input = resultExtras.getString("message");

                        Toast.makeText(this.getApplicationContext(), input, Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        this.finishAffinity();
                    }
                });

        profileActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // On RESULT_OK the names, email and photo are fetched again from the backend
                    // rather than read from the result intent.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Log.d(TAG, "updating user Info");
                        updateUserInfo();
                    }
                });

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#303f9f")));
    }

    /**
     * Runs on every return to the screen. Connectivity, credit and messages are rechecked each
     * time, while purchase state is requested only on the first resume and ads are considered only
     * on later ones.
     */
    protected void onResume() {
        super.onResume();

        checkConnection();
        checkCredit();
        msgManager.checkForMessage();

        // initial is true only for the first resume after creation; that pass requests purchase
        // state and shows no ad.
        if(initial) {
            purchaseManager.getPurchase();
            initial = false;
        }
        else {
            // With AD_FREE_FREQUENCY 15, r is 0 to 14; a remote value of 0 makes r always 0.
            int r = (int)(Math.random() * AD_FREE_FREQUENCY);
            // The low-credit band is 1 to 15 credits for unpaid users. With the default of 15, r
            // of 0, 1 or 2 (3 in 15) opens an interstitial and r of 3 (1 in 15) opens a native ad,
            // so 4 in 15 resumes show something.
            if(creditRemaining > 0 && creditRemaining <= LOW_CREDIT_NUM * 3 && !purchaseManager.hasPaid) {
                if(r < 3) {
                    //ad on entering
                    Intent intent = new Intent(getApplicationContext(), AdActivity.class);
                    intent.putExtra("userID", userID);
                    intent.putExtra("noRewardInterstitial", true);
                    startActivity(intent);
                }
                else if(r < 4) {
                    //native ad
                    Intent intent = new Intent(getApplicationContext(), NativeAdActivity.class);
                    intent.putExtra("completedPercent", levelManager.getCompletionPercent());
                    startActivity(intent);
                }
            }
            else if(r == 1 && !purchaseManager.hasPaid) {
                Intent intent = new Intent(getApplicationContext(), AdActivity.class);
                intent.putExtra("userID", userID);
                intent.putExtra("noRewardInterstitial", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Stops the credit poll so it cannot open dialogs while the screen is hidden; onResume starts
     * a fresh one.
     */
    protected void onPause() {
        super.onPause();
        runHandler.removeCallbacks(waitForCreditResponse);

        // Records a paid state once. The write is skipped when the flag is already true, and a
        // false hasPaid never clears it.
        if(purchaseManager.hasPaid && !sharedPref.getBoolean("paid", false)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("paid", true);
            editor.apply();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Each branch returns true to consume the click. Actions that reach the network first pass
     * checkConnection, which shows its own dialog when offline.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.home:
                finish();
                return true;
            // The result comes back through purchaseResultLauncher, which restarts the app on
            // success.
            case R.id.upgrade:
                intent = new Intent(getApplicationContext(), PurchaseActivity.class);
                intent.putExtra("userID", userID);
                intent.putExtra("name", firstName);
                intent.putExtra("email", email);
                purchaseResultLauncher.launch(intent);
                return true;
            case R.id.promo_code:
                if(checkConnection())
                checkPromoCode();
                return true;
            case R.id.menu_item_share:
                if(checkConnection())
                shareAction();
                return true;
            case R.id.sendMsg:
                if(checkConnection()) {
                    intent = new Intent(getApplicationContext(), MessageActivity.class);
                    intent.putExtra("name", (firstName + " " + lastName).trim());
                    intent.putExtra("email", email);
                    intent.putExtra("user_id", userID);
                    intent.putExtra("isVIP", purchaseManager.hasPaid);
                    startActivity(intent);
                }
                return true;
            case R.id.openIDE:
                if(checkConnection()) {
                    // Opening the IDE needs at least one credit; with zero or an error code the
                    // out-of-credit dialog appears instead.
                    if (creditRemaining > 0) {
                        intent = new Intent(getApplicationContext(), IDECreateCodeActivity.class);
                        // Any language other than "python" gets the Java template.
                        if(codeLanguage.equals("python"))
                            intent.putExtra("program", "python-template");
                        else intent.putExtra("program", "java-template");
                        intent.putExtra("userID", userID);
                        startActivity(intent);
                    }
                    else showNoCreditMsg(false);
                }
                return true;
            case R.id.webIDE:
                if(checkConnection()) {
                    intent = new Intent(getApplicationContext(), IDECreateWebCodeActivity.class);
                    startActivity(intent);
                }

                return true;
            case R.id.profile:
                intent = new Intent(getApplicationContext(), ProfileActivity.class);
                intent.putExtra("name", (firstName + " " + lastName).trim());
                intent.putExtra("personId", userID);
                intent.putExtra("email", email);
                intent.putExtra("photoURL", photoUrl);
                // Credits are passed as a string built from the manager's own count, which may be
                // newer than creditRemaining.
                intent.putExtra("credits", creditManager.remaining + "");
                intent.putExtra("completedPercent", levelManager.getCompletionPercent());
                profileActivityResultLauncher.launch(intent);
                return true;
            case R.id.discord:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://discord.example/invite")));
                return true;
            // The stored value comes from the current title, which onPrepareOptionsMenu wrote from
            // the same preference. A title containing "Enable" stores true and anything else
            // stores false, and invalidateOptionsMenu then redraws the opposite title.
            case R.id.autosuggestion:
                if (item.getTitle().toString().contains("Enable"))
                    editor.putBoolean("autosuggestion", true);
                else editor.putBoolean("autosuggestion", false);
                editor.commit();
                invalidateOptionsMenu();
                return true;
            case R.id.lineWrap:
                if (item.getTitle().toString().contains("Enable"))
                    editor.putBoolean("lineWrap", true);
                else editor.putBoolean("lineWrap", false);
                editor.commit();
                invalidateOptionsMenu();
                return true;
            // The same title-driven toggle, keyed on "Show" to match the zoom titles.
            case R.id.screenZoom:
                if (item.getTitle().toString().contains("Show"))
                    editor.putBoolean("screenZoom", true);
                else editor.putBoolean("screenZoom", false);
                editor.commit();
                invalidateOptionsMenu();
                return true;
            case R.id.subtitle:
                if (item.getTitle().toString().contains("Enable"))
                    editor.putBoolean("subtitle", true);
                else editor.putBoolean("subtitle", false);
                editor.commit();
                invalidateOptionsMenu();
                return true;
            // Themes are stored as strings, and onPrepareOptionsMenu treats only "eclipse" as
            // light.
            case R.id.themeLight:
                editor.putString("IDE_Theme", "eclipse");
                editor.commit();
                invalidateOptionsMenu();
                return true;
            case R.id.themeDark:
                editor.putString("IDE_Theme", "dracula");
                editor.commit();
                invalidateOptionsMenu();
                return true;
            // Stores the playback speed as a float; onPrepareOptionsMenu maps it back to a title
            // by range rather than by exact value.
            case R.id.speed0:
                editor.putFloat("videospeed", 0.75f);
                editor.commit();
                invalidateOptionsMenu();
                return true;
            case R.id.speed1:
                editor.putFloat("videospeed", 1.0f);
                editor.commit();
                invalidateOptionsMenu();
                return true;
            case R.id.speed2:
                editor.putFloat("videospeed", 1.5f);
                editor.commit();
                invalidateOptionsMenu();
                return true;
            case R.id.speed3:
                editor.putFloat("videospeed", 2.0f);
                editor.commit();
                invalidateOptionsMenu();
                return true;
            // Starts LoginActivity with a logout extra, then clears the whole task with
            // finishAffinity.
            case R.id.logout:
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("logout", true);
                startActivity(intent);
                this.finishAffinity();
                return true;
            case R.id.creditDisplay:
                if(checkConnection()) {
                    // Above 250 credits counts as unlimited, matching the hidden indicator in
                    // onPrepareOptionsMenu.
                    if(creditRemaining > 250)
                        Toast.makeText(this, "Unlimited Credits", Toast.LENGTH_SHORT).show();
                    else if(creditRemaining > 0)
                        Toast.makeText(this, "Credits Remaining: " + creditRemaining, Toast.LENGTH_SHORT).show();
                    else Toast.makeText(this, "No more credits remaining", Toast.LENGTH_SHORT).show();

                    // The explanation appears on each tap until its OK button clears
                    // creditExplanationNeeded.
                    if(sharedPref.getBoolean("creditExplanationNeeded", true))
                        showCreditExplanation();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Menu state is built entirely from preferences and creditRemaining, so any handler that
     * changes either calls invalidateOptionsMenu to come back here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        invalidateOptionsMenu();

        // For example, 16 credits passes > 14 and gets progress_5_6, and 3 credits passes > 2 and
        // gets progress_1_6. Zero or an error code such as -99 falls through to progress_0_6.
        if(creditRemaining > 250)
            menu.findItem(R.id.creditDisplay).setVisible(false);
        else {
            menu.findItem(R.id.creditDisplay).setTitle("EZ Credit: " + creditRemaining);
            if (creditRemaining > 17)
                menu.findItem(R.id.creditDisplay).setIcon(R.drawable.progress_6_6);
            else if (creditRemaining > 14)
                menu.findItem(R.id.creditDisplay).setIcon(R.drawable.progress_5_6);
            else if (creditRemaining > 11)
                menu.findItem(R.id.creditDisplay).setIcon(R.drawable.progress_4_6);
            else if (creditRemaining > 8)
                menu.findItem(R.id.creditDisplay).setIcon(R.drawable.progress_3_6);
            else if (creditRemaining > 5)
                menu.findItem(R.id.creditDisplay).setIcon(R.drawable.progress_2_6);
            else if (creditRemaining > 2)
                menu.findItem(R.id.creditDisplay).setIcon(R.drawable.progress_1_6);
            else menu.findItem(R.id.creditDisplay).setIcon(R.drawable.progress_0_6);
        }
        // Each default here must match the default used in the toggle handlers' reasoning, since
        // the title decides what the next click stores: false for auto-suggestion and subtitles,
        // true for line wrap and zoom.
        if(sharedPref.getBoolean("autosuggestion", false)) {
            menu.findItem(R.id.autosuggestion).setTitle("Disable Auto-Suggestion");
        }
        else menu.findItem(R.id.autosuggestion).setTitle("Enable Auto-Suggestion");
        if(sharedPref.getBoolean("lineWrap", true)) {
            menu.findItem(R.id.lineWrap).setTitle("Disable Line Wrap");
        }
        else menu.findItem(R.id.lineWrap).setTitle("Enable Line Wrap");
        if(sharedPref.getString("IDE_Theme", "eclipse").equals("eclipse")) {
            menu.findItem(R.id.theme).setTitle("Editor Theme: Light");
        }
        else menu.findItem(R.id.theme).setTitle("Editor Theme: Dark");
        if(sharedPref.getBoolean("screenZoom", true)) {
            menu.findItem(R.id.screenZoom).setTitle("Hide On-Screen Zoom");
        }
        else menu.findItem(R.id.screenZoom).setTitle("Show On-Screen Zoom");
        if(sharedPref.getBoolean("subtitle", false)) {
            menu.findItem(R.id.subtitle).setTitle("Disable Subtitles");
        }
        else menu.findItem(R.id.subtitle).setTitle("Enable Subtitles");
        // Compares the runtime class name, so a subclass named MenuHomeActivity hides the home and
        // IDE entries while this class shows them.
        if(getClass().getSimpleName().equals("MenuHomeActivity")) {
            menu.findItem(R.id.home).setVisible(false);
            menu.findItem(R.id.openIDE).setVisible(false);
        }
        // Once a promo code is accepted, the entry stays hidden, since nothing here resets
        // promoWasUsed.
        if(sharedPref.getBoolean("promoWasUsed", false)) {
            menu.findItem(R.id.promo_code).setVisible(false);
        }
        // The default 1 gives "Normal". A value of 0.75 takes the first branch, 1.5 the third, and
        // 2.0 or more the last.
        float speed = sharedPref.getFloat("videospeed", 1);
        if(speed < 1)
            menu.findItem(R.id.speed).setTitle("Playback Speed: 0.7x");
        else if(speed == 1)
            menu.findItem(R.id.speed).setTitle("Playback Speed: Normal");
        else if(speed > 1 && speed < 2)
            menu.findItem(R.id.speed).setTitle("Playback Speed: 1.5x");
        else menu.findItem(R.id.speed).setTitle("Playback Speed: 2.0x");
        if(creditRemaining % 5 != 1)
            menu.findItem(R.id.webIDE).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Configures remote config and starts one fetch. The listener is bound to this activity, so it
     * is dropped if the activity stops before the fetch completes.
     */
    public void setupRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // 31200 seconds is 8 hours 40 minutes; fetches made sooner than that are served from
        // cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(31200)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Remote config params updated: " + task.getResult());
                    } else {
                        Log.d(TAG, "Config params failed to update");
                    }

                    // Only "increase" and "decrease" change the stored offset, to +10 or -10; any
                    // other non-empty value leaves the previous offset in the "creditManager"
                    // file.
                    if(!mFirebaseRemoteConfig.getString("credits_quantity").isEmpty()) {
                        String creditOffset = mFirebaseRemoteConfig.getString("credits_quantity");
                        SharedPreferences creditManager = this.getSharedPreferences("creditManager", MODE_PRIVATE);
                        SharedPreferences.Editor editor = creditManager.edit();
                        if(creditOffset.equals("increase")) {
                            editor.putInt("credit_offset", 10);
                            editor.commit();
                        }
                        else if(creditOffset.equals("decrease")) {
                            editor.putInt("credit_offset", -10);
                            editor.commit();
                        }
                    }

                    SharedPreferences configParams = this.getSharedPreferences("remote_config", MODE_PRIVATE);
                    SharedPreferences.Editor editorRC = configParams.edit();
                    // Updates the running activity at once and saves the domain for the next
                    // onCreate, which reads it before its own fetch finishes.
                    if(!mFirebaseRemoteConfig.getString("main_domain").isEmpty()) {
                        domainSite = mFirebaseRemoteConfig.getString("main_domain");
                        Log.d(TAG, "Remote config value md: " + mFirebaseRemoteConfig.getString("main_domain"));
                        editorRC.putString("main_domain", domainSite);
                        editorRC.apply();
                    }

                    // These values must be plain integer strings, since parseInt runs unguarded.
                    // For breakMsgNum, 0 or 1 picks that message, -1 keeps the random choice and
                    // any other value picks the third.
                    if(!mFirebaseRemoteConfig.getString("ad_free_frequency").isEmpty()) {
                        AD_FREE_FREQUENCY = Integer.parseInt(mFirebaseRemoteConfig.getString("ad_free_frequency"));
                    }

                    if(!mFirebaseRemoteConfig.getString("break_msg_variation").isEmpty()) {
                        breakMsgNum = Integer.parseInt(mFirebaseRemoteConfig.getString("break_msg_variation"));
                    }
                });
    }

    /**
     * Only a null active network counts as offline. The dialog is shown each time that happens,
     * and callers skip their action on false.
     */
    public boolean checkConnection() {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if(activeNetwork == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("I can not connect to the internet to get data for you, try again when you are connected")
                    .setTitle("No internet access");
            AlertDialog noConnectDlg = builder.create();
            noConnectDlg.show();

            return false;
        }

        return true;
    }

    /**
     * -1 means no override, so showNoCreditMsg picks a random message variant.
     */
    int breakMsgNum = -1;
    /**
     * lowCredit true gives a short Upgrade/Close warning, and false gives the out-of-credit dialog
     * with Watch Ad and Upgrade. Either way the dialog is stored in the dialog field and closed by
     * closeDialogTimer after 20 seconds.
     */
    public void showNoCreditMsg(boolean lowCredit) {
        String maxCreditStr = "";
        // A zero or negative max leaves this empty, so the message reads "receive  free credits".
        if(creditManager.max > 0)
            maxCreditStr += creditManager.max;
        String timeLeft = "";
        AlertDialog.Builder creditMsg = new AlertDialog.Builder(this);
        if(lowCredit) {
            creditMsg.setMessage("You have " + LOW_CREDIT_NUM + " credits remaining today.")
                    .setPositiveButton("Upgrade ", (dialog1, id) -> {
                        Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class);
                        intent.putExtra("userID", userID);
                        intent.putExtra("name", firstName);
                        intent.putExtra("email", email);
                        purchaseResultLauncher.launch(intent);
                        dialog.dismiss();
                    })
                    .setNegativeButton("Close ", (dialog12, id) -> dialog.dismiss());
        } else {
            // HOUR_OF_DAY is 0 to 23, so tillNextDay runs from 24 down to 1. During hour 23 it is
            // 1 and shows "(a few minutes)", during hour 20 it is 4 and shows " (4hrs)", and from
            // hour 0 to 17 nothing is added.
            int currentTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int tillNextDay = 24 - currentTime;
            if (tillNextDay == 1)
                timeLeft += " (a few minutes)";
            else if(tillNextDay < 7)
                timeLeft += " (" + tillNextDay + "hrs)";

            // n is 0, 1 or 2 with equal odds unless remote config set breakMsgNum.
            int n = (int) (Math.random() * 3);
            if(breakMsgNum != -1)
                n = breakMsgNum;

            String credMsg = "";
            String credTitle = "";
            if (n == 0) {
                credMsg = "You have been working hard, take a break \n\n" +
                        "You will receive " + maxCreditStr + " free credits tomorrow" + timeLeft + ". \n\n" +
                        "To get a few more credits now, click Watch Ad \n\n" +
                        "To elevate your experience with unlimited credits, Upgrade now!";

                credTitle = "You have run out of EZ credits";
            } else if (n == 1) {
                credMsg = "You're out of credits! \uD83D\uDE41 \n\n" +
                        "Enjoy " + maxCreditStr + " free credits tomorrow" + timeLeft + ". \n\n" +
                        "Need more now? Watch a quick ad for extra credits.\n\n" +
                        "Or unlock unlimited access by upgrading!";

                credTitle = "Boost Your Coding Experience";
            }else {
                // Any n other than 0 and 1 lands here, including a remote value such as 5.
                credMsg = "Oops, no more credits! \uD83D\uDE22 \n\n" +
                        "Ready to level up? Upgrade today for limitless credits and uninterrupted coding. \n\n" +
                        "For a quick boost, Watch an Ad for some credits. \n\n" +
                        "Or, if patience is your virtue, receive " + maxCreditStr + " free credits tomorrow" + timeLeft + ".";

                credTitle = "Elevate Your Coding Experience";
            }

            creditMsg.setMessage(credMsg)
                    .setTitle(credTitle)
                    .setNeutralButton("Watch Ad", (dialog1, id) -> {
                        Intent intent = new Intent(getApplicationContext(), AdActivity.class);
                        intent.putExtra("userID", userID);
                        startActivity(intent);
                    })
                    .setPositiveButton("Upgrade ", (dialog1, id) -> {
                        Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class);
                        intent.putExtra("userID", userID);
                        intent.putExtra("name", firstName);
                        intent.putExtra("email", email);
                        purchaseResultLauncher.launch(intent);
                        dialog.dismiss();
                    });

        }

        dialog = creditMsg.create();
        dialog.show();
        // 1000 * 20 is 20 000 ms; closeDialogTimer acts on whatever dialog the field holds when it
        // fires.
        runHandler.postDelayed(closeDialogTimer, 1000 * 20);
    }
    /**
     * delay is in milliseconds from now on the elapsed-realtime clock, so wall-clock changes do
     * not move it, and the wakeup type lets the alarm wake the device.
     */
    public void scheduleNotification(Notification notification, int delay, int id) {
        Intent notificationIntent = new Intent(this, NotificationReceiver.class);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notification);
        // The request code is id, so different ids give separate pending broadcasts; the same id
        // carries the notification just scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        long futureTime = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // set is inexact on API 19 and later, so delivery may come somewhat after futureTime.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureTime, pendingIntent);
    }

    /**
     * Tapping the notification opens LoginActivity, and setAutoCancel removes it; delivery happens
     * later through scheduleNotification.
     */
    public Notification getNotification(String content) {
        Intent notificationIntent = new Intent(getApplicationContext(), LoginActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);

        builder.setContentTitle("Let's learn some new code");
        builder.setContentText(content);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.easy_coder_logo_transparent);

        // Android 8.0 and later require a channel id for the notification to show, and that
        // channel must exist under NotificationReceiver.CHANNEL_ID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(NotificationReceiver.CHANNEL_ID);
        }
        return builder.build();
    }

    public void shareAction() {
        Intent intent = new Intent(getApplicationContext(), ReferFriendActivity.class);
        intent.putExtra("userID", userID);
        startActivity(intent);
    }

    /**
     * Collects a code in a dialog and rejects empty input and the user's own referral code.
     * Anything else goes to levelManager for verification, and the answer is polled for.
     */
    public void checkPromoCode() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enter the promo / referral code");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The filter cuts input to 15 characters while the user types.
        final int maxLength = 15;
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        input.setFilters(fArray);
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setView(input);

        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userInput = input.getText().toString();
                if (userInput.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Nothing was entered", Toast.LENGTH_SHORT).show();
                } else {
                    // The user's own code is taken as characters 1 to 6 of the MD5 conversion of
                    // userID, compared ignoring case.
                    if(userInput.equalsIgnoreCase(GenerateMD5.convert(userID).substring(1, 7))) {
                        Toast.makeText(getApplicationContext(), "Sorry, you can not use your own referral code", Toast.LENGTH_LONG).show();
                    }
                    else {
                        levelManager.verifyPromoCode(userInput);
                        // Polls every 500 ms until levelManager sets promoReady. A valid code
                        // refreshes credit and sets promoWasUsed, which hides the promo entry on
                        // the next menu redraw.
                        waitForPromoResponse = new Runnable() {
                            public void run() {
                                if (levelManager.promoReady) {
                                    if (levelManager.validCode) {
                                        Toast.makeText(getApplicationContext(), "Thank you, you will be awarded 10 extra credits daily!", Toast.LENGTH_LONG).show();
                                        checkCredit();
                                        editor.putBoolean("promoWasUsed", true);
                                        editor.commit();

                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "The code entered is not available", Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    runHandler.postDelayed(this, 500);
                                }
                            }
                        };
                        // The first check runs at once, before the dialog closes below.
                        waitForPromoResponse.run();
                    }
                }
                // The dialog closes on every path, including empty input and the own-code
                // rejection.
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Cancel", (dialog12, which) -> dialog12.dismiss());

        dialog.show();
    }

    /**
     * updateCreditRemaining starts the fetch; the runnable then checks the manager's state
     * immediately and every 500 ms after. "done" copies the count, redraws the menu and may open a
     * credit dialog, "error" copies the error code and shows an error dialog, and any other state
     * keeps polling.
     */
    public void checkCredit() {

        waitForCreditResponse = new Runnable() {
            public void run() {
                Log.d("creditResponse", creditManager.getState());
                if (creditManager.getState().equals("done")) {
                    creditRemaining = creditManager.remaining;
                    invalidateOptionsMenu();
                    // Exactly 5 credits shows the low-credit warning, 4 down to 1 show nothing,
                    // and zero or below shows the out-of-credit dialog.
                    if(creditRemaining == LOW_CREDIT_NUM)
                        showNoCreditMsg(true);
                    else if (creditRemaining <= 0)
                        showNoCreditMsg(false);
                }
                else if(creditManager.getState().equals("error")) {
                    creditRemaining = creditManager.remaining;
                    showCreditRetrievalError();
                } else {
                    runHandler.postDelayed(this, 500);
                }
            }
        };
        creditManager.updateCreditRemaining();
        // The field is assigned before the first run so that onPause can remove this poll.
        waitForCreditResponse.run();
    }

    /**
     * The error code copied from the manager selects the text: -999 shows the connection message
     * and -99 the update message, and any other value gives a dialog with no message.
     */
    public void showCreditRetrievalError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(creditRemaining == -999)
            builder.setMessage("Unable to connect, please try again later");
        else if(creditRemaining == -99)
            builder.setMessage("Sorry, an error occurred while updating your credits");

        AlertDialog noConnectDlg = builder.create();
        noConnectDlg.show();
    }

    /**
     * The text depends on whether credits remain. Pressing OK writes creditExplanationNeeded
     * false, so the credit button stops showing this dialog.
     */
    public void showCreditExplanation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(creditRemaining > 0)
            builder.setMessage("This is the credit indicator. \n\nCredits are needed to run code. Every time you run code, a credit will be used. \nYou will be given FREE credits every day.\n\nCredits Remaining Today: " + creditRemaining);
        else builder.setMessage("This is the credit indicator. \n\nCredits are needed to run code. Every time you run code, a credit will be used. \nYou will be given FREE credits every day.\n\nYou have no more credits today");
        builder.setPositiveButton("OK", (dialog, which) -> {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("creditExplanationNeeded", false);
            editor.apply();
            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * True until the first onResume has requested purchase state.
     */
    boolean initial = true;
    /**
     * Created on the first updateUserInfo call and reused after that.
     */
    RequestQueue requestQueue;

    public void updateUserInfo() {
        // Posts user_id and applies the result only when success is 1. The nickname rule matches
        // the one in onCreate. One queue serves the activity's later calls too.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(MenuActivity.this);
        // The domainSite at call time decides the host, so a domain from remote config applies to
        // requests made after the fetch finished.
        String url = "https://" + domainSite + "/ezcoder/app/code-database/get_user_info.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Volley delivers responses on the main thread, so the views below can be
                    // touched directly.
                    Log.d(TAG, response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Fields are assigned in this order, so a missing key throws JSONException
                        // part way and leaves the earlier fields already updated.
                        if (jsonObject.getInt("success") == 1) {
                            email = jsonObject.getString("email");
                            firstName = jsonObject.getString("firstname");
                            lastName = jsonObject.getString("lastname");
                            photoUrl = jsonObject.getString("photo");
                            String nickname = jsonObject.getString("nickname");
                            if(!nickname.isEmpty()) {
                                firstName = nickname;
                                lastName = "";
                            }


                            // findViewById returns null when the current layout lacks a view; the
                            // fields are still updated, but nothing is redrawn.
                            if(findViewById(R.id.profilePic) != null && findViewById(R.id.greetingTileText) != null) {
                                ImageView profilePic = findViewById(R.id.profilePic);
                                displayProfilePicture(profilePic);
                                TextView greetingText = findViewById(R.id.greetingTileText);
                                greetingText.setText("Hello " + firstName + ",");
                            }
                        } else {
                            Log.d(TAG, jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e(TAG,  error.toString()))
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", userID);
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Posts run on the main thread, where the bitmap is set on the view.
     */
    Handler rHandler = new Handler();
    /**
     * Written by the download thread and read by the main-thread poll; volatile makes the write
     * visible to the poll.
     */
    volatile Bitmap photo;
    /**
     * The download runs on a background thread, and rHandler polls every 10 ms on the main thread
     * to set the bitmap, until the thread ends. photo is reset first so an old bitmap is not shown.
     */
    public void displayProfilePicture(ImageView imageView) {
        photo = null;
        imageView.setClipToOutline(true);
        Thread download = new Thread(() -> {
            try {
                // Forces https before opening. A null photoUrl throws here and is caught below,
                // and the thread ends with photo still null, which stops the polling.
                photoUrl = photoUrl.replace("http:", "https:");
                URL url = new URL(photoUrl);
                // try-with-resources closes the stream even when decoding fails, and decodeStream
                // returns null for data it cannot decode.
                try (InputStream in = url.openConnection().getInputStream()) {
                    photo = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        download.start();

        // poll until the download thread has delivered the bitmap or ended without one
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // isAlive is read before photo, so a bitmap written just before the thread ends is
                // still seen: once the thread is dead, its write has already happened.
                boolean downloading = download.isAlive();
                if(photo != null)
                    imageView.setImageBitmap(photo);
                else if(downloading) rHandler.postDelayed(this, 10);
            }};
        rHandler.post(r);

    }

}
