// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no account is signed in at start.
// The account picker is the host's part: the sign-in Intent goes out, and the account comes back as extras of
// the result Intent ("id", "email", "givenName", "familyName", "photoUrl"); no "id" there means the sign-in
// was cancelled (ApiException, status 12501). Written from the app's calls only.
// The last signed-in account is kept in this app's SharedPreferences ("google_sign_in"), so it is found at
// the next launch.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String PREFS = "google_sign_in";
    private static final int SIGN_IN_CANCELLED = 12501;
    private static final String[] KEYS = {"id", "email", "givenName", "familyName", "photoUrl"};

    // The app's context, taken from the last getClient/getLastSignedInAccount call, since
    // getSignedInAccountFromIntent is given none.
    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = prefs(appContext);
        if (!prefs.contains("id")) return null;
        return new GoogleSignInAccount(prefs.getString("id", null), prefs.getString("email", null),
                prefs.getString("givenName", null), prefs.getString("familyName", null),
                prefs.getString("photoUrl", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("email"), data.getStringExtra("givenName"),
                data.getStringExtra("familyName"), data.getStringExtra("photoUrl"));
        if (appContext != null) {
            SharedPreferences.Editor editor = prefs(appContext).edit().clear();
            for (String key : KEYS) {
                if (data.getStringExtra(key) != null) editor.putString(key, data.getStringExtra(key));
            }
            editor.apply();
        }
        return Tasks.forResult(account);
    }

    static void forget(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
