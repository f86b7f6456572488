package com.altevo.easycoder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Allows students to write and run code in a web-based IDE
public class IDEActivity extends AppCompatActivity implements View.OnClickListener {

    WebView myWebView;
    WebAppInterface webInterface;
    EditText inputText;
    TextView infoText, creditText;
    Runnable updateCreditInfo, showOrHideAds;
    Handler rHandler;
    LinearLayout hotKeys1, hotKeys2, toolbar;
    boolean isHotKeys1On, isHotKeys2On;
    SharedPreferences sharedPref, codeAutoSave;
    SharedPreferences.Editor sharedPrefEditor, codeAutoSaveEditor;
    JSONObject jsonObject;
    public AdView mAdView;
    CreditManager creditManager;
    PurchaseManager purchaseManager;
    CodeCorrectionManager codeCorrectionManager;
    String code, solutionVideoName, solutionCode, programWebpage;
    String userID, codeLanguage, domainSite, theme;
    public float x1, x2, y1, y2;
    /**
     * This is measured in pixels, since MotionEvent.getX and getY report pixels.
     */
    static final int MIN_DISTANCE = 150;
    boolean isDarkTheme, viewOnly, isMultiClass;
    String[] testInput, testOutput;
    int lessonID, moduleIndex, lessonIndex;
    /**
     * This maps each class tab name to that class's source text.
     */
    HashMap<String,String> codeClasses = new HashMap<>();
    TabLayout tabLayout;
    String selectedTab;
    ActivityResultLauncher<Intent> activityResultLauncher;
    String executionMode = "default";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String program;
        //extract info from intent bundle
        Bundle extras = getIntent().getExtras();
        // codeLanguage is set before anything reads it and is not reassigned in this class, so
        // every language check below takes the python branch.
        codeLanguage = "python";
        // The "userID" extra alone decides between a normal session and view-only mode.
        // creditManager and purchaseManager are created only here and stay null in view-only mode.
        if (extras != null && extras.containsKey("userID")) {
            program = extras.getString("program");
            userID = extras.getString("userID");
            creditManager = new CreditManager(userID, getApplicationContext());
            purchaseManager = new PurchaseManager(userID, getApplicationContext());
            //retrieve information if it's from the learn fragment
            if (extras.containsKey("lesson")) {
                moduleIndex = extras.getInt("module");
                lessonIndex = extras.getInt("lesson");
                lessonID = extras.getInt("lessonID");
            }
        } else { //no user specified [this is a view-only activity]
            if(codeLanguage.equals("python"))
                program = "python-template";
            else
                program = "java-template";
            viewOnly = true;
        }
        // This pins the orientation the screen was opened in, so turning the device does not
        // rotate the editor.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        codeAutoSave = getSharedPreferences("codeAutosave", MODE_PRIVATE);
        codeAutoSaveEditor = codeAutoSave.edit();
        sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        theme = sharedPref.getString("IDE_Theme", "eclipse");
        sharedPrefEditor = sharedPref.edit();
        SharedPreferences configSharedPref = getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        domainSite = configSharedPref.getString("main_domain", getString(R.string.defaultBackendDomain));
        // Themes must be set before setContentView inflates the layout, or they have no effect on
        // it.
        setTheme(R.style.IndigoBlueLight);
        if(theme.equals("dracula")) { //enable dark theme variable
            setTheme(R.style.IndigoBlueDark);
            isDarkTheme = true;
        }
        Objects.requireNonNull(getSupportActionBar()).hide(); //hide top bar
        setContentView(R.layout.activity_ide); // change to a layout that contain webView
        myWebView = findViewById(R.id.webview);
        //Add java script native bridge capabilities
        myWebView.getSettings().setJavaScriptEnabled(true);
        webInterface = new WebAppInterface(this);
        // Pages reach this bridge as window.Android. An added interface only appears after the
        // next page load, so it is registered before loadWebPage.
        myWebView.addJavascriptInterface(webInterface,"Android");
        loadWebPage(program);
        // loadUrl returns before the page loads, so a client set right after it still receives
        // onPageFinished.
        myWebView.setWebViewClient(new WebViewClient() { //set actions for when the webpage has finished loading
            @Override
            public void onPageFinished(WebView view, String url) {
                loadWebConfig(view); //configure webInterface
            }
        });
        //set the UI elements
        inputText = findViewById(R.id.inputText);
        ImageView undoKey = findViewById(R.id.key1);
        ImageView redoKey = findViewById(R.id.key2);
        ImageView upKey = findViewById(R.id.key3);
        ImageView downKey = findViewById(R.id.key4);
        ImageView leftKey = findViewById(R.id.key5);
        ImageView rightKey = findViewById(R.id.key6);
        Button runBtn = findViewById(R.id.runBtn);
        //add listeners to buttons
        undoKey.setOnClickListener(this);
        redoKey.setOnClickListener(this);
        upKey.setOnClickListener(this);
        downKey.setOnClickListener(this);
        leftKey.setOnClickListener(this);
        rightKey.setOnClickListener(this);
        findViewById(R.id.key8).setOnClickListener(this);
        findViewById(R.id.key9).setOnClickListener(this);
        findViewById(R.id.key10).setOnClickListener(this);
        findViewById(R.id.key11).setOnClickListener(this);
        findViewById(R.id.key12).setOnClickListener(this);
        findViewById(R.id.key13).setOnClickListener(this);
        findViewById(R.id.zoomInBtn).setOnClickListener(this);
        findViewById(R.id.zoomOutBtn).setOnClickListener(this);
        findViewById(R.id.inputLineBtn).setOnClickListener(this);
        Button inputBtn = findViewById(R.id.inputBtn);
        Button okBtn = findViewById(R.id.okBtn);
        hotKeys1 = findViewById(R.id.hotKeysLayout);
        hotKeys2 = findViewById(R.id.hotKeys2Layout);
        toolbar = findViewById(R.id.toolbarLayout);
        LinearLayout inputLayout = findViewById(R.id.inputLayout);
        infoText = findViewById(R.id.infoText);
        creditText = findViewById(R.id.unusedCreditsText);
        hotKeys1.setVisibility(View.GONE);
        hotKeys2.setVisibility(View.GONE);
        tabLayout = findViewById(R.id.tabLayout);
        mAdView = findViewById(R.id.adView2);
        Button zoomInBtn = findViewById(R.id.zoomInBtn);
        Button zoomOutBtn = findViewById(R.id.zoomOutBtn);
        mAdView.setVisibility(View.GONE);
        //configure theme if needed
        if(isDarkTheme) {
            inputText.setBackgroundColor(Color.GRAY);
            undoKey.setImageResource(R.drawable.undo_arrow_white);
            redoKey.setImageResource(R.drawable.redo_arrow_white);
            upKey.setImageResource(R.drawable.up_arrow_white);
            downKey.setImageResource(R.drawable.down_arrow_white);
            leftKey.setImageResource(R.drawable.left_arrow_white);
            rightKey.setImageResource(R.drawable.right_arrow_white);
            for(int i=0; i<hotKeys1.getChildCount(); i++)
                hotKeys1.getChildAt(i).setBackgroundResource(R.drawable.btn_dark);
            for(int i=0; i<hotKeys2.getChildCount(); i++)
                hotKeys2.getChildAt(i).setBackgroundResource(R.drawable.btn_dark);
            for(int i=0; i<toolbar.getChildCount(); i++)
                toolbar.getChildAt(i).setBackgroundResource(R.drawable.btn_dark);
            findViewById(R.id.inputLineBtn).setBackgroundResource(R.drawable.btn_dark);
            okBtn.setBackgroundResource(R.drawable.btn_dark);
            zoomInBtn.setTextColor(Color.WHITE);
            zoomOutBtn.setTextColor(Color.WHITE);
        }
        if(codeLanguage.equals("python")){  //change the key text based on the code language
            Button key11 = findViewById(R.id.key11);
            key11.setText(":"); //show ':' on this key
        }
        //read information about program
        String programData = getProgramData(program);
        // finish() only schedules the close, so the rest of onCreate still runs when program data
        // is missing or malformed.
        if(programData != null) {
            try {
                jsonObject = new JSONObject(programData);
                infoText.setText(jsonObject.getString("description"));
                //extract testing info
                if(jsonObject.has("testInput")) {
                    // testOutput is read only when testInput exists. A missing testOutput then
                    // throws JSONException and closes the screen.
                    testInput = jsonToStringArray(jsonObject.getJSONArray("testInput")); //convert json array to string array
                    testOutput = jsonToStringArray(jsonObject.getJSONArray("testOutput"));
                }
                if(jsonObject.has("solutionVideo")) {
                    solutionVideoName = jsonObject.getString("solutionVideo");
                }
                if(jsonObject.has("solutionCode")) {
                    solutionCode = jsonObject.getString("solutionCode");
                }
                if(jsonObject.has("webpage")) {
                    programWebpage = jsonObject.getString("webpage");
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                finish();
            }
        } else {
            finish(); //no program data retrieved
        }
        //for viewOnly mode
        if(viewOnly) {
            toolbar.setVisibility(View.GONE);
        }
        runBtn.setOnClickListener(view -> startRun()); //add click listener to run button
        //show input layout when btn is clicked
        inputBtn.setOnClickListener(view -> {
            inputLayout.setVisibility(View.VISIBLE);
            inputText.requestFocus();
        });
        okBtn.setOnClickListener(view -> inputLayout.setVisibility(View.GONE));
        //add screen gesture detection
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = motionEvent.getX();
                        y1 = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = motionEvent.getX();
                        float deltaX = x2 - x1;
                        y2 = motionEvent.getY();
                        float deltaY = y2 - y1;
                        //detect a horizontal swipe in either direction
                        if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaY) < MIN_DISTANCE * 2) {
                            //toggle display of hot keys when a swipe is on editor screen
                            if (isHotKeys1On) {
                                hotKeys1.setVisibility(View.GONE);
                                hotKeys2.setVisibility(View.VISIBLE);
                                toolbar.setVisibility(View.GONE);
                                isHotKeys1On = false;
                                isHotKeys2On = true;
                            } else if (isHotKeys2On) {
                                hotKeys1.setVisibility(View.GONE);
                                hotKeys2.setVisibility(View.GONE);
                                // The toolbar only comes back outside view-only mode, where it was
                                // hidden at start.
                                if(!viewOnly)
                                    toolbar.setVisibility(View.VISIBLE);
                                isHotKeys1On = false;
                                isHotKeys2On = false;
                            } else {
                                hotKeys1.setVisibility(View.VISIBLE);
                                hotKeys2.setVisibility(View.GONE);
                                toolbar.setVisibility(View.GONE);
                                isHotKeys1On = true;
                                isHotKeys2On = false;
                            }
                        }
                        break;
                }

                // Returning false lets the WebView still receive the touch, so editor taps and
                // scrolling keep working.
                return false;
            }
        };
        myWebView.setOnTouchListener(onTouchListener); //set this gesture detecter

        //start tutorial if required
        if(sharedPref.getBoolean("tutorialRequired", true))
            startTutorial();

        rHandler = new Handler();
        updateCreditInfo = () -> {
            // Above 250 credits the whole banner is hidden. Otherwise it shows the count.
            if(creditManager.remaining > 250) { //if user has more than 250 credits
                findViewById(R.id.topBanner).setVisibility(View.GONE);
            } else { //setting credit remaining text
                creditText.setText("Unused Credits Today: " + creditManager.remaining);
            }
        };

        showOrHideAds = () -> {  //allow and disallow ad to be seen
            if(purchaseManager != null) {
                // (int)(Math.random()*3) is 0 about one time in three. Only then, and only outside
                // view-only mode with 15 or fewer credits, are ads skipped. Paid users never get
                // ads, and view-only sessions (purchaseManager null) always request them.
                if((int)(Math.random()*3) <= 0 && !viewOnly && creditManager.remaining <= 15) {
                    return; //disallow ads during this check
                } else if(purchaseManager.hasPaid){ //user has paid so no ads
                    return;
                }
            }
            //allow ads to be loaded and displayed
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() { // Code to be executed when an ad finishes loading.
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
        };

        //enable zoom buttons if allowed
        if (sharedPref.getBoolean("screenZoom", true)) {
            findViewById(R.id.zoomCardView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.zoomCardView).setVisibility(View.GONE);
        }

        //top info animation
        Animation animation = new TranslateAnimation(0.0f, 0.0f,
                -100f, 0.0f);
        animation.setDuration(500);
        infoText.startAnimation(animation);

        //credit text click listener
        creditText.setOnClickListener(view->{
            if(sharedPref.getBoolean("creditExplanationNeeded", true))
                showCreditExplanation();
        });

        // executionMode starts as "default" and is not reassigned in this class.
        if(executionMode.equals("default")) {
            codeCorrectionManager = new CodeCorrectionManager(getApplicationContext());
        }
        //this is an ActivityResultLauncher to handle return data from CodeExecutorActivity
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A run reported as correct ends this screen and returns the lesson as passed.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There is data passed back. Here it is:
                        Intent data = result.getData();
                        //check result false/true
                        if(data != null && data.getExtras().getBoolean("correct")) {
                            //mark the lesson as complete
                            setAsComplete(true);
                        }
                    }
                });
    }

    //when the app is resumed
    @Override
    protected void onResume() {
        super.onResume();
        if(creditManager != null) {
            try {
                // A failed refresh is caught so that onResume still schedules the credit text with
                // the previous value.
                creditManager.updateCreditRemaining();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            rHandler.postDelayed(updateCreditInfo,1000);
        }
        // Both tasks run on the main thread 1000 ms after resume.
        rHandler.postDelayed(showOrHideAds,1000);
    }

    //sends commands from all buttons
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.key9:
                // The key text goes inside a single-quoted JavaScript string, so it must not
                // contain a single quote or a backslash.
                myWebView.loadUrl("javascript:sendKey('(');"); //add '(' to the editor
                break;
            case R.id.key10:
                myWebView.loadUrl("javascript:sendKey('\"');"); //add '"' to the editor
                break;
            case R.id.key11:
                if(codeLanguage.equals("python")) {
                    myWebView.loadUrl("javascript:sendKey(':');"); //add ':' to the editor
                } else { //add ';' to the editor
                    myWebView.loadUrl("javascript:sendKey('; ');");
                }
                break;
            case R.id.key12:
                myWebView.loadUrl("javascript:sendKey('{');"); //add '{' to the editor
                break;
            case R.id.key13:
                myWebView.loadUrl("javascript:sendKey('[');"); //add '[' to the editor
                break;
            case R.id.key8: //add 'print()' to the editor
                if(codeLanguage.equals("python")) {
                    myWebView.loadUrl("javascript:sendKey('print( )');");
                } else {
                    myWebView.loadUrl("javascript:sendKey('System.out.println( ); ');");
                }
                break;
            case R.id.inputLineBtn:
                if(codeLanguage.equals("python")) {
                    myWebView.loadUrl("javascript:sendKey('input( )');");
                } else { //java
                    myWebView.loadUrl("javascript:sendKey('Scanner input = new Scanner (System.in); ');");
                }
                break;
            case R.id.zoomOutBtn:
                myWebView.loadUrl("javascript:pageZoom(-1);");
                break;
            case R.id.zoomInBtn:
                myWebView.loadUrl("javascript:pageZoom(1);");
                break;
            case R.id.key1: //send ctrl+z command
                myWebView.loadUrl("javascript:editor.undo();");
                break;
            case R.id.key2: //send ctrl+y command
                myWebView.loadUrl("javascript:editor.redo();");
                break;
            case R.id.key3: //send up arrow key
                myWebView.loadUrl("javascript:editor.navigateUp();");
                break;
            case R.id.key4: //send down arrow key
                myWebView.loadUrl("javascript:editor.navigateDown();");
                break;
            case R.id.key5: //send left arrow key
                myWebView.loadUrl("javascript:editor.navigateLeft();");
                break;
            case R.id.key6: //send right arrow key
                myWebView.loadUrl("javascript:editor.navigateRight();");
                break;
        }
    }

    //Handle key events when ever they are pressed
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: //zoom in
                if (action == KeyEvent.ACTION_DOWN) {
                    myWebView.loadUrl("javascript:pageZoom(1);"); //zoom everything up
                }
                // Both key-down and key-up of the volume keys are consumed, so the system volume
                // never changes. Only key-down zooms, giving one step per press.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN: //zoom out
                if (action == KeyEvent.ACTION_DOWN) {
                    myWebView.loadUrl("javascript:pageZoom(-1);"); //zoom everything down
                }
                return true;
            case KeyEvent.KEYCODE_R: //short key to run code
                if (action == KeyEvent.ACTION_DOWN) {
                    if(event.isCtrlPressed()) { //ctrl + R
                        startRun();
                        return true;
                    }
                }
            // Reached from KEYCODE_R without Ctrl or on key-up, so a plain "r" still reaches the
            // editor.
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    //show alert about credit use
    public void showCreditExplanation(){
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage("Credits are needed to run code. Every time you run code, a credit will be used. \nYou will be given FREE credits everyday.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set preference to false so that alert isn't seen again
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("creditExplanationNeeded",false);
                editor.apply();
                dialog.dismiss();
            }
        });
        // 3. Show the dialog
        builder.show();
    }


    //converting to json string array
    public String[] jsonToStringArray(JSONArray jsonArray) {
        // On a JSONException the elements read so far are returned.
        List<String> list = new ArrayList<>();
        try {
            for(int i=0; i<jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list.toArray(new String[list.size()]);
    }

    //used to set the state of an exercise as complete or not
    public void setAsComplete(boolean isComplete){
        //proceed to set the course as required
        Intent returnIntent = new Intent();
        // These are returned as the lesson result, with pass carrying isComplete, before the
        // screen closes.
        returnIntent.putExtra("module", moduleIndex);
        returnIntent.putExtra("lesson", lessonIndex);
        returnIntent.putExtra("pass", isComplete);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    //used to start the code execution activity
    public void startCodeExecution(){
        String correctionResp;
        // Local corrections are only checked for lessons with tests.
        if(testInput != null && codeCorrectionManager != null) {
            correctionResp = codeCorrectionManager.checkForLocalCodeCorrections(code, lessonID + "");
        } else {
            correctionResp = "";
        }
        // When corrections are found, they are shown about half the time at a cost of 2 credits.
        // Without a creditManager the code runs normally. The correction screen is not started
        // through the result launcher, so it never marks the lesson complete.
        if(correctionResp != null && !correctionResp.isEmpty() && (int)(Math.random() *2) == 0) { //chance of 1 out of 2 [showing error message]
            //show code errors because client side code corrections were found
            if(creditManager != null) {
                creditManager.useCredits(2); //2 credit for code corrections
                Intent intent = new Intent(getApplicationContext(), CodeCorrectionActivity.class);
                intent.putExtra("message", correctionResp);
                startActivity(intent);
                return;
            }
        }
        //show code execution interface normally
        Intent intent = new Intent(getApplicationContext(), CodeExecutorActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("inputs", inputText.getText().toString());
        intent.putExtra("userID", userID);
        intent.putExtra("mode", executionMode);
        intent.putExtra("isMultiClass", isMultiClass);
        if(testInput != null) { //add info about testing
            intent.putExtra("testInput", testInput);
            intent.putExtra("testOutput", testOutput);
            intent.putExtra("lessonID", lessonID);
        }
        if(solutionVideoName != null) { //there's a solution
            intent.putExtra("solutionVideoName", solutionVideoName);
        }
        if(solutionCode != null) { //there's a solution
            intent.putExtra("solutionCode", solutionCode);
        }
        if(programWebpage != null) { //there's a webpage for the program
            intent.putExtra("programWebpage", programWebpage);
        }
        // Launched through the launcher so that a correct result comes back to the callback
        // registered in onCreate.
        activityResultLauncher.launch(intent); //contains the return data
    }

    //do configurations when page is loaded
    public void loadWebConfig(WebView view) {
        if(codeLanguage.equals("python")) { //set python mode in the editor
            view.loadUrl("javascript:editor.setMode('ace/mode/python');");
        }
        //set ide theme
        view.loadUrl("javascript:editor.setTheme('ace/theme/"+theme+"');");
        //enable suggestions
        if(sharedPref.getBoolean("autosuggestion", false)){
            view.loadUrl("javascript:editor.setOptions({enableLiveAutocompletion: true});");
        }
        //disable line wrapping if turned off
        if(!sharedPref.getBoolean("lineWrap", true)){
            view.loadUrl("javascript:editor.session.setUseWrapMode(false);"); //disable line wrapping
        }
        String currentCode = webInterface.getCode(); //check the code editor loaded
        // The multi-class marker in the page's starting code switches the editor to one tab per
        // class.
        if(currentCode.contains("///~CLASS:")) {
            isMultiClass = true;
            initializeClassTabs(currentCode);
        }
        //load autosaved code if data is available (lesson 0 is never saved, and 0 is also the reset id)
        if(executionMode.equals("default") && lessonID != 0 && codeAutoSave.getInt("lessonID", 0) == lessonID) { //autosave data for this lesson is available
            loadAutoSavedCode(view);
        }
    }

    //load any auto saved code
    public void loadAutoSavedCode(WebView view) {
        // The text "null" is the marker for no saved code.
        String lessonCodeData = codeAutoSave.getString("lessonCode", "null"); //extract autosave data
        // Newlines are escaped before the text is embedded in the script below. The marker check
        // after it still works because the marker contains no newline or quote.
        lessonCodeData = lessonCodeData.replace("\n", "\\n");
        if(!lessonCodeData.equals("null")) {
            //load saved code, escaping quotes to keep the script string intact
            view.loadUrl("javascript:editor.session.setValue(\""+lessonCodeData.replace("\"", "\\\"")+"\");");
            //check for any multi class separation in data
            if(lessonCodeData.contains("///~CLASS:")) {
                isMultiClass = true;
                // The tabs take the code as it was typed: the saved text with its backslashes halved.
                initializeClassTabs(codeAutoSave.getString("lessonCode", "null").replace("\\\\", "\\"));
            }
        }
    }

    //initialize class tabs used for class separation
    public void initializeClassTabs(String sourceCode){
        //set custom listener for tab clicks
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loadSelectedClassText();
            }
            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // TabLayout reports the old tab as unselected before it reports the new one as
                // selected, so the editor text is saved under the old class name before the new
                // class text replaces it.
                if(tab.getText() != null) { //set tab
                    codeClasses.put(tab.getText().toString(), webInterface.getCode());
                }
            }
            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) { }
        });
        //load tab menu items and text
        if(sourceCode != null) {
            // The source has the form ///~CLASS:Name~///body, so
            // "x///~CLASS:A~///a///~CLASS:B~///b" splits into "x", "A~///a" and "B~///b". A piece
            // without ~/// (here "x", or a class with an empty body) has no blockInfo[1], so it is
            // skipped by the catch below.
            String[] codeBlocks = sourceCode.split("///~CLASS:"); //split the class code blocks
            tabLayout.removeAllTabs(); //remove all previous tabs
            codeClasses.clear(); //clear previous text
            for(String blocks: codeBlocks){
                // A repeated class name overwrites the earlier body in the map but still gets its
                // own tab, so both tabs show the last body.
                String[] blockInfo = blocks.split("~///");
                try {
                    // The text is stored before the tab is added because adding a tab to an empty
                    // TabLayout selects it. That fires onTabSelected, which reads codeClasses for
                    // the selected name.
                    codeClasses.put(blockInfo[0], blockInfo[1]); //set text for this class name
                    //add a tab for the class name
                    tabLayout.addTab(tabLayout.newTab().setText(blockInfo[0]));
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            loadSelectedClassText(); //load default text
        }
    }

    //load the text for the selected class

    public void loadSelectedClassText() {
        tabLayout.setVisibility(View.VISIBLE);
        try {
            // getSelectedTabPosition gives -1 when no tab is selected. getTabAt then returns null,
            // and the catch falls back to the first tab.
            selectedTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText().toString();
        } catch (NullPointerException e){
            selectedTab = tabLayout.getTabAt(0).getText().toString();
        }
        Log.d("fWebIT", codeClasses.size()+":codePages  -  "+tabLayout.getTabCount()+":tabCount");
        String sourceCode = codeClasses.get(selectedTab);
        //refine the string text to prevent syntax error; backslashes are doubled first, so the
        // escapes below and those in the code itself (\" or \n inside a string) stay as typed
        sourceCode = sourceCode.replace("\\", "\\\\");
        // A real line break cannot sit inside the JavaScript string literal, so each one becomes
        // the two-character escape \n.
        sourceCode = sourceCode.replace("\n", "\\n");
        sourceCode = sourceCode.replace("\"", "\\\"");
        sourceCode = sourceCode.replace("\t", "   ");
        myWebView.loadUrl("javascript:editor.session.setValue(\""+sourceCode+"\");");
    }

    //load the editor
    public void loadWebPage(String program){
        if(codeLanguage.equals("python")) { //use python IDE
            myWebView.loadUrl("https://"+domainSite+"/ace/ezide-py.php?program="+program);
        } else { //use java IDE
            myWebView.loadUrl("https://"+domainSite+"/ace/ezide.php?program="+program);
        }
    }

    //get the program json data
    public String getProgramData(String program){
        LevelManager levelManager = new LevelManager();
        return levelManager.getData(LevelManager.DataType.PROGRAM, program);
    }
    //start the tutorial
    public void startTutorial(){
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage("Lets go over how to use the development interface")
                .setCancelable(false)
                .setNegativeButton("Start",  (dialog, id) -> {
                    Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                    intent.putExtra("video", "code-ide");
                    Intent tutorialIntent = new Intent(getApplicationContext(), IDETutorialActivity.class);
                    tutorialIntent.putExtra("program", "ide-demo");
                    tutorialIntent.putExtra("userID", userID);
                    startActivity(tutorialIntent);
                    // The video is started last, so it sits on top and plays first. The tutorial
                    // shows when it closes.
                    startActivity(intent);
                    // close the dialog
                    dialog.cancel();
                });
        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //start the attempt to run coded added
    public void startRun(){
        if(isMultiClass) { //class separation code fragment
            //get current code
            codeClasses.put(selectedTab, webInterface.getCode());
            code = "";
            if(codeLanguage.equals("python")) {
                String nonClassSrc = ""; //used to retrieve code that is not in (outside) class scope
                // Python blocks that contain the word "class" anywhere are placed first and all
                // other blocks after them, so definitions come before top-level code that uses
                // them. Within each group the order follows the HashMap's iteration order.
                for(int i = codeClasses.size() - 1; i>=0; i--) {
                    String classSrc = codeClasses.values().toArray()[i]+"\n";
                    if(classSrc.contains("class")) { //if in class scope
                        code += classSrc;
                    } else { //outside class scope
                        nonClassSrc += classSrc;
                    }
                }
                code += nonClassSrc; //add non-class source code at the end
            } else if(codeLanguage.equals("java")) {
                String mainCode = "";
                // For Java the block(s) declaring main are moved to the front and the remaining
                // classes follow.
                for(int i = codeClasses.size() - 1; i>=0; i--) {
                    String classSrc = codeClasses.values().toArray()[i]+"\n";
                    if(classSrc.contains("void main(") || classSrc.contains("void main (")) {
                        mainCode += classSrc;
                    } else {
                        code += classSrc;
                    }
                }
                code = mainCode + code;
            }
        } else {//get the coded from the code text editor (And not a spawned class text editor)
            code = webInterface.getCode();
        }
        // With no credits left, the code is saved for this lesson (lesson 0 is never saved) and
        // the screen closes. commit writes synchronously, so the save is complete before finish.
        if(creditManager != null && creditManager.remaining <=0) { //no free credits left (view-only sessions have no creditManager)
            if(lessonID != 0) {
                codeAutoSaveEditor.putInt("lessonID", lessonID);
                // Backslashes are doubled here because loadAutoSavedCode places the saved text
                // inside a JavaScript string literal, which halves them again. For example
                // print("a\n") is stored as print("a\\n") and reappears in the editor as
                // print("a\n").
                codeAutoSaveEditor.putString("lessonCode", code.replace("\\","\\\\"));
                codeAutoSaveEditor.commit();
            }
            finish();
        } else {
            startCodeExecution();
            // After a run the saved lesson id is reset to 0, so the next time this lesson opens,
            // the page does not replace the editor with older saved code.
            codeAutoSaveEditor.putInt("lessonID", 0);
            codeAutoSaveEditor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying the WebView releases its page and the bridge.
        myWebView.destroy();
        rHandler.removeCallbacksAndMessages(null); //the credit text and ad checks posted in onResume
    }
}
