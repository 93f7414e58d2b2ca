package com.tencent.wecomic.urirouter.core;

import android.content.Context;

import app.config.Logger;

import com.tencent.wecomic.router.activity.RouteInterceptor;
import com.tencent.wecomic.urirouter.util.PriorityList;

/**
 * Routes a request to the first handler, in priority order, that accepts it and finishes it. A
 * handler that accepts a request but leaves it unfinished (a path it does not know) passes it on
 * to the next one. A request no handler finishes fails with CODE_NOT_FOUND.
 */
public class UriRouter {

    private final Context context;
    private final PriorityList<RouteHandler> handlers = new PriorityList<>();
    private RouteInterceptor interceptor;

    public UriRouter(Context context) {
        // The router keeps the application context, so it holds no activity. That context also
        // stands in for a request without one, which then always opens in a new task.
        this.context = context.getApplicationContext();
    }

    public void addHandler(RouteHandler handler, int priority) {
        handlers.insert(handler, priority);
    }

    /** The interceptor every request passes before any handler sees it. */
    public void setInterceptor(RouteInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void route(RouteRequest request) {
        if (request.getContext() == null) {
            request.setContext(context);
        }
        // Result marks the request done on either outcome. A handler that returns without calling
        // either leaves it open for the next handler.
        Result result = new Result(request.getCallback());
        // The router-wide interceptor runs before any handler, with no intent.
        if (interceptor != null && interceptor.intercept(request, null)) {
            result.onError(request, request.getResultCode());
            return;
        }
        // Handlers are tried in the order PriorityList iterates.
        for (RouteHandler handler : handlers) {
            if (handler.accept(request)) {
                handler.handle(request, result);
                if (result.done) {
                    return;
                }
            }
        }
        // Reached only when no handler finished the request.
        result.onError(request, RouteRequest.CODE_NOT_FOUND);
    }

    private static class Result implements RouteCallback {
        private final RouteCallback callback;
        boolean done;

        Result(RouteCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(RouteRequest request) {
            done = true;
            Logger.info("UriRouter", "Routed " + request);
            if (callback != null) {
                callback.onSuccess(request);
            }
        }

        @Override
        public void onError(RouteRequest request, int resultCode) {
            done = true;
            Logger.warn("UriRouter", "Route failed, code = " + resultCode + ", " + request);
            if (callback != null) {
                callback.onError(request, resultCode);
            }
        }
    }
}
