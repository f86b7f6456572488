// Stand-in for the Facebook SDK (com.facebook): no account is logged in at start. The Facebook login screen
// is the host's part: LoginManager starts an Intent ("com.facebook.LOGIN", request code 64206) for result,
// and the profile comes back as extras of the result Intent ("id", "first_name", "last_name", "email"; or
// "error" with a message). The Graph "me" request answers from that profile. Written from the app's calls.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    static final String ACTION_LOGIN = "com.facebook.LOGIN";
    static final int LOGIN_REQUEST_CODE = 64206;
    private static final String[] PROFILE_FIELDS = {"id", "first_name", "last_name", "email"};
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    // Starts the (host's) login screen; its answer reaches the registered callback through
    // CallbackManager.onActivityResult.
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (data != null && data.getStringExtra("error") != null) {
            callback.onError(new FacebookException(data.getStringExtra("error")));
        } else if (resultCode == Activity.RESULT_CANCELED || data == null) {
            callback.onCancel();
        } else if (data.getStringExtra("id") == null) {
            callback.onError(new FacebookException("Login failed: no account in the result"));
        } else {
            JSONObject profile = new JSONObject();
            try {
                for (String field : PROFILE_FIELDS) {
                    if (data.getStringExtra(field) != null) profile.put(field, data.getStringExtra(field));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            AccessToken token = new AccessToken(profile);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
