package com.tencent.wecomic.urirouter.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.tencent.wecomic.urirouter.util.UriRouterHolder;

import java.util.Map;

/**
 * Opens a link through the app's URI router:
 * {@code new Router(context, uri).setMode(..).setCallback(..).start()}.
 */
public class Router {

    private final RouteRequest request;

    public Router(Context context, Uri uri) {
        request = new RouteRequest(context, uri);
    }

    public Router(Context context, String uri) {
        // A null string stays null rather than reaching Uri.parse, so a missing link reaches the
        // router instead of throwing here.
        this(context, uri == null ? null : Uri.parse(uri));
    }

    /** RouteRequest.MODE_ANY (default) or RouteRequest.MODE_IN_APP. */
    public Router setMode(int mode) {
        request.setMode(mode);
        return this;
    }

    /** Whether the opened activity starts in a new task. */
    public Router setFlag(boolean newTask) {
        // False still gives a new task when the context is no activity.
        request.setNewTask(newTask);
        return this;
    }

    public Router setNeedLogin(boolean needLogin) {
        request.setNeedLogin(needLogin);
        return this;
    }

    /** Query parameters added to the link; those the link already has are kept. */
    public Router setParams(Map<String, String> params) {
        request.setParams(params);
        return this;
    }

    public Router setCallback(RouteCallback callback) {
        request.setCallback(callback);
        return this;
    }

    public void start() {
        UriRouterHolder.route(request);
    }

    /**
     * Routes the link an activity was started with. It came through the system already, so it
     * is only given to the app's own handlers.
     */
    public static void route(Activity activity, RouteCallback callback) {
        // A launch intent without data gives a null uri.
        new Router(activity, activity.getIntent().getData())
                .setMode(RouteRequest.MODE_IN_APP)
                .setCallback(callback)
                .start();
    }
}
