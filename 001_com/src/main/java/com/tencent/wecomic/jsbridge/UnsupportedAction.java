/*
 * Fallback for unknown bridge hosts or paths. It answers the page by calling weco.inform with the
 * URI's port and error_code -999, posting the call so that loadUrl runs on the view's thread. It
 * has no callback to notify.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;

class UnsupportedAction extends WebAction {
    @Override
    public void handle(BaseFragment fragment, WebView view, Uri data) {
        int port = data.getPort();

        final StringBuilder javaScriptStatement = new StringBuilder();
        String json = "{\"error_code\":-999,\"msg\":\"Unsupported operation\"}";
        javaScriptStatement.append("javascript:").append("weco.inform").append("(").append(port).append(",");
        javaScriptStatement.append(json).append(",");
        javaScriptStatement.append("{from_server:false}").append(");");

        view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(javaScriptStatement.toString());
            }
        });
    }
}
