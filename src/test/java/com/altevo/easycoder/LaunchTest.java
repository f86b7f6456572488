/*
 * Launches the app as Android's launcher would and checks that the first screen is the login
 * activity showing a sign-in text containing "Google", then that it moves on to the intro for a
 * new user; texts() collects the visible text for the assertion and the printed line.
 */
package com.altevo.easycoder;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Android's launcher resolves the package's launch intent and starts it (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheLoginScreenThenTheIntroForANewUser() {
        Activity first = AppHost.launch();
        assertTrue(first instanceof LoginActivity);
        StringBuilder shown = new StringBuilder();
        texts(first.getWindow().getDecorView(), shown);
        System.out.println("First screen: " + first.getClass().getSimpleName() + " \"" + first.getTitle() + "\"" + shown);
        assertTrue(shown.toString(), shown.toString().contains("Google"));
        AppHost.next(first, IntroActivity.class);
    }

    /**
     * A depth-first walk of the view tree; it returns before visiting children, so a hidden view's
     * whole subtree is skipped.
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
