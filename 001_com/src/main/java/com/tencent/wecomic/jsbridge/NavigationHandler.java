/*
 * Turns a page navigation request into an in-app route. When the URI's last path segment is Go,
 * the name from the JSON params selects a RouteHandler, which receives the URI and the optional
 * data string. Names that are not recognised get a handler for unsupported pages.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;

import app.config.Logger;

import java.net.URLDecoder;

import org.json.JSONObject;

class NavigationHandler extends WebAction {

    @Override
    public void handle(BaseFragment fragment, WebView view, Uri uri) {
        String option = uri.getLastPathSegment();
        String name = null;
        String data = null;
        try {
            // A missing params value or a missing name key leaves both name and data null, because
            // getString throws before data is read.
            String params_str = URLDecoder.decode(uri.getQueryParameter("params"), "utf-8");
            if (params_str != null && params_str.length() > 0) {
                JSONObject params = new JSONObject(params_str);
                name = params.getString("name");
                data = params.optString("data");
            }
        } catch (Exception e) {
            //ignore exceptions
            if (Logger.DEBUG) {
                e.printStackTrace();
            }
        }

        if ("Go".equals(option)) {
            RouteHandler handler = RouteHandler.create(name);
            // The result callback does nothing, so no answer is sent back to the page from here.
            handler.execute(fragment, view, uri, data, new RouteHandler.ResultCallback() {
                @Override
                public void onResult(boolean success) {

                }
            });
        }
    }

    abstract static class RouteHandler {

        interface ResultCallback {
            void onResult(boolean success);
        }

        /**
         * Maps login, charge, comic/detail, home and coins to their actions; anything else,
         * including null, yields UnsupportedPageAction, so a handler is always returned.
         */
        static RouteHandler create(String name) {
            if ("login".equals(name)) {
                return new OpenFragmentAction();
            }
            if ("charge".equals(name)) {
                return new PurchaseAction();
            }
            if ("comic/detail".equals(name)) {
                return new OpenComicAction();
            }
            if ("home".equals(name)) {
                return new OpenHomeAction();
            }
            if ("coins".equals(name)) {
                return new OpenStoreAction();
            }
            return new UnsupportedPageAction();
        }

        public abstract void execute(BaseFragment fragment, WebView view, Uri uri, String data,
                                     ResultCallback resultCallback);
    }

}
