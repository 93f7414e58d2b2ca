/*
 * Base for handlers that claim requests by an exact scheme-and-host prefix. The constructor stores
 * the prefix built by UriUtils.buildPrefix, which lowercases only the scheme, and adds a
 * DefaultInterceptor for every subclass. accept compares the stored prefix with the request's
 * prefix.
 */
package com.tencent.wecomic.urirouter.scheme;

import com.tencent.wecomic.urirouter.common.DefaultInterceptor;
import com.tencent.wecomic.urirouter.core.RouteHandler;
import com.tencent.wecomic.urirouter.core.RouteRequest;
import com.tencent.wecomic.urirouter.util.UriUtils;

public abstract class BaseSchemeHandler extends RouteHandler {

    private String scheme;

    public BaseSchemeHandler(String schemeName, String host) {
        scheme = UriUtils.buildPrefix(schemeName, host);

        // 协议默认处理器
        addInterceptor(new DefaultInterceptor());
    }

    @Override
    public boolean accept(RouteRequest request) {
        return matches(request);
    }

    protected boolean matches(RouteRequest request) {
        return scheme.equals(request.getPrefix());
    }

    @Override
    public String toString() {
        return "SchemeHandler(" + scheme + ")";
    }
}
