/*
 * Builds the router with the built-in handlers, each registered with a priority: 300 for page
 * links, 200 for ial, 150 for link and 100 for web links, 0 for the fallback and -100 for the
 * forbidden handler. It then installs the default interceptors. The link and web-link handlers
 * both accept https links for the link host and differ only in the priority given here.
 */
package com.tencent.wecomic.urirouter.scheme;

import android.content.Context;

import com.tencent.wecomic.urirouter.common.FallbackHandler;
import com.tencent.wecomic.urirouter.common.ForbiddenHandler;
import com.tencent.wecomic.urirouter.core.UriRouter;
import com.tencent.wecomic.urirouter.interceptor.DefaultInterceptors;

/**
 * 内置协议
 */
public class DefaultUriRouter extends UriRouter {

    public DefaultUriRouter(Context context) {
        super(context);

        addHandler(new PageSchemeHandler(), 300);
        addHandler(new IalSchemeHandler(), 200);
        addHandler(new LinkSchemeHandler(), 150);
        addHandler(new WebLinkSchemeHandler(), 100);

        addHandler(new FallbackHandler(), 0);
        addHandler(new ForbiddenHandler(), -100);

        setInterceptor(DefaultInterceptors.DEFAULT);
    }
}
