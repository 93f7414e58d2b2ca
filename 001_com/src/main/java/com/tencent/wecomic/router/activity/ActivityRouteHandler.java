/*
 * Route handler that opens a fixed Activity. createIntent builds an explicit Intent from the
 * request's context to activityClass and sets the request URI as its data, and toString names the
 * target class.
 */
package com.tencent.wecomic.router.activity;

import android.app.Activity;
import android.content.Intent;

import com.tencent.wecomic.urirouter.core.RouteRequest;

public class ActivityRouteHandler extends ActivityHandler {
    protected final Class<? extends Activity> activityClass;

    public ActivityRouteHandler(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    @Override
    protected Intent createIntent(RouteRequest request) {
        Intent intent = new Intent(request.getContext(), activityClass);
        intent.setData(request.getUri());
        return intent;
    }

    @Override
    public String toString() {
        return "ActivityHandler (" + activityClass.getSimpleName() + ")";
    }
}
