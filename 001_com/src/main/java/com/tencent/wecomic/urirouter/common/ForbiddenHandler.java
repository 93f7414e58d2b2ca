package com.tencent.wecomic.urirouter.common;

import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteHandler;
import com.tencent.wecomic.urirouter.core.RouteRequest;

/**
 * The last handler: refuses every request that no handler above finished, with CODE_NOT_FOUND, so
 * the caller can handle the link itself (web pages' own "wecomics" links).
 */
public class ForbiddenHandler extends RouteHandler {

    /**
     * It accepts every request and ends it, so any handler after it never runs.
     */
    @Override
    protected void handleInternal(RouteRequest request, RouteCallback callback) {
        callback.onError(request, RouteRequest.CODE_NOT_FOUND);
    }
}
