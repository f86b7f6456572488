/*
 * Shows one lesson document from the backend in a WebView with JavaScript on and a bridge object
 * exposed to the page as "Android". A handler polls that bridge's done flag. Once the page sets
 * the flag, the activity returns its module and lesson indexes with a pass result to the caller
 * and closes.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class DocReaderActivity extends AppCompatActivity {

    WebView myWebView;
    String codeLanguage;
    int moduleIndex = 0;
    int lessonIndex = 0;
    Handler handler;
    String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String document = "";

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            document = extras.getString("document");
            moduleIndex = extras.getInt("module");
            lessonIndex = extras.getInt("lesson");
            userID = extras.getString("userID");
        }

        codeLanguage = "python";

        setContentView(R.layout.doc_reader);

        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        WebAppInterface webInterface = new WebAppInterface(this);
        // Set before the bridge is handed to the WebView, so the value is in place before any page
        // loads.
        webInterface.userID = userID;
        myWebView.addJavascriptInterface(webInterface, "Android");

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                "remote_config", Context.MODE_PRIVATE);
        // Reads the same remote_config host setting as CreditManager, with the same bundled
        // default.
        String siteDomain = sharedPref.getString("main_domain", getString(R.string.defaultBackendDomain));

        String mainUrl = "https://" + siteDomain + "/ezcoder/";

        if (codeLanguage.equals("python")) {
            myWebView.loadUrl(mainUrl + "documents/python/" + document + ".html");
        } else {
            myWebView.loadUrl(mainUrl + "documents/" + document + ".html");
        }

        // Poll until the page reports the document as done
        handler = new Handler();
        // Starts 2 s after creation, then checks every 500 ms. Polling stops once done is seen,
        // and setAsComplete then finishes the activity, or when the activity is destroyed.
        final Runnable r = new Runnable() {
            public void run() {
                if (webInterface.done) {
                    setAsComplete(true);
                    webInterface.done = false;
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        };

        handler.postDelayed(r, 2000);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending poll so it cannot run against an activity that is already destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The result code is always RESULT_OK. The outcome travels in the pass extra, and module and
     * lesson are echoed back so the caller can tell which lesson finished.
     */
    public void setAsComplete(boolean result) {
        Intent intent = new Intent();
        intent.putExtra("module", moduleIndex);
        intent.putExtra("lesson", lessonIndex);
        intent.putExtra("pass", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
