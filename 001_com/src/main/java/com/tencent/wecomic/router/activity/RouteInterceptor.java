package com.tencent.wecomic.router.activity;

import android.content.Intent;

import com.tencent.wecomic.urirouter.core.RouteRequest;

/**
 * Receives the request together with the intent already built for it.
 */
public interface RouteInterceptor {
    /**
     * Check if this interceptor intercepts this request.
     *
     * @param request The route request.
     * @param intent  The intent for the request.
     * @return true if the request intercepted by this interceptor, false otherwise.
     */
    boolean intercept(RouteRequest request, Intent intent);
}
