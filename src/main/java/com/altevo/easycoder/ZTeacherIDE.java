/*
 * Teacher version of the code editor screen. It hides the top banner, removes the ad listener and
 * sets the execution mode to "teach". The first tap on the info text clears the editor and
 * relabels it.
 */
package com.altevo.easycoder;

import android.os.Bundle;
import android.view.View;

public class ZTeacherIDE extends IDECreateCodeActivity {

    boolean initial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.topBanner).setVisibility(View.GONE);
        //remove ad listener
        mAdView.setAdListener(null);

        infoText.setOnClickListener(v -> {
            // The flag is cleared after the first tap, so later taps leave the editor content
            // untouched.
            if(initial){
                myWebView.loadUrl("javascript:editor.session.setValue(\"\\n\");");
                infoText.setText("Java Program");
                initial = false;
            }
        });
        //change execution mode to teach
        executionMode = "teach";
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

}
