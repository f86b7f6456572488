// Stand-in for Firebase Authentication (com.google.firebase.auth): e-mail accounts kept in memory for the
// life of the process; no account is signed in at start. sendEmailVerification() stands for the user opening
// the mailed link, so the account becomes verified. Tasks complete on the main looper. Written from the
// app's calls only.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
