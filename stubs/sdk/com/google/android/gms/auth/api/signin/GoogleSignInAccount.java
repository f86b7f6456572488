// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no account is signed in at start.
// The account picker is the host's part: the sign-in Intent goes out, and the account comes back as extras of
// the result Intent ("id", "email", "givenName", "familyName", "photoUrl"); no "id" there means the sign-in
// was cancelled (ApiException, status 12501). Written from the app's calls only.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;
    private final String photoUrl;

    GoogleSignInAccount(String id, String email, String givenName, String familyName, String photoUrl) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
