// Stand-in for Facebook Login: there is no Facebook service here, so every login ends cancelled.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored, whereas the Facebook SDK delivers the login result
        // through it from onActivityResult.
        this.callback = callback;
    }

    public void logOut() {
    }

    /** The registered callback hears, on the main thread, that the login was cancelled. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        if (cb != null) {
            main.post(cb::onCancel);
        }
    }
}
