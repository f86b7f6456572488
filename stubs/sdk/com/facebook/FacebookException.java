// Stand-in for the Facebook SDK (com.facebook): no account is logged in at start. The Facebook login screen
// is the host's part: LoginManager starts an Intent ("com.facebook.LOGIN", request code 64206) for result,
// and the profile comes back as extras of the result Intent ("id", "first_name", "last_name", "email"; or
// "error" with a message). The Graph "me" request answers from that profile. Written from the app's calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
