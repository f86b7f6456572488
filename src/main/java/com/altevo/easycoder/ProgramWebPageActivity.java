/*
 * Shows a program page from the backend in a JavaScript-enabled WebView, chosen by the webpage
 * extra, with a close button that finishes the activity.
 */
package com.altevo.easycoder;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class ProgramWebPageActivity extends AppCompatActivity {
    WebView myWebView;
    String codeLanguage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String webpage = "";
        if (extras != null && extras.containsKey("webpage")) {
            webpage = extras.getString("webpage");
        } else {
            // finish only schedules closing, so the rest of onCreate still runs with an empty page
            // name.
            finish();
        }
        codeLanguage = "python";

        setContentView(R.layout.doc_reader);
        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);

        String domainSite = getApplicationContext().getSharedPreferences("remote_config", MODE_PRIVATE).getString("main_domain", getString(R.string.defaultBackendDomain));
        String addr = "https://" + domainSite + "/ezcoder/";
        if (codeLanguage.equals("python")) {
            myWebView.loadUrl(addr + "programs/python/" + webpage);
        } else {
            myWebView.loadUrl(addr + "programs/" + webpage);
        }

        findViewById(R.id.closeWebBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.closeWebBtn).setOnClickListener(v -> finish());
    }

}
