/*
 * Holds one process-wide router set by setRouter. getRouter and route throw RuntimeException until
 * a non-null router is set, and setRouter(null) brings back that state.
 */
package com.tencent.wecomic.urirouter.util;

import com.tencent.wecomic.urirouter.core.RouteRequest;
import com.tencent.wecomic.urirouter.core.UriRouter;

/**
 * 路由全局单例
 */
public class UriRouterHolder {

    private static UriRouter router;

    public static void setRouter(UriRouter r) {
        router = r;
    }

    public static UriRouter getRouter() {
        if (router == null) {
            throw new RuntimeException("请先初始化UriRouter");
        }
        return router;
    }

    public static void route(RouteRequest request) {
        getRouter().route(request);
    }
}
