// Stand-in for Firebase Authentication (com.google.firebase.auth): e-mail accounts kept in memory for the
// life of the process; no account is signed in at start. sendEmailVerification() stands for the user opening
// the mailed link, so the account becomes verified. Tasks complete on the main looper. Written from the
// app's calls only.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private boolean emailVerified;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        emailVerified = true;
        return FirebaseAuth.complete(null, null);
    }
}
