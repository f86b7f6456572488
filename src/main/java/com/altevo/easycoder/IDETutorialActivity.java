package com.altevo.easycoder;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * The code editor with a short walk-through of its controls. Everything else, including the
 * lesson result (setAsComplete), is IDEActivity's own.
 */
public class IDETutorialActivity extends IDEActivity {

    String[] tutorialSteps = {
            "Write your Python code in the editor at the top of the screen. The description of the exercise is shown above it.",
            "Tap Run to run your code and see its output. Every run uses a credit; your unused credits for today are shown at the top. With a keyboard, Ctrl+R runs the code too.",
            "Swipe left or right across the editor to switch between the toolbar and the hot keys. Hot keys type print( ), brackets, quotes and ':', undo and redo, and move the cursor.",
            "If your program reads input, tap Input and type each value on its own line before you run it. The input() key adds an input call to your code.",
            "Use the + and - zoom buttons, or the volume keys, to make the code bigger or smaller.",
            "That's it! Now try it: run the program in the editor."
    };
    int tutorialStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before IDEActivity.onCreate reads it, so the tutorial is not offered again
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("tutorialRequired", false).apply();
        super.onCreate(savedInstanceState);
        // IDEActivity finishes when the program could not be loaded
        if (!isFinishing()) {
            showTutorialStep();
        }
    }

    //show the current step; each step opens the next one until the user is back in the editor
    public void showTutorialStep() {
        if (tutorialStep >= tutorialSteps.length || isFinishing()) return;
        boolean lastStep = tutorialStep == tutorialSteps.length - 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Tutorial " + (tutorialStep + 1) + "/" + tutorialSteps.length)
                .setMessage(tutorialSteps[tutorialStep])
                .setCancelable(false)
                .setPositiveButton(lastStep ? "Got it" : "Next", (dialog, id) -> {
                    dialog.dismiss();
                    tutorialStep++;
                    showTutorialStep();
                });
        if (!lastStep) {
            builder.setNegativeButton("Skip", (dialog, id) -> dialog.dismiss());
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
