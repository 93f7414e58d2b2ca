/*
 * Base type for actions triggered by the web bridge, with two factories: fromHost picks a handler
 * by URI host and fromPath picks one by URI path. Each returns a new instance and falls back to
 * UnsupportedAction when nothing matches. Matching is exact and case-sensitive, so "event" finds
 * no handler. Subclasses override handle, and isTrustedUrl is available to them, as EventAction
 * uses it.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.webhandler.ApiProxyHandler;
import com.tencent.wecomic.webhandler.DataReportHandler;
import com.tencent.wecomic.webhandler.GoodsInfoHandler;
import com.tencent.wecomic.webhandler.MidasMpInfoHandler;
import com.tencent.wecomic.webhandler.OpenUrlHandler;
import com.tencent.wecomic.webhandler.PrivilegeHandler;
import com.tencent.wecomic.webhandler.PurchaseHandler;
import com.tencent.wecomic.webhandler.RefreshBalanceHandler;
import com.tencent.wecomic.webhandler.RefreshUserInfoHandler;

public abstract class WebAction {

    public static WebAction fromHost(String host) {
        if ("Connect".equals(host))
            return new ApiHandler();

        if ("Share".equals(host))
            return new ShareHandler();

        if ("Page".equals(host))
            return new NavigationHandler();

        if ("Event".equals(host))
            return new EventAction();

        if ("Info".equals(host))
            return new MidasHandler();

        return new UnsupportedAction();
    }

    /**
     * A null path throws NullPointerException, as a String switch does on null; for example,
     * "/charge" yields PurchaseHandler and "/charge/" falls to UnsupportedAction.
     */
    public static WebAction fromPath(String path) {
        WebAction webAction;

        switch (path) {
            case "/request":
                webAction = new ApiProxyHandler();
                break;
            case "/share":
                webAction = new com.tencent.wecomic.webhandler.ShareHandler();
                break;
            case "/charge":
                webAction = new PurchaseHandler();
                break;
            case "/charge/mp_info":
                webAction = new MidasMpInfoHandler();
                break;
            case "/charge/product_info":
                webAction = new GoodsInfoHandler();
                break;
            case "/usr_privilege":
                webAction = new PrivilegeHandler();
                break;
            case "/h5/report":
                webAction = new DataReportHandler();
                break;
            case "/refresh_balance":
                webAction = new RefreshBalanceHandler();
                break;
            case "/refresh_user_info":
                webAction = new RefreshUserInfoHandler();
                break;
            case "/download_img":
                webAction = new OpenUrlHandler();
                break;
            default:
                webAction = new UnsupportedAction();
                break;
        }

        return webAction;
    }

    /**
     * Only an exact https scheme and host match on these two origins is checked. Null or empty
     * input is rejected.
     */
    public boolean isTrustedUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && (
                // imgcdn 和 staticcdn 下的 url 都属于可信任的 url,可以进行图片的下载和保存
                "imgcdn.app.example".equals(host) ||
                        "staticcdn.app.example".equals(host)
        );
    }

    /**
     * The default does nothing, so a subclass that does not override it ignores the request
     * without any reply.
     */
    public void handle(BaseFragment fragment, WebView view, Uri data) {
    }
}
