package com.tencent.wecomic.urirouter.common;

import android.content.Intent;

import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.router.activity.RouteInterceptor;
import com.tencent.wecomic.urirouter.core.RouteRequest;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FragmentLauncher;

/**
 * Interceptors of the routes to pages that load content from the server (comic, reader, comment,
 * H5 activity).
 */
public class RouteInterceptors {

    /**
     * Stops the request with CODE_NO_NETWORK while there is no network, and with
     * CODE_UNAUTHORIZED after opening the login page when the request needs a logged-in user and
     * there is none.
     */
    public static final RouteInterceptor DEFAULT = new RouteInterceptor() {
        @Override
        public boolean intercept(RouteRequest request, Intent intent) {
            // This is checked first, so an offline request fails with CODE_NO_NETWORK without
            // opening the login page.
            if (!AppUtils.isNetworkAvailable(request.getContext())) {
                request.setResultCode(RouteRequest.CODE_NO_NETWORK);
                return true;
            }
            if (request.isNeedLogin() && !WeComicsApp.getInstance().isLoggedIn()) {
                // The login page opens, but the route itself still ends as failed.
                FragmentLauncher.startFragment(request.getContext(), LoginFragment.class);
                // The code must be set before returning true, because RouteHandler reports
                // request.getResultCode().
                request.setResultCode(RouteRequest.CODE_UNAUTHORIZED);
                return true;
            }
            return false;
        }
    };
}
