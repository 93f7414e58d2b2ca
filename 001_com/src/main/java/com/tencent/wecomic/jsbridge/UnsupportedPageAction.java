/*
 * Route handler for unknown pages: it sends error_code -997 to weco.inform with the URI's port,
 * posted to the view's thread.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;

public class UnsupportedPageAction extends NavigationHandler.RouteHandler {
    @Override
    public void execute(BaseFragment fragment, WebView view, Uri data, String jsonParams, ResultCallback callback) {
        int port = data.getPort();

        final StringBuilder javaScriptStatement = new StringBuilder();
        String json = "{\"error_code\":-997,\"msg\":\"Unsupported page\"}";
        javaScriptStatement.append("javascript:").append("weco.inform").append("(").append(port).append(",");
        javaScriptStatement.append(json).append(",");
        javaScriptStatement.append("{from_server:false}").append(");");

        view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(javaScriptStatement.toString());
            }
        });
        // The callback reports true at once, before the posted script has run, so true here does
        // not mean the script has loaded.
        if (callback != null) {
            callback.onResult(true);
        }
    }
}
