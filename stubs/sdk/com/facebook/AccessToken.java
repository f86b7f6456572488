// Stand-in for the Facebook SDK (com.facebook): no account is logged in at start. The Facebook login screen
// is the host's part: LoginManager starts an Intent ("com.facebook.LOGIN", request code 64206) for result,
// and the profile comes back as extras of the result Intent ("id", "first_name", "last_name", "email"; or
// "error" with a message). The Graph "me" request answers from that profile. Written from the app's calls.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final JSONObject profile;

    // profile: the user's Graph fields (id, first_name, last_name, email)
    public AccessToken(JSONObject profile) {
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    // Tokens of the stand-in never expire; logging out drops them.
    public boolean isExpired() {
        return false;
    }

    JSONObject getProfile() {
        return profile;
    }
}
