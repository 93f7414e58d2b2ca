/*
 * Routes the listed page paths to IALBaseActivity, either directly or with the default route
 * interceptors added first; LinkSchemeHandler reuses the same path table under another scheme and
 * host.
 */
package com.tencent.wecomic.urirouter.scheme;

import com.tencent.wecomic.base.IALBaseActivity;
import com.tencent.wecomic.router.activity.ActivityRouteHandler;
import com.tencent.wecomic.urirouter.common.RouteInterceptors;
import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteHandler;
import com.tencent.wecomic.urirouter.core.RouteRequest;

public class IalSchemeHandler extends BaseSchemeHandler {

    public IalSchemeHandler() {
        this("ial", "toonapp");
    }

    public IalSchemeHandler(String scheme, String host) {
        super(scheme, host);
    }

    /**
     * Paths outside both case groups fall through the switch without calling handle, so callback
     * is not invoked here for them.
     */
    @Override
    protected void handleInternal(RouteRequest request, RouteCallback callback) {
        switch (request.getUri().getPath()) {
            case "/page/home":
            case "/page/inbox":
            case "/page/daily":
            case "/page/collection":
            case "/page/myCoins":
                new ActivityRouteHandler(IALBaseActivity.class).handle(request, callback);
                break;
            case "/page/comic":
            case "/page/comment":
            case "/page/h5activity":
            case "/page/reader":
                // A new handler per request keeps the added interceptor from piling up on a shared
                // instance.
                RouteHandler handler = new ActivityRouteHandler(IALBaseActivity.class);
                handler.addInterceptor(RouteInterceptors.DEFAULT);
                handler.handle(request, callback);
                break;
        }
    }
}
