// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no account is signed in at start.
// The account picker is the host's part: the sign-in Intent goes out, and the account comes back as extras of
// the result Intent ("id", "email", "givenName", "familyName", "photoUrl"); no "id" there means the sign-in
// was cancelled (ApiException, status 12501). Written from the app's calls only.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
