package com.tencent.wecomic.urirouter.core;

/**
 * Result of a route request: onSuccess once a page was opened, onError with a result code
 * (RouteRequest.CODE_*) otherwise.
 */
public interface RouteCallback {
    /**
     * UriRouter wraps this callback, so a null one is allowed.
     */
    void onSuccess(RouteRequest request);

    void onError(RouteRequest request, int resultCode);
}
