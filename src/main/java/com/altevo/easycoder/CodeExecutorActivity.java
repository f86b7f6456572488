/*
 * Sends the learner's program to a remote compile service through Volley, then polls on a Handler
 * until the response callback sets hasResponse, and shows the output, the errors or a test
 * verdict. onCreate reads the code, stdin and optional test arrays from the intent extras, wires
 * the buttons, calls requestCodeExecute and starts the checkForExecutionResponse poll.
 * readJsonStream fills runOutput and errors before hasResponse turns true, so the polling
 * runnables read those fields only after a reply has arrived. When tests exist and the first run
 * has no errors, checkForApiTestResponse re-runs the program once per test, from the last test
 * down to the first.
 */
package com.altevo.easycoder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.JsonReader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class CodeExecutorActivity extends AppCompatActivity {

    /**
     * Sent as the "language" request parameter: 0 when codeLanguage is "python", 8 otherwise.
     */
    int language;
    /**
     * Filled by readJsonStream; a key missing from the reply leaves the old value, which is why it
     * is set to null before the first run and before each interactive rerun.
     */
    String runOutput;
    String errors;
    RequestQueue queue;
    CreditManager creditManager;
    LevelManager levelManager;
    int lessonID;
    String userID;
    String codeLanguage;
    String solutionVideoName;
    String solutionCode;
    /**
     * The cleaned program text; requestCodeExecute may prepend a chdir line to it, and only once.
     */
    String script;
    /**
     * Everything sent as stdin; interactive input is appended, and each test replaces it with that
     * test's input.
     */
    String input;
    String pubCode;
    String mode;
    String programWebPage;

    String[] testInput;
    String[] testOutput;
    /**
     * Count of tests still to pass; the current test is always index numOfTests - 1, so tests run
     * from the last array entry to the first.
     */
    int numOfTests;

    /**
     * Output already shown before the program asked for more input; each rerun starts the program
     * from the beginning, so this prefix is cut from the new output.
     */
    String previousOutput;

    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;


    /**
     * Set true by the Volley success listener and reset to false by whichever poll consumes it;
     * both run on the main thread.
     */
    boolean hasResponse = false;
    /**
     * On the first pass the test runnable starts the tests instead of checking a reply.
     */
    boolean initialTest = true;
    boolean isMultiClass = false;

    /**
     * Built during onCreate, so its callbacks run on the main thread.
     */
    Handler runHandler = new Handler();

    String TAG = "CodeExecutorLog";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fixed to "python", so the branch below always sets language to 0.
        codeLanguage = "python";


        if(codeLanguage.equals("python")) {
            language = 0;
        }
        else{
            language = 8;
        }

        String code = "";
        input = "";
        previousOutput = "";


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            code = extras.getString("code");
            pubCode = code;
            input = extras.getString("inputs");
            userID = extras.getString("userID");
            mode = extras.getString("mode");
            // testOutput and lessonID are read only alongside testInput; the two arrays are
            // indexed together, so they must be the same length.
            if (extras.containsKey("testInput")) {
                testInput = extras.getStringArray("testInput");
                testOutput = extras.getStringArray("testOutput");
                lessonID = extras.getInt("lessonID");
            }
            if (extras.containsKey("solutionVideoName")) {
                solutionVideoName = extras.getString("solutionVideoName");
            }
            if (extras.containsKey("solutionCode")) {
                solutionCode = extras.getString("solutionCode");
            }
            if (extras.containsKey("programWebpage")) {
                programWebPage = extras.getString("programWebpage");
            }
            // Yields false when the key is absent.
            isMultiClass = extras.getBoolean("isMultiClass");
        }
        creditManager = new CreditManager(userID, getApplicationContext());

        setContentView(R.layout.execution_result);
        final TextView outputTxt = findViewById(R.id.outputTxt);
        final EditText inputTxt = findViewById(R.id.inputText);
        final Button retry = findViewById(R.id.retryBtn);
        final Button next = findViewById(R.id.nextBtn);
        final Button share = findViewById(R.id.shareBtn);
        final Button inputSendBtn = findViewById(R.id.inputSendBtn);
        final Button closeHtmlViewBtn = findViewById(R.id.closeHtmlViewBtn);
        final Button pageSourceViewBtn = findViewById(R.id.pageSourceViewBtn);

        // Hidden until the result poll decides which buttons fit the mode.
        next.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        share.setVisibility(View.GONE);

        retry.setOnClickListener(v ->{
            if(solutionVideoName != null && levelManager != null && mode.equals("default")) {

                // Worked example: testAttempts 7 and a completion of 20 give 7 - 2 = 5, so the
                // solution is offered; 3 gives a hint; 4 just closes the screen.
                int availableAttempts = levelManager.testAttempts - (levelManager.getCompletionPercent() / 10);

                if (availableAttempts == 5 || availableAttempts >= 9) {
                    viewSolutionDialog();
                } else if (availableAttempts == 1 || availableAttempts == 3) {
                    viewHintDialog();
                } else {
                    finish();
                }
            }
            else if(solutionVideoName != null && levelManager == null && mode.equals("default")){
                viewSolutionDialog();
            }
            else {
                finish();
            }
        });

        next.setOnClickListener(v ->{
            // Only these two modes report success with correct = true; any other mode closes
            // without setting a result.
            if(mode.equals("default") || mode.equals("challenge")) {
                Intent intent = new Intent();
                intent.putExtra("correct", true);
                setResult(RESULT_OK, intent);
            }
            finish();
        });

        share.setOnClickListener(v ->{

            // The publish screen gets pubCode, the code as received, not the cleaned script.
            if(mode.equals("create")){
                Intent intent = new Intent(getApplicationContext(), PublishCodeActivity.class);
                intent.putExtra("code", pubCode);
                intent.putExtra("userID", userID);
                startActivity(intent);
            }
            finish();
        });

        closeHtmlViewBtn.setOnClickListener(v -> findViewById(R.id.htmlConstraintLayout).setVisibility(View.GONE));

        // Switches between the rendered page and its source text, and relabels the button to name
        // the other view.
        pageSourceViewBtn.setOnClickListener(v -> {
            if (findViewById(R.id.htmlWebView).getVisibility() == View.VISIBLE) {
                findViewById(R.id.htmlWebView).setVisibility(View.GONE);
                findViewById(R.id.sourceCodeTextView).setVisibility(View.VISIBLE);
                pageSourceViewBtn.setText("View Web Page");
            } else {
                findViewById(R.id.htmlWebView).setVisibility(View.VISIBLE);
                findViewById(R.id.sourceCodeTextView).setVisibility(View.GONE);
                pageSourceViewBtn.setText("View Source Code");
            }
        });

        errors = null;
        runOutput = null;
        hasResponse = false;
        script = cleanString(code);

        // With no stdin given but tests present, the first run uses the first test's input.
        if(input != null && testInput != null && input.isEmpty()){
            input = testInput[0];
        }
        // After cleaning, every line ends in "\n", so "5" becomes "5\n".
        if(input != null){
            input = cleanString(input);
        }


        //run the test cases after a successful execution and check each result
        Runnable checkForApiTestResponse = new Runnable() {
            @Override
            public void run() {
                // With 3 tests this runs index 2 now; later passes move to index 1, then 0.
                if (initialTest) {
                    initialTest = false;
                    numOfTests = testInput.length;
                    input = testInput[numOfTests - 1];
                    next.setVisibility(View.GONE);

                    requestCodeExecute();
                    runHandler.postDelayed(this, 500);
                    // runOutput still holds the first run's output here, so it is shown above the
                    // status line.
                    outputTxt.setText(runOutput + "\n\nTesting your code..");

                } else {
                    if (hasResponse) {
                        findViewById(R.id.executionProgressBar).setVisibility(View.GONE);
                        hasResponse = false;

                        // The comparison ignores spaces, newlines and letter case: "Hello World\n"
                        // matches "helloworld".
                        String tempOutput = testOutput[numOfTests - 1].replace(" ", "").replace("\n", "");

                        if (!(runOutput.replace(" ", "").replace("\n", "").equalsIgnoreCase(tempOutput))) {

                            outputTxt.setTextColor(Color.RED);
                            String failedMessage = "Your program failed a test case \n\nTest Input: \n" + testInput[numOfTests - 1] + "\n\nExpected output: \n" + testOutput[numOfTests - 1]+ "\n\nYour program's output: \n"+ runOutput;

                            outputTxt.setText(failedMessage);
                            retry.setVisibility(View.VISIBLE);

                            // Records the failure and creates levelManager, which turns on the
                            // attempt-count branch of the retry button.
                            if(lessonID > 0) {
                                levelManager = new LevelManager(userID, getApplicationContext());
                                levelManager.setFailedAttempt(lessonID, script, testInput[numOfTests - 1], testOutput[numOfTests - 1], runOutput);
                            }
                        } else {
                            // A pass moves to the previous test; reaching zero means every test
                            // passed.
                            numOfTests -= 1;
                            if (numOfTests == 0) {

                                if(programWebPage != null){
                                    gotoProgramWebpage();
                                }
                                outputTxt.setTextColor(Color.GREEN);
                                outputTxt.setText("Your program is correct");
                                retry.setVisibility(View.GONE);
                                if(mode.equals("challenge")){
                                    next.setText("Close");
                                }
                                next.setVisibility(View.VISIBLE);

                            } else {
                                input = testInput[numOfTests - 1];

                                requestCodeExecute();
                                runHandler.postDelayed(this, 500);
                            }
                        }
                    } else {
                        // No reply yet; check again in 100 ms.
                        runHandler.postDelayed(this, 100);
                    }
                }
            }
        };


        //wait for the execution response and show the result
        Runnable checkForExecutionResponse = new Runnable() {
            @Override
            public void run() {

                if (hasResponse) {
                    findViewById(R.id.executionProgressBar).setVisibility(View.GONE);
                    hasResponse = false;

                    // A null runOutput skips the whole block, so the buttons stay hidden and no
                    // further poll is posted.
                    if (runOutput != null) {
                        Log.d("CodeResponse", runOutput);
                        // Output longer than 5000 characters is cut to its first 5000 plus "...".
                        if(runOutput.length() >= 5000){
                            runOutput = runOutput.substring(0, 5000)+"...";
                        }

                        // The timeout text is checked before errors, so a timed-out run never
                        // shows the error view.
                        if(runOutput.contains("Execution Timed Out")){
                            runOutput = "TIMEOUT\n\nPlease check if your program has any endless loop."+
                                    "\n\n";

                            outputTxt.setTextColor(Color.RED);
                        }
                        else if (errors != null && !errors.isEmpty()) {

                            Log.d("CodeError", errors);
                            // Java's Scanner running out of input or Python's EOF inside input()
                            // means the program wanted more stdin, so the input panel opens
                            // instead of an error; the partial output is still shown.
                            if((errors.contains("java.util.Scanner.next")
                                    && errors.contains("java.util.NoSuchElementException"))
                                    || (errors.contains("EOF when reading a line")
                                    && errors.contains("input"))){

                                inputTxt.setText("");
                                findViewById(R.id.inputLayout).setVisibility(View.VISIBLE);
                                Animation animate = new TranslateAnimation(0, 0, 100, 0);
                                animate.setDuration(250);
                                findViewById(R.id.inputLayout).startAnimation(animate);
                            }
                            else {
                                outputTxt.setTextColor(Color.RED);
                                // File references become "LINE #", and the paths, the traceback
                                // header and the injected chdir line are stripped so the message
                                // points at the learner's own lines.
                                runOutput = "ERROR\n\n" + errors.replace("file.java:", "LINE #")
                                        .replace("/usercode/", "")
                                        .replace("Traceback (most recent call last):\n", "")
                                        .replace("File \"file.py\", line", "LINE #")
                                        .replace(", in <module>", "")
                                        .replace("import os;os.chdir('usercode');\n", "");

                                // "file.java:12" becomes "LINE #12" above and then "12" here,
                                // since the label is dropped for multi-class programs.
                                if(isMultiClass == true){ runOutput = runOutput.replace("LINE #", ""); }
                                outputTxt.setTypeface(Typeface.MONOSPACE);
                                outputTxt.setTextSize(12);

                                // Java input mismatches and Python ValueErrors raised around input
                                // get a hint about the input type placed before the error.
                                if((errors.contains("java.util.Scanner.next")
                                        && errors.contains("java.util.InputMismatchException"))
                                        || (errors.contains("input")
                                        && errors.contains("ValueError:"))){

                                    runOutput = "Please make sure you are entering the correct input type\n\n"+runOutput;
                                }
                            }
                        } else {

                            // A clean run with tests hands over to the test runnable after 1 s;
                            // otherwise the buttons are chosen by mode.
                            if (testInput != null) {
                                runHandler.postDelayed(checkForApiTestResponse, 1000);
                            } else {
                                  if (mode.equals("default")) {
                                    next.setVisibility(View.VISIBLE);
                                    retry.setVisibility(View.VISIBLE);
                                } else if (mode.equals("create")) {
                                    next.setVisibility(View.GONE);
                                    retry.setVisibility(View.VISIBLE);
                                    share.setVisibility(View.VISIBLE);

                                } else {
                                    next.setVisibility(View.GONE);
                                    retry.setVisibility(View.VISIBLE);
                                  }
                            }

                            // HTML output is rendered in the WebView and shown as raw text in the
                            // source view; runOutput is cleared so the text area stays empty.
                            if(runOutput.contains("<html") && runOutput.contains("</html>")) {
                                findViewById(R.id.htmlConstraintLayout).setVisibility(View.VISIBLE);
                                WebView htmlWebView = findViewById(R.id.htmlWebView);
                                htmlWebView.getSettings().setDomStorageEnabled(true);
                                htmlWebView.loadData(runOutput, "text/html", "UTF-8");
                                ((TextView) findViewById(R.id.sourceCodeTextView)).setText(runOutput);
                                htmlWebView.setVisibility(View.VISIBLE);
                                runOutput = "";
                            }

                            // Two credits are charged per run without errors or timeout, including
                            // the first run before any tests.
                            creditManager.useCredits(2);
                        }
                        // Example: previousOutput "Name? " and a new output "Name? Hi x" leave "Hi
                        // x".
                        if (!previousOutput.isEmpty() && runOutput.startsWith(previousOutput)) {
                            runOutput = runOutput.substring(previousOutput.length());
                        }

                        outputTxt.setText(runOutput);
                        Animation animate = new TranslateAnimation(0, 0, 100, 0);
                        animate.setDuration(250);
                        findViewById(R.id.executionOptionsLayout).startAnimation(animate);
                    }

                } else {
                    // No reply yet; check again in 50 ms.
                    runHandler.postDelayed(this, 50);
                }
            }
        };

        requestCodeExecute();
        // Called directly, so it checks at once and then reposts itself until a reply arrives.
        checkForExecutionResponse.run();

        inputSendBtn.setOnClickListener(v1 -> {

            // Each entry is added as its own line, and the whole program runs again with all the
            // stdin gathered so far.
            input += cleanString(inputTxt.getText().toString());
            // Kept growing so the next result shows only what is new.
            previousOutput += runOutput;
            errors = null;
            runOutput = null;
            hasResponse = false;

            requestCodeExecute();
            checkForExecutionResponse.run();

            findViewById(R.id.inputLayout).setVisibility(View.GONE);
            outputTxt.setText("processing...");

        });

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending poll so no runnable fires once the activity is gone; a pause keeps
        // them, so the result still shows when the user comes back.
        runHandler.removeCallbacksAndMessages(null);

    }

    /**
     * The dialog cannot be cancelled; both answers close this screen, and only "Yes" opens the
     * solution video first.
     */
    public void viewSolutionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to see the solution?")
                .setCancelable(false)
                .setNegativeButton("Not right now", (dialog, id) -> {
                    dialog.cancel();
                    finish();
                })
                .setPositiveButton("Yes", (dialog, id) -> {
                    gotoSolutionVideo();
                    finish();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void viewHintDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want a hint?")
                .setCancelable(false)
                .setNegativeButton("Not right now", (dialog, id) -> {
                    dialog.cancel();
                    finish();
                })
                .setPositiveButton("Yes", (dialog, id) -> {
                    gotoCodeHint();
                    finish();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Charges credits through creditManager, then opens the video player with module 0 and lesson
     * -1.
     */
    public void gotoSolutionVideo() {
        if(creditManager!=null)
            creditManager.useCredits(2);
        Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        intent.putExtra("video", solutionVideoName);
        intent.putExtra("module", 0);
        intent.putExtra("lesson", -1);
        startActivity(intent);
        Toast.makeText(getApplicationContext(), "1 credit has been used to show the solution", Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the program's webpage, which is passed along in the intent extra "webpage".
     */
    public void gotoProgramWebpage(){
        Intent intent = new Intent(getApplicationContext(), ProgramWebPageActivity.class);
        intent.putExtra("webpage", programWebPage);
        startActivity(intent);
    }

    /**
     * Both the credit charge and the hint happen before this screen closes.
     */
    public void gotoCodeHint() {
        if(creditManager!=null)
            creditManager.useCredits(2);
        Toast.makeText(getApplicationContext(), "1 credit was used for this hint", Toast.LENGTH_SHORT).show();

        CodeCorrectionManager codeCorrectionManager = new CodeCorrectionManager(getApplicationContext());
        // numOfTests goes down only when a test passes, so index numOfTests - 1 still points at
        // the test that failed.
        codeCorrectionManager.showAICodeHints(script, lessonID, testInput[numOfTests -1], testOutput[numOfTests -1], solutionCode);
        finish();
    }


    /**
     * The reply arrives later on the Volley callback, which only stores results and sets
     * hasResponse; the polling runnables do the display.
     */
    private void requestCodeExecute() {
        if (queue == null) queue = Volley.newRequestQueue(this); //one queue for every run of this screen

        String myFile = null;

        // Programs that touch files (Java importing java.io, Python calling open( even with spaces
        // in between) send the file content saved from earlier runs as "fdata" and load
        // sharedPref, which readJsonStream needs to save a returned file.
        if((codeLanguage.equals("java") && script.contains("import java.io"))
                || (codeLanguage.equals("python") && script.replace(" ","").contains("open("))) {
            sharedPref = getSharedPreferences("files", MODE_PRIVATE);
            myFile = sharedPref.getString("myfile", "");

            // The prefix makes relative file paths resolve in the usercode folder; the os.chdir
            // check keeps reruns from adding it twice.
            if(codeLanguage.equals("python") && !script.contains("os.chdir")){
                script = "import os;os.chdir('usercode');\n" + script;
            }
        }

        final String finalMyfile = myFile;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://compiler.example/compile",
                response -> {
                    Log.d(TAG, response);
                    // Fields are filled before hasResponse is set; if parsing throws, hasResponse
                    // still turns true with whatever fields were read.
                    InputStream targetStream = new ByteArrayInputStream(response.getBytes());
                    try {
                        readJsonStream(targetStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    hasResponse = true;

                }, e -> {

            // With no network response, as on a timeout or lost connection, the caught
            // NullPointerException leaves the status and body empty; the screen then closes.
            String responseBody = "";
            String statusCode = "";
            try {
                statusCode = String.valueOf(e.networkResponse.statusCode);
                responseBody = new String(e.networkResponse.data, "UTF-8");
            } catch (NullPointerException | UnsupportedEncodingException ede) {
                ede.printStackTrace();
            }

            Log.e(TAG, e.toString() + " \n Status: " + statusCode + " \n body: " + responseBody);
            Toast.makeText(getApplicationContext(), "Sorry something went wrong, try again later", Toast.LENGTH_SHORT).show();
            finish();
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Sent as a form-encoded POST body; "fdata" is included only for programs that use
                // files.
                Map<String, String> params = new HashMap<>();
                params.put("language", language + "");
                params.put("code", script);
                params.put("stdin", input);

                if (finalMyfile != null)
                    params.put("fdata", finalMyfile);
                return params;
            }
        };
        // Each attempt waits 5000 ms, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }


    /**
     * Reads one top-level JSON object and keeps only "output", "errors" and "file", skipping any
     * other key; a key that is missing leaves its field unchanged.
     */
    public void readJsonStream(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("output")) {
                    runOutput = reader.nextString();
                } else if (name.equals("errors")) {
                    errors = reader.nextString();
                } else if (name.equals("file")) {
                    String myFile = reader.nextString();
                    // A non-empty file is saved under "myfile" and sent back on the next
                    // file-using run, so a file written by one run is visible to the next.
                    if (!myFile.isEmpty()) {
                        sharedPrefEditor = sharedPref.edit();
                        sharedPrefEditor.putString("myfile", myFile);
                        sharedPrefEditor.apply();
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }
    }

    /**
     * Splits the text into lines with Scanner, writes each back followed by "\n", and turns
     * "public class " into "class " on every line, so "public class Main {" becomes "class Main
     * {"; an empty string gives "".
     */
    public String cleanString(String str){
        Scanner scanner = new Scanner(str);
        StringBuilder cleanedString = new StringBuilder();
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            cleanedString.append(line.replace("public class ", "class "));
            cleanedString.append("\n");
        }
        scanner.close();

        return cleanedString.toString();
    }


}
