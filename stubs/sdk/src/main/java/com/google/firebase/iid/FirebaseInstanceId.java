// Stand-in for Firebase Instance ID: the push token is an id generated and stored on this device.
package com.google.firebase.iid;

import android.app.ActivityThread;

import com.google.android.gms.tasks.Task;

import stubs.StoredIds;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token is kept in the running application's storage, as the real one is. */
    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(new InstanceIdResult(StoredIds.get(ActivityThread.currentApplication(), "push_token")));
    }
}
