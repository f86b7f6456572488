// Stand-in for the Facebook SDK (com.facebook): no account is logged in at start. The Facebook login screen
// is the host's part: LoginManager starts an Intent ("com.facebook.LOGIN", request code 64206) for result,
// and the profile comes back as extras of the result Intent ("id", "first_name", "last_name", "email"; or
// "error" with a message). The Graph "me" request answers from that profile. Written from the app's calls.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

// Hands each activity result to the handler registered for its request code.
public final class CallbackManagerImpl implements CallbackManager {
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
