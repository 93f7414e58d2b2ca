/*
 * Handles an "Event" bridge call from a web page. It decodes the JSON in the params query
 * parameter, reads an event name and optional data, and forwards known names to the app's network
 * client. For download_img it saves an image, but only after isTrustedUrl accepts its URL. Unknown
 * names do nothing.
 */
package com.tencent.wecomic.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.util2.MediaUtils;

import app.config.Logger;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EventAction extends WebAction {

    @Override
    public void handle(BaseFragment fragment, WebView view, Uri data) {
        String eventName = null, eventParam = null;
        // Any exception during decoding or parsing is swallowed, leaving eventName null so that no
        // branch below matches.
        try {
            String params = URLDecoder.decode(data.getQueryParameter("params"), "utf-8");
            if (params != null && params.length() > 0) {
                JSONObject json = new JSONObject(params);
                eventName = json.getString("name");
                eventParam = json.optString("data");
            }
        } catch (Exception ex) {
            if (Logger.DEBUG) {
                ex.printStackTrace();
            }
        }

        if (Logger.DEBUG) {
            Logger.log("EventWebHandler", "Event name = " + eventName);
        }

        if ("checkin".equals(eventName) || "refresh_balance".equals(eventName)) {
            WeComicsApp.getInstance().getNetClient().sendEvent(350, eventName, eventParam);
        } else if ("usr_privilege".equals(eventName)) {
            WeComicsApp.getInstance().getNetClient().sendEvent(349, eventName, eventParam);
        } else if ("refresh_user_info".equals(eventName)) {
            WeComicsApp.getInstance().getNetClient().send(105);
        } else if ("download_img".equals(eventName)) {
            String url = null;

            // eventParam is "" when data was absent, which makes the JSONObject constructor throw;
            // url then stays null and isTrustedUrl rejects it.
            try {
                JSONObject jsonObject = new JSONObject(eventParam);
                url = jsonObject.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!isTrustedUrl(url))
                return;

            MediaUtils.saveImage(view.getContext(), url);

        }
    }
}
