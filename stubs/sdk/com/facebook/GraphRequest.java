// Stand-in for the Facebook SDK (com.facebook): no account is logged in at start. The Facebook login screen
// is the host's part: LoginManager starts an Intent ("com.facebook.LOGIN", request code 64206) for result,
// and the profile comes back as extras of the result Intent ("id", "first_name", "last_name", "email"; or
// "error" with a message). The Graph "me" request answers from that profile. Written from the app's calls.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    // Answers on the main looper with the requested fields ("fields" parameter) the token's profile has;
    // without a token the answer is null.
    public void executeAsync() {
        JSONObject me = null;
        if (accessToken != null) {
            me = new JSONObject();
            String fields = parameters.getString("fields", "id,first_name,last_name,email");
            for (String field : fields.split(",")) {
                Object value = accessToken.getProfile().opt(field.trim());
                if (value == null) continue;
                try {
                    me.put(field.trim(), value);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        JSONObject object = me;
        GraphResponse response = new GraphResponse(object);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(object, response));
    }
}
