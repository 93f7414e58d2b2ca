// Stand-in for the Facebook SDK's activity-result router: no Facebook screen ever returns here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    private CallbackManager() {
    }

    /**
     * Always false, whereas the Facebook SDK's manager returns true for a result that a registered
     * callback handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
