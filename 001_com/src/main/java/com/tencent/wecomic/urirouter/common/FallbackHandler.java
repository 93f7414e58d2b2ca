package com.tencent.wecomic.urirouter.common;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteHandler;
import com.tencent.wecomic.urirouter.core.RouteRequest;

/**
 * Hands a link no scheme handler took to the activity that views it, as the system would: the
 * app's own link filters or another app. Only in RouteRequest.MODE_ANY.
 */
public class FallbackHandler extends RouteHandler {

    @Override
    protected boolean accept(RouteRequest request) {
        // MATCH_DEFAULT_ONLY resolves the way startActivity does, so the activity found here is
        // the one started. MODE_IN_APP requests are never accepted.
        return request.getMode() == RouteRequest.MODE_ANY
                && request.getContext().getPackageManager()
                .resolveActivity(viewIntent(request), PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    @Override
    protected void handleInternal(RouteRequest request, RouteCallback callback) {
        Intent intent = viewIntent(request);
        if (request.isNewTask()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        request.getContext().startActivity(intent);
        callback.onSuccess(request);
    }

    private static Intent viewIntent(RouteRequest request) {
        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUri());
        // accept and handleInternal build the same intent through this method, so what was
        // resolved is what starts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
