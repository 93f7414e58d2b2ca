/*
 * Dispatches page-scheme links by URI path to one of three kinds of target. The first is
 * IALBaseActivity, opened directly or behind the default route interceptors. The second is a
 * single fragment through FragmentRouteHandler, and the third is a web page through
 * H5RouteHandler. Some paths rewrite the request URI before handing it on, either by renaming the
 * path or by adding a _tab_index query parameter, so the target reads the changed URI. Any path
 * not listed leaves the request unhandled by this method.
 */
package com.tencent.wecomic.urirouter.scheme;

import com.tencent.wecomic.base.IALBaseActivity;
import com.tencent.wecomic.fragments.DailyFragment;
import com.tencent.wecomic.fragments.GenresFragment;
import com.tencent.wecomic.fragments.InboxFragment;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.ModuleFragment;
import com.tencent.wecomic.fragments.PointsFragment;
import com.tencent.wecomic.fragments.ProfileEditFragment;
import com.tencent.wecomic.ranking.RanksFragment;
import com.tencent.wecomic.router.activity.ActivityRouteHandler;
import com.tencent.wecomic.router.activity.FragmentRouteHandler;
import com.tencent.wecomic.router.activity.H5RouteHandler;
import com.tencent.wecomic.coins.CoinsFragment;
import com.tencent.wecomic.setting.testing.SettingsFragment;
import com.tencent.wecomic.urirouter.common.RouteInterceptors;
import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteHandler;
import com.tencent.wecomic.urirouter.core.RouteRequest;
import com.tencent.wecomic.urirouter.util.UriUtils;

import java.util.HashMap;

public class PageSchemeHandler extends BaseSchemeHandler {

    public PageSchemeHandler() {
        super("toonapp", "page");
    }

    /**
     * A new route handler is created for every request, so nothing is cached between calls; the
     * switch matches the full path exactly, including case and any trailing slash.
     */
    @Override
    protected void handleInternal(RouteRequest request, RouteCallback callback) {
        switch (request.getUri().getPath()) {
            case "/home":
            case "/discover":
            case "/home/genres":
            case "/home/daily":
            case "/history":
            case "/collection":
            case "/download":
            case "/mine":
                new ActivityRouteHandler(IALBaseActivity.class).handle(request, callback);
                break;
            case "/comment/detail":
                // IALBaseActivity opens the page its last path segment names: "comment"
                request.setUri(request.getUri().buildUpon().path("/comment").build());
            // Reached by these two paths and by fall-through from /comment/detail, whose rewritten
            // URI then goes through the same interceptor-wrapped activity handling.
            case "/comic/detail":
            case "/comic/read":
                RouteHandler handler = new ActivityRouteHandler(IALBaseActivity.class);
                handler.addInterceptor(RouteInterceptors.DEFAULT);
                handler.handle(request, callback);
                break;
            // Each of these cases wraps one fragment class and passes the request on unchanged.
            case "/rank":
                new FragmentRouteHandler(RanksFragment.class).handle(request, callback);
                break;
            case "/module/comic/list":
                new FragmentRouteHandler(ModuleFragment.class).handle(request, callback);
                break;
            case "/genres":
                new FragmentRouteHandler(GenresFragment.class).handle(request, callback);
                break;
            case "/login":
                new FragmentRouteHandler(LoginFragment.class).handle(request, callback);
                break;
            case "/user/account":
                new FragmentRouteHandler(ProfileEditFragment.class).handle(request, callback);
                break;
            case "/coins":
                new FragmentRouteHandler(CoinsFragment.class).handle(request, callback);
                break;
            case "/shells":
                new FragmentRouteHandler(PointsFragment.class).handle(request, callback);
                break;
            case "/message": {
                // Tab 0 is set only when absent, because appendParams keeps an existing value; a
                // link that already carries _tab_index=1 still opens with 1.
                HashMap<String, String> map = new HashMap<>();
                map.put("_tab_index", String.valueOf(0));
                // appendParams returns a new Uri, which replaces the request's URI.
                request.setUri(UriUtils.appendParams(request.getUri(), map));
                new FragmentRouteHandler(InboxFragment.class).handle(request, callback);
                break;
            }
            // Same as /message but with tab 1 as the default; a link such as
            // /notification?_tab_index=0 keeps 0.
            case "/notification": {
                HashMap<String, String> map = new HashMap<>();
                map.put("_tab_index", String.valueOf(1));
                request.setUri(UriUtils.appendParams(request.getUri(), map));
                new FragmentRouteHandler(InboxFragment.class).handle(request, callback);
                break;
            }
            case "/settings":
                new FragmentRouteHandler(SettingsFragment.class).handle(request, callback);
                break;
            case "/daily":
                new FragmentRouteHandler(DailyFragment.class).handle(request, callback);
                break;
            case "/h5activity":
                // H5RouteHandler takes the request as it is, with no path rewrite and no extra
                // interceptor.
                new H5RouteHandler().handle(request, callback);
                break;
        }
    }
}
