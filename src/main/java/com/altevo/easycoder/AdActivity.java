/*
 * Shows ads in one of two modes, chosen by the extras of the launching intent. With
 * "noRewardInterstitial" it loads an interstitial, shows it with a toast, and finishes when the ad
 * is dismissed or fails. Otherwise it counts down, once a second, the seconds that CreditManager
 * reports until extra credits. At zero it launches SpinWheelActivity to pick an amount up to
 * MAX_REWARD and starts loading a rewarded ad. When the spin result arrives, it polls until that
 * ad has loaded and then shows it. Earning the reward resets the wait and grants the spun amount.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdActivity extends AppCompatActivity {
    private RewardedAd mRewardedAd;
    private InterstitialAd mInterstitialAd;
    String adRewardID;
    String adInterstitialID;
    CreditManager creditManager;
    String userID;
    Handler runHandler;
    TextView infoHead;
    TextView infoFoot;
    TextView infoMain;
    /**
     * True in countdown mode; onDestroy relies on it because the handler and runnables exist only
     * in that mode.
     */
    boolean rewarded = true;
    /**
     * Set once the countdown has shown a time; until then back presses are ignored.
     */
    boolean timerIsDisplayed = false;
    Runnable ticktock;
    AdRequest adRequest;
    ActivityResultLauncher<Intent> spinWheelActivityResultLauncher;
    /**
     * Credit amount returned by the spin wheel; rewardUser grants exactly this value.
     */
    int num;
    /**
     * Upper bound passed to the spin wheel as "max_credits".
     */
    int MAX_REWARD = 15;

    Runnable waitForAdToLoad;
    /**
     * Counts 100 ms polls for the rewarded ad; after 50 polls, about 5 seconds, the activity gives
     * up.
     */
    int waitClock = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            userID = bundle.getString("userID");
        }
        else finish();

        // Shown first; rewarded mode replaces it with the ad layout, while interstitial mode keeps
        // it as the ad loads.
        setContentView(R.layout.loading);

        MobileAds.initialize(this, initializationStatus -> {
        });

        // One request object is reused for both kinds of ad load.
        adRequest = new AdRequest.Builder().build();
        adRewardID = getString(R.string.adRewardedID);
        adInterstitialID = getString(R.string.adInterstitialID);

        // The null check matters because onCreate keeps running after the finish() call above.
        if(bundle != null && bundle.containsKey("noRewardInterstitial")){
            rewarded = false;
            initializeNonRewarded();
        }
        else {
            setContentView(R.layout.activity_ad);
            initializeRewarded();
        }

        // The countdown posted earlier runs only after onCreate returns, so this launcher is
        // assigned before initiateAd can use it.
        spinWheelActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        if(data != null){
                            Bundle extra = data.getExtras();
                            // The spun amount is displayed, and polling for the ad starts 2
                            // seconds later with the progress bar visible.
                            num = extra.getInt("num_result");
                            infoMain.setText( num + "");
                            // waitForAdToLoad is created in initiateAd before the spin screen
                            // opens, so it is set by the time this result arrives.
                            runHandler.postDelayed(waitForAdToLoad, 2000);
                            findViewById(R.id.progressBar5).setVisibility(View.VISIBLE);
                        }
                    }
                    // Left without spinning: the user declined the ad.
                    else finish();
                });
    }


    public void initializeRewarded(){
        infoHead = findViewById(R.id.info1Text);
        infoFoot = findViewById(R.id.info2Text);
        infoMain = findViewById(R.id.countDownText);
        runHandler = new Handler();


        // CreditManager tracks the wait and applies rewards for this user.
        creditManager = new CreditManager(userID, getApplicationContext());
        runHandler = new Handler();


        ticktock = new Runnable() {
            @Override
            public void run() {
                // Remaining seconds are read again on every tick rather than counted locally.
                int secondsLeft = creditManager.getSecsTillExtraCredits();
                findViewById(R.id.finePrintText).setVisibility(View.GONE);

                // At zero the runnable does not repost itself, so the countdown stops and the ad
                // flow begins.
                if(secondsLeft == 0){
                    initiateAd();
                }
                else {
                    timerIsDisplayed = true;
                    runHandler.postDelayed(this, 1000);
                    // Formats the time as m:ss; for example, 125 seconds gives 2 and 5, shown as
                    // "2:05" through the zero-padding branch.
                    int seconds = (secondsLeft % 60);

                    if(seconds > 9) infoMain.setText( (secondsLeft / 60) + ":" + seconds);
                    else infoMain.setText( (secondsLeft / 60) + ":0" + seconds);
                }
            }
        };
        runHandler.post(ticktock);
    }

    public void initializeNonRewarded(){
        // The ad is shown straight from the load callback, so a failed load has nothing to show
        // and finishes instead.
        InterstitialAd.load(this,adInterstitialID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        finish();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        finish();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Cleared once shown, so the field no longer holds an ad that has already
                        // been used.
                        mInterstitialAd = null;
                    }
                });
                Context context = getApplicationContext();
                CharSequence text = "This ad helps us keep everything free";
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                toast.show();
                mInterstitialAd.show(AdActivity.this);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd = null;
                finish();
            }
        });
    }


    public void initiateAd(){
        // The spin screen opens while the rewarded ad starts loading in parallel, so the ad may
        // already be ready when the result returns.
        Intent intent = new Intent(getApplicationContext(), SpinWheelActivity.class);
        intent.putExtra("max_credits", MAX_REWARD);

        spinWheelActivityResultLauncher.launch(intent);
        infoHead.setText("You will get");
        infoFoot.setText("Credits");

        findViewById(R.id.finePrintText).setVisibility(View.VISIBLE);

        loadRewardedVideoAd();
        // Created after launch, but first posted from the spin result callback.
        waitForAdToLoad = new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms up to 50 times; as soon as the ad is present, it hides the
                // progress bar and shows the ad.
                if (waitClock < 50) {
                    if (mRewardedAd != null) {
                        findViewById(R.id.progressBar5).setVisibility(View.GONE);
                        mRewardedAd.show(AdActivity.this, rewardItem ->
                        {
                            // Starts a 60-minute wait before another reward is offered.
                            creditManager.setTimeTillExtraCredits(1 * 60);
                            // first integer can change the amount of time before you can get another reward
                            // Handle the reward.
                            rewardUser();});
                    } else {
                        // Counts this poll and tries again in 100 ms.
                        waitClock += 1;
                        runHandler.postDelayed(waitForAdToLoad, 100);
                    }
                } else {
                    Context context = getApplicationContext();
                    CharSequence text = "Sorry come back later";
                    Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                    toast.show();
                    finish();
                }
            }
        };
    }

    /**
     * A load failure finishes the activity at once, even while polling is still within its 50
     * tries.
     */
    private void loadRewardedVideoAd() {
        RewardedAd.load(AdActivity.this, adRewardID,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mRewardedAd = null;
                        Context context = getApplicationContext();
                        CharSequence text = "Sorry come back later";
                        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                mRewardedAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Context context = getApplicationContext();
                                CharSequence text = "Sorry come back later";
                                Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                                toast.show();
                                finish();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mRewardedAd = null;
                                // Dismissal ends the activity whether or not the reward callback
                                // fired.
                                finish();
                            }
                        });
                    }
                });

    }

    /**
     * Runs from the reward callback after the wait has been reset, and grants the amount returned
     * by the spin.
     */
    public void rewardUser(){
        CharSequence text = "You have received " + num + " credits!";
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
        creditManager.applyCreditReward(num);
    }

    @Override
    public void onDestroy() {
        // Only rewarded mode creates runHandler, ticktock and waitForAdToLoad, so the interstitial
        // path skips this.
        if(rewarded) {
            // Drops any pending tick or poll, so none touches views after the activity is
            // destroyed.
            runHandler.removeCallbacks(ticktock);
            runHandler.removeCallbacks(waitForAdToLoad);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until the countdown has shown a time; in interstitial mode
        // timerIsDisplayed stays false, so back never leaves.
        if(timerIsDisplayed) super.onBackPressed();

    }
}
