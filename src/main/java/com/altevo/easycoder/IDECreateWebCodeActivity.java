/*
 * Turns the inherited code editor into a three-pane web editor. HTML goes in the inherited editor
 * WebView, and CSS and JS go in two more WebViews that load the same Ace page; a fourth WebView
 * shows the rendered result. Tab selection swaps the visible pane and records it in currentView,
 * which the hotkey buttons send editor commands to. Choosing "Web View" reads all three editors
 * through their JavaScript interfaces, posts them to a server that answers with a site name, loads
 * that page into the preview, pipes its console output into consoleText, then autosaves. Autosave
 * keeps each part in preferences under "html", "css" and "js", escaped so it can be spliced back
 * into javascript: setValue calls; disk files join the three parts with "///~".
 */
package com.altevo.easycoder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Relies on the parent for myWebView, webInterface, codeAutoSave, toolbar, the hotkey rows and the
 * swipe coordinates, and adds the CSS, JS and preview panes on top of them.
 */
public class IDECreateWebCodeActivity extends IDECreateCodeActivity implements SavedFileFragment.OnListFragmentInteractionListener {

    /**
     * currentView is the pane that hotkey and zoom clicks are sent to; it starts as the preview
     * and is reassigned on every tab change.
     */
    WebView myWebViewer, myCssViewer, myJsViewer, currentView;
    /**
     * Each interface is registered as "Android" in its own editor page, so getCode returns the
     * text of that editor only.
     */
    WebAppInterface webInterfaceCSS, webInterfaceJS;
    /**
     * The last CSS and JS text read by autosave or the Web View tab; saving and generateSite use
     * these fields rather than reading the editors again.
     */
    String codeCSS = "", codeJS = "";

    /**
     * One queue is built with the application context and reused for every generateSite request.
     */
    RequestQueue queue;
    String TAG = "IDEWebCode";

    Button viewConsoleBtn;

    /**
     * Mirrors the visibility of consoleText and is kept in step only by toggleConsole.
     */
    boolean consoleIsVisible = false;
    TextView consoleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        executionMode = "create";
        // Not python: the python IDE's autosave (onPause, loadWebConfig) keeps out of the web editors
        codeLanguage = "web";

        // Must exist before any tab selection, since choosing Web View adds a request to it.
        queue = Volley.newRequestQueue(getApplicationContext());

        //setup second view for webpage viewer
        myWebViewer = findViewById(R.id.webview2);
        // JavaScript is enabled so that the scripts of the rendered page run in the preview.
        myWebViewer.getSettings().setJavaScriptEnabled(true);

        myWebViewer.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the page title, but a title longer than 30 characters is swapped for a
                // generic label. A 45-character title shows "Web Document", while a 12-character
                // one shows as is.
                infoText.setText(view.getTitle());
                if (infoText.getText().length() > 30) {
                    infoText.setText("Web Document");
                }
            }
        });

        /**
         * Setup webviewrs for the web code portions
         */
        //css code viewer
        myCssViewer = findViewById(R.id.webview3);
        myCssViewer.getSettings().setJavaScriptEnabled(true);

        // The CSS editor loads the same Ace page as the HTML editor, with its own interface object
        // so that its text is read separately.
        webInterfaceCSS = new WebAppInterface(this);
        myCssViewer.addJavascriptInterface(webInterfaceCSS, "Android");
        myCssViewer.loadUrl("https://" + domainSite + "/ace/ezide.php");
        // Once the Ace page finishes loading, this sets the CSS mode and restores the autosaved
        // "css" text; setting either earlier would act on a page not yet ready.
        myCssViewer.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                loadWebConfig(view, "css");
            }
        });

        //js code viewer
        myJsViewer = findViewById(R.id.webview4);
        myJsViewer.getSettings().setJavaScriptEnabled(true);

        webInterfaceJS = new WebAppInterface(this);
        myJsViewer.addJavascriptInterface(webInterfaceJS, "Android");
        myJsViewer.loadUrl("https://" + domainSite + "/ace/ezide.php");
        // Same as the CSS pane, but restores the "js" entry and uses Ace's js mode.
        myJsViewer.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                loadWebConfig(view, "js");
            }
        });

        //tabLayout
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText("HTML"));
        tabLayout.addTab(tabLayout.newTab().setText("CSS"));
        tabLayout.addTab(tabLayout.newTab().setText("JS"));
        tabLayout.addTab(tabLayout.newTab().setText("Web View"));

        //set default current code view
        currentView = myWebViewer;

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the Web View tab renders. Every other tab shows an editor and hides the
                // preview, console and toolbar.
                if (tab.getText() != null && tab.getText().toString().equals("Web View")) {
                    //save the codes
                    code = webInterface.getCode();
                    codeCSS = webInterfaceCSS.getCode();
                    codeJS = webInterfaceJS.getCode();

                    //generate webpage
                    generateSite();

                    myCssViewer.setVisibility(View.GONE);
                    myWebView.setVisibility(View.GONE);
                    myJsViewer.setVisibility(View.GONE);
                    // Shows the raw HTML at once. The asynchronous generateSite response later
                    // loads the server-built page over it.
                    myWebViewer.loadData(code, "text/html", "UTF-8");
                    myWebViewer.setVisibility(View.VISIBLE);

                    currentView = myWebViewer;
                    toolbar.setVisibility(View.VISIBLE);

                    //automatically save the work
                    autosave();

                } else {

                    // Any tab that is neither CSS nor JS, which leaves HTML, falls through to
                    // showing the inherited editor.
                    if (tab.getText() != null && tab.getText().toString().equals("CSS")) {
                        myCssViewer.setVisibility(View.VISIBLE);
                        myJsViewer.setVisibility(View.GONE);
                        myWebView.setVisibility(View.GONE);
                        currentView = myCssViewer;
                    } else if (tab.getText() != null && tab.getText().toString().equals("JS")) {
                        myJsViewer.setVisibility(View.VISIBLE);
                        myCssViewer.setVisibility(View.GONE);
                        myWebView.setVisibility(View.GONE);
                        currentView = myJsViewer;
                    } else {
                        myWebView.setVisibility(View.VISIBLE);
                        myCssViewer.setVisibility(View.GONE);
                        myJsViewer.setVisibility(View.GONE);
                        currentView = myWebView;
                    }

                    myWebViewer.setVisibility(View.GONE);
                    // The console is hidden whenever an editor tab is shown, so returning to the
                    // preview starts with it closed.
                    toggleConsole(false);
                    toolbar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.setVisibility(View.VISIBLE);

        //setup toolbar
        toolbar.setVisibility(View.GONE);

        // Hotkey row 1 is shown first, and isHotKeys1On records it so the swipe listener knows
        // which row to swap to.
        hotKeys1.setVisibility(View.VISIBLE);
        isHotKeys1On = true;

        findViewById(R.id.inputBtn).setVisibility(View.GONE);

        /**
         * Set up console viewer
         */
        consoleText = findViewById(R.id.consoleText);
        // The run button is reused as the console toggle, and its label always shows the action a
        // click will take.
        viewConsoleBtn = findViewById(R.id.runBtn);
        viewConsoleBtn.setText("View Console");
        viewConsoleBtn.setOnClickListener(v -> toggleConsole(!consoleIsVisible));

        //set the specific keys
        ((Button) findViewById(R.id.key8)).setText("tab");
        ((Button) findViewById(R.id.key9)).setText("<");
        ((Button) findViewById(R.id.key10)).setText(">");
        ((Button) findViewById(R.id.key11)).setText("=");
        ((Button) findViewById(R.id.key12)).setText("\"");
        ((Button) findViewById(R.id.key13)).setText("{");


        /**
         * Make sure hotkeys are enabled for all the web code viewer
         */
        View.OnTouchListener slideKeyboardListener = new View.OnTouchListener(){

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        x2 = event.getX();
                        float deltaX = x2 - x1;
                        y2 = event.getY();
                        float deltaY = y2 - y1;
                        if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaY) < MIN_DISTANCE * 2) {
                            if (isHotKeys1On) {
                                //change hotkeys
                                hotKeys1.setVisibility(View.GONE);
                                hotKeys2.setVisibility(View.VISIBLE);

                                isHotKeys1On = false;
                                isHotKeys2On = true;
                            } else {
                                //change hotkeys
                                hotKeys1.setVisibility(View.VISIBLE);
                                hotKeys2.setVisibility(View.GONE);

                                isHotKeys1On = true;
                                isHotKeys2On = false;
                            }
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so the WebView still scrolls and
                // places the cursor.
                return false;
            }

        };

        // Only the three editor panes get the swipe listener; the preview does not.
        myWebView.setOnTouchListener(slideKeyboardListener);
        myCssViewer.setOnTouchListener(slideKeyboardListener);
        myJsViewer.setOnTouchListener(slideKeyboardListener);

        findViewById(R.id.unusedCreditsText).setVisibility(View.INVISIBLE);



        // An informational dialog is shown on every creation of this activity, and Ok only
        // dismisses it.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage("This is an experimental Web Development environment. If you encounter any errors or bugs," +
                " please report it to support@mail.example");
        alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
                    dialog.dismiss();
                });

        alertBuilder.create().show();
    }

    /**
     * A single switch for the console and its button, so the flag, the visibility and the label
     * cannot drift apart.
     */
    public void toggleConsole(boolean isVisible) {
        if (isVisible) {
            consoleText.setVisibility(View.VISIBLE);
            consoleIsVisible = true;
            viewConsoleBtn.setText("Hide Console");
        } else {
            // INVISIBLE rather than GONE, so the console keeps its layout space while hidden.
            consoleText.setVisibility(View.INVISIBLE);
            consoleIsVisible = false;
            viewConsoleBtn.setText("View Console");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        //save the code
        autosave();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ide_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        invalidateOptionsMenu();

        //hide some menu items
        menu.findItem(R.id.openFile).setVisible(false);
        menu.findItem(R.id.saveFile).setVisible(false);
        menu.findItem(R.id.addClass).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.saveFile:
                autosave();
                // The file holds HTML, CSS and JS in that order, split by "///~". For example,
                // "<p>", "p{}" and empty JS give "<p>///~p{}///~". The autosave above refreshes
                // the fields first.
                String codeContent = code + "///~" + codeCSS + "///~" + codeJS;

                //check your write perms
                checkWritePermission();
                // The stored title is offered as the file name, with "MyWebProject" used when no
                // title is stored.
                saveFile(codeAutoSave.getString("title", "MyWebProject"), codeContent, getPublicEZStorageDir());
                return true;
            case R.id.openFile:
                //check for storage permission
                checkWritePermission();
                // The file list fragment is added without a container, and
                // onListFragmentInteraction removes it after the user picks a file.
                fragment = new SavedFileFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(fragment, "FRAG")
                        .commit();
                return true;
            case R.id.newProject:
                loadWebTemplate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void loadWebConfig(WebView webView) {
        super.loadWebConfig(webView);

        //get old code if exists
        String oldCode = codeAutoSave.getString("html", "null");
        oldCode = oldCode.replace("\n", "\\n");
        webView.loadUrl("javascript:editor.session.setMode(\"ace/mode/html\");");

        infoText.setText("Web Document");

        if (!oldCode.equals("null")) {
            webView.loadUrl("javascript:editor.session.setValue(\"" + oldCode + "\");");
        } else {
            loadWebTemplate();
        }
    }

    /**
     * This overload serves the CSS and JS panes. It has no template fallback, so a "null" entry
     * leaves the editor as the page loaded it; loadWebTemplate fills all three panes itself.
     */
    public void loadWebConfig(WebView webView, String mode) {
        super.loadWebConfig(webView);

        //get old code if exists
        String oldCode = codeAutoSave.getString(mode, "null");
        oldCode = oldCode.replace("\n", "\\n");
        webView.loadUrl("javascript:editor.session.setMode(\"ace/mode/" + mode + "\");");

        infoText.setText("Web Document");

        if (!oldCode.equals("null")) {
            webView.loadUrl("javascript:editor.session.setValue(\"" + oldCode + "\");");
        }
    }

    public void loadWebTemplate() {
        // The template is written with JavaScript escapes (\\n, \\\") already in the Java string.
        // Inside setValue's double-quoted literal, these become real newlines and quotes in the
        // editor.
        String codeT = "" +
                "<!DOCTYPE html>\\n" +
                "<html>\\n" +
                "   <head>\\n" +
                "      <link rel=\\\"stylesheet\\\" href=\\\"styles.css\\\">\\n" +
                "   </head>\\n" +
                "   <body>\\n" +
                "\\n" +
                "\\n" +
                "\\n" +
                "      <script src=\\\"jscript.js\\\" charset=\\\"utf-8\\\"></script>\\n" +
                "   </body>\\n" +
                "</html>";

        myWebView.loadUrl("javascript:editor.session.setValue(\"" + codeT + "\");");

        codeT = "/* styles.css */\\n\\n";
        myCssViewer.loadUrl("javascript:editor.session.setValue(\"" + codeT + "\");");
        codeT = "// jscript.js \\n\\n";
        myJsViewer.loadUrl("javascript:editor.session.setValue(\"" + codeT + "\");");

        // All three parts are reset to the "null" sentinel and the title to a default, so a later
        // load does not bring back the previous project.
        codeAutoSaveEditor.putString("title", "MyWebCode.html");
        codeAutoSaveEditor.putString("html", "null");
        codeAutoSaveEditor.putString("css", "null");
        codeAutoSaveEditor.putString("js", "null");
        codeAutoSaveEditor.commit();
    }

    @Override
    public void saveFile(String userFileName, final String contentToSave, String dirLocation) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Project Name");

        //create an editText to name the file
        final EditText nameFile = new EditText(this);
        nameFile.setInputType(InputType.TYPE_CLASS_TEXT);
        // The typed name is capped at 25 characters.
        nameFile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        nameFile.setGravity(Gravity.CENTER_HORIZONTAL);
        nameFile.setText(userFileName);
        alertBuilder.setView(nameFile);

        alertBuilder.setPositiveButton("Save", (dialog, which) -> {
            //get the msg typed in the editText
            String fileName = nameFile.getText().toString().replace(" ", "");
            if (!fileName.endsWith(".web")) {
                fileName += ".web";
            }
            File fileToSave = new File(dirLocation + "/" + fileName);
            try {

                // An existing file under a new name reopens the dialog, prefilled with that name.
                // Pressing Save again with the name unchanged then matches userFileName and falls
                // to the overwrite branch.
                if (fileToSave.exists() && !userFileName.equals(fileName)) {
                    Toast.makeText(getApplicationContext(), "Are you sure you want to over-write " + fileName, Toast.LENGTH_SHORT).show();
                    //save it recursively
                    saveFile(fileName, contentToSave, dirLocation);
                } else {

                    if (!fileToSave.exists()) {
                        //create the file, and save into it accordingly [only if the files doesn't exist]
                        fileToSave.createNewFile();
                    }

                    BufferedWriter writer = new BufferedWriter(new FileWriter(fileToSave));
                    //save the contents, with backslashes doubled on disk as readTextFromFile expects when the project is opened
                    writer.write(contentToSave.replace("\\", "\\\\"));
                    writer.close();

                    //set new file name as current project
                    codeAutoSaveEditor.putString("title", fileName);
                    codeAutoSaveEditor.commit();

                    Log.d("saveF", "Saving:" + "\n" + contentToSave);
                    Toast.makeText(getApplicationContext(), "file saved", Toast.LENGTH_SHORT).show();
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "Failed to save the file. If you just gave write permission, TRY AGAIN", Toast.LENGTH_LONG).show();
            }
        });
        alertBuilder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        alertBuilder.show();
    }

    //auto-save
    public void autosave() {
        // Reads the live text of all three editors through their JavaScript interfaces.
        code = webInterface.getCode();
        codeCSS = webInterfaceCSS.getCode();
        codeJS = webInterfaceJS.getCode();

        // Nothing is written unless all three reads return text; otherwise the previously stored
        // values stay.
        if (code != null && codeJS != null && codeCSS != null) {
            //sanitize the code, by doubling backslashes and then replacing all double quotes with it's slash equivalent
            codeAutoSaveEditor.putString("html", code.replace("\\", "\\\\").replace("\"", "\\\""));
            codeAutoSaveEditor.putString("css", codeCSS.replace("\\", "\\\\").replace("\"", "\\\""));
            codeAutoSaveEditor.putString("js", codeJS.replace("\\", "\\\\").replace("\"", "\\\""));
            codeAutoSaveEditor.commit();
        }
    }

    @Override
    public void onListFragmentInteraction(File fileInteracted, boolean delete) {
        try {
            if (delete) {
                AlertDialog.Builder alertDB = new AlertDialog.Builder(this);
                alertDB.setMessage("You can't undo this action")
                        .setTitle("Delete " + fileInteracted.getName() + "?")
                        .setPositiveButton("Delete", (dialog, which) -> {
                            //delete the file
                            if (fileInteracted.delete()) {
                                Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {

                        });
                alertDB.create().show();
            } else {

                String fileContents = readTextFromFile(fileInteracted);

                codeAutoSaveEditor.putString("title", fileInteracted.getName());
                codeAutoSaveEditor.commit();

                // A file without the separator only changes the title and leaves the editors
                // untouched.
                if (fileContents.contains("///~")) {
                    //load the web code into the editors, keeping empty trailing parts
                    String[] codes = fileContents.split("///~", -1);
                    myWebView.loadUrl("javascript:editor.session.setValue(\"" + codes[0] + "\");");
                    myCssViewer.loadUrl("javascript:editor.session.setValue(\"" + codes[1] + "\");");
                    myJsViewer.loadUrl("javascript:editor.session.setValue(\"" + codes[2] + "\");");
                }
            }

        } catch (IOException ix) {
            ix.printStackTrace();
        }

        // The fragment is removed after either branch and after a read error. The delete dialog is
        // not waited for.
        getSupportFragmentManager().beginTransaction()
                .remove(fragment)
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.key8:
                // The tab key inserts three spaces rather than a tab character.
                currentView.loadUrl("javascript:sendKey('   ');");
                break;
            case R.id.key9:
                currentView.loadUrl("javascript:sendKey('<');");
                break;
            case R.id.key10:
                currentView.loadUrl("javascript:sendKey('>');");
                break;
            case R.id.key11:
                currentView.loadUrl("javascript:sendKey('=');");
                break;
            case R.id.key12:
                currentView.loadUrl("javascript:sendKey('\"');");
                break;
            case R.id.key13:
                currentView.loadUrl("javascript:sendKey('{');");
                break;
            case R.id.key1:
                currentView.loadUrl("javascript:editor.undo();");
                break;
            case R.id.key2:
                currentView.loadUrl("javascript:editor.redo();");
                break;
            case R.id.key3:
                currentView.loadUrl("javascript:editor.navigateUp();");
                break;
            case R.id.key4:
                currentView.loadUrl("javascript:editor.navigateDown();");
                break;
            case R.id.key5:
                currentView.loadUrl("javascript:editor.navigateLeft();");
                break;
            case R.id.key6:
                currentView.loadUrl("javascript:editor.navigateRight();");
                break;
            case R.id.zoomInBtn:
                // The zoom buttons call the page's pageZoom with +1 or -1.
                currentView.loadUrl("javascript:pageZoom(1);");
                break;
            case R.id.zoomOutBtn:
                currentView.loadUrl("javascript:pageZoom(-1);");
                break;
            default:
                break;
        }
    }

    /**
     * Loads the ace webpage.
     */
    @Override
    public void loadWebPage(String url) {
        myWebView.loadUrl("https://" + domainSite + "/ace/ezide.php");
    }

    /**
     * Sending a post request to generate a site.
     */
    public void generateSite() {
        // Posts the three parts as form fields f_html, f_css and f_js. The response body is
        // treated as the name of the generated site under the server's sites path.
        String url = "http://203.0.113.10/site";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, response);

                    //load the site after fetching it
                    myWebViewer.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                            Log.d("WebView", consoleMessage.message());

                            //add the message to the consoleText
                            consoleText.setText(consoleText.getText() + "\n" + consoleMessage.message());

                            return true;
                        }
                    });
                    myWebViewer.loadUrl("http://203.0.113.10/sites/" + response);

                },
                error -> Log.e(TAG, error.toString())
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("f_html", code);
                params.put("f_css", codeCSS);
                params.put("f_js", codeJS);

                return params;
            }
        };
        queue.add(postRequest);
    }

    @Override
    protected void onDestroy() {
        // After the parent's teardown, the CSS and JS editor WebViews are destroyed to release
        // them.
        super.onDestroy();
        myCssViewer.destroy();
        myJsViewer.destroy();
    }
}
