package com.tencent.wecomic.urirouter.interceptor;

import android.content.Intent;

import com.tencent.wecomic.router.activity.RouteInterceptor;
import com.tencent.wecomic.urirouter.core.RouteRequest;

/**
 * The interceptor of the whole router.
 */
public class DefaultInterceptors {

    /**
     * Stops a request without a link or without a scheme with CODE_BAD_REQUEST, so that the
     * handlers always see a scheme.
     */
    public static final RouteInterceptor DEFAULT = new RouteInterceptor() {
        @Override
        public boolean intercept(RouteRequest request, Intent intent) {
            // A relative link such as "comic/3" parses without a scheme and is refused here. The
            // prefix the handlers match needs a scheme.
            if (request.getUri() == null || request.getUri().getScheme() == null) {
                request.setResultCode(RouteRequest.CODE_BAD_REQUEST);
                return true;
            }
            return false;
        }
    };
}
