package com.tencent.wecomic.router.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteHandler;
import com.tencent.wecomic.urirouter.core.RouteRequest;

/**
 * Opens a request by starting the activity of the intent that createIntent builds for it. Its
 * interceptors see that intent before it starts; a null intent fails with CODE_BAD_REQUEST.
 */
public abstract class ActivityHandler extends RouteHandler {

    protected abstract Intent createIntent(RouteRequest request);

    @Override
    public void handle(RouteRequest request, RouteCallback callback) {
        // This skips the intent-less interception of RouteHandler.handle, so each interceptor runs
        // once, with the intent.
        handleInternal(request, callback);
    }

    @Override
    protected void handleInternal(RouteRequest request, RouteCallback callback) {
        Intent intent = createIntent(request);
        if (intent == null) {
            callback.onError(request, RouteRequest.CODE_BAD_REQUEST);
            return;
        }
        // Interceptors see the intent before the new-task flag is added.
        if (intercepted(request, intent, callback)) {
            return;
        }
        if (request.isNewTask()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            request.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity matched the intent. onSuccess is reported only after startActivity has
            // returned.
            callback.onError(request, RouteRequest.CODE_NOT_FOUND);
            return;
        }
        callback.onSuccess(request);
    }
}
