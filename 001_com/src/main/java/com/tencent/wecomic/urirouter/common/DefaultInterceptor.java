package com.tencent.wecomic.urirouter.common;

import android.content.Intent;

import com.tencent.wecomic.router.activity.RouteInterceptor;
import com.tencent.wecomic.urirouter.core.RouteRequest;
import com.tencent.wecomic.urirouter.util.UriUtils;

/**
 * The interceptor of every scheme handler: adds the request's params to the link (keeping the
 * link's own values), so the page opened for one of the app's schemes receives them. It never
 * stops a request.
 */
public class DefaultInterceptor implements RouteInterceptor {

    @Override
    public boolean intercept(RouteRequest request, Intent intent) {
        request.setUri(UriUtils.appendParams(request.getUri(), request.getParams()));
        // Returning false always lets the later interceptors and the handler run.
        return false;
    }
}
