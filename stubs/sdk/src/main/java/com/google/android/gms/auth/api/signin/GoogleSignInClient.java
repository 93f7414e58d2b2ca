// Stand-in for Google Sign-In's client: there is no signed-in account to sign out of.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    /** Action of the sign-in screen's intent; no activity of this device answers it. */
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        // Matched only within this app, so starting it throws ActivityNotFoundException unless an
        // activity here takes the action. Google's intent opens its sign-in screen.
        return new Intent(ACTION_SIGN_IN).setPackage(context.getPackageName());
    }

    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
