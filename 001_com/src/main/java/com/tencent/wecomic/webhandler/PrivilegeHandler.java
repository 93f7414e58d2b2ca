/*
 * Ignores the uri and view and sends the fixed event usr_privilege with id 349 through the app's
 * net client. The page receives no reply.
 */
package com.tencent.wecomic.webhandler;

import android.net.Uri;
import android.webkit.WebView;

import app.config.Logger;

import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.jsbridge.WebAction;

/**
 * Privilege fetching
 */
public class PrivilegeHandler extends WebAction {
    @Override
    public void handle(BaseFragment fragment, WebView view, Uri uri) {
        String event = "usr_privilege";
        if (Logger.enabled) {
            Logger.log("EventWebHandler", "Event name = " + event);
        }
        WeComicsApp application = WeComicsApp.getInstance();
        // The id and the name are fixed here, so every call sends the same event.
        application.getNetClient().sendEvent(349, event);
    }
}
