/*
 * Reads a url from the page's params JSON and, only when isTrustedUrl accepts it, passes it with
 * the WebView's context to MediaUtils.saveImage. Nothing is returned to the page.
 */
package com.tencent.wecomic.webhandler;

import android.net.Uri;
import android.webkit.WebView;

import app.config.Logger;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.jsbridge.WebAction;
import com.tencent.wecomic.util2.MediaUtils;

import java.net.URLDecoder;

import org.json.JSONObject;

public class OpenUrlHandler extends WebAction {
    @Override
    public void handle(BaseFragment fragment, WebView view, Uri uri) {
        String eventName = null;
        try {
            // A missing params or url leaves eventName null, and that null still goes to
            // isTrustedUrl, which decides what happens next.
            String params = URLDecoder.decode(uri.getQueryParameter("params"), "utf-8");
            if (params != null && params.length() > 0) {
                JSONObject paramsJO = new JSONObject(params);
                eventName = paramsJO.getString("url");
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                e.printStackTrace();
            }
        }

        if (Logger.enabled) {
            Logger.log("EventWebHandler", "Event name = " + null);
        }
        if (isTrustedUrl(eventName)) {
            MediaUtils.saveImage(view.getContext(), eventName);
        }
    }
}
