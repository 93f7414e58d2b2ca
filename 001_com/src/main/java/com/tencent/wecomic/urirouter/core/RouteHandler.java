package com.tencent.wecomic.urirouter.core;

import android.content.Intent;

import com.tencent.wecomic.router.activity.RouteInterceptor;

import java.util.ArrayList;

/**
 * Handles the requests it accepts. Its interceptors run in the order they were added; the first
 * one that intercepts ends the request with the code it set on the request.
 */
public abstract class RouteHandler {

    private final ArrayList<RouteInterceptor> interceptors = new ArrayList<>();

    /**
     * A null interceptor is ignored. The method returns this for chaining.
     */
    public RouteHandler addInterceptor(RouteInterceptor interceptor) {
        if (interceptor != null) {
            interceptors.add(interceptor);
        }
        return this;
    }

    /**
     * It accepts everything unless overridden. UriRouter calls handle only on a handler that
     * accepts.
     */
    protected boolean accept(RouteRequest request) {
        return true;
    }

    public void handle(RouteRequest request, RouteCallback callback) {
        // The intent is null here. ActivityHandler runs the interceptors with its own intent
        // instead.
        if (!intercepted(request, null, callback)) {
            handleInternal(request, callback);
        }
    }

    protected boolean intercepted(RouteRequest request, Intent intent, RouteCallback callback) {
        for (RouteInterceptor interceptor : interceptors) {
            if (interceptor.intercept(request, intent)) {
                // This reports CODE_ERROR when the interceptor set no code.
                callback.onError(request, request.getResultCode());
                return true;
            }
        }
        return false;
    }

    protected abstract void handleInternal(RouteRequest request, RouteCallback callback);
}
