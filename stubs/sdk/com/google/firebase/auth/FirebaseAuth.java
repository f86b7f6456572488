// Stand-in for Firebase Authentication (com.google.firebase.auth): e-mail accounts kept in memory for the
// life of the process; no account is signed in at start. sendEmailVerification() stands for the user opening
// the mailed link, so the account becomes verified. Tasks complete on the main looper. Written from the
// app's calls only.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    static final String BAD_EMAIL = "The email address is badly formatted.";
    static final String EMAIL_IN_USE = "The email address is already in use by another account.";
    static final String WEAK_PASSWORD = "The given password is invalid. [ Password should be at least 6 characters ]";
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";

    private static FirebaseAuth instance;

    // accounts by lower-case e-mail address
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    // A new account is signed in at once and is not yet verified.
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) return complete(null, BAD_EMAIL);
        if (users.containsKey(key)) return complete(null, EMAIL_IN_USE);
        if (password.length() < 6) return complete(null, WEAK_PASSWORD);
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28),
                email.trim());
        users.put(key, user);
        passwords.put(key, password);
        currentUser = user;
        return complete(new AuthResult(user), null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) return complete(null, BAD_EMAIL);
        if (!users.containsKey(key)) return complete(null, NO_USER);
        if (!passwords.get(key).equals(password)) return complete(null, WRONG_PASSWORD);
        currentUser = users.get(key);
        return complete(new AuthResult(currentUser), null);
    }

    // Nothing is mailed here; only an address with an account succeeds.
    public Task<Void> sendPasswordResetEmail(String email) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) return complete(null, BAD_EMAIL);
        if (!users.containsKey(key)) return complete(null, NO_USER);
        return complete(null, null);
    }

    // A Task that completes on the main looper: with the result, or failed with the error message.
    static <T> Task<T> complete(T result, String error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(new Exception(error));
        });
        return source.getTask();
    }
}
