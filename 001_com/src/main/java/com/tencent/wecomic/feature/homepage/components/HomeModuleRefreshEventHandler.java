/*
 * Recognises module-refresh deep links and turns their JSON params into an EventBus message that
 * carries the target url and module id.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.net.Uri;
import android.text.TextUtils;

import app.config.Logger;
import com.tencent.wecomic.util.KeyValuePair;

import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class HomeModuleRefreshEventHandler {

    /**
     * True only for a non-empty link that starts with the module refresh prefix.
     */
    public static boolean shouldHandler(String linkUrl) {
        return !TextUtils.isEmpty(linkUrl) && linkUrl.startsWith("wecomics://event/module/refresh");
    }

    public void refreshModule(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        try {
            Uri uri = Uri.parse(link);
            // The params query value is URL-decoded as UTF-8 before it is parsed as JSON.
            String params = URLDecoder.decode(uri.getQueryParameter("params"), "utf-8");

            if (params == null || params.length() <= 0) {
                return;
            }

            JSONObject paramsJson = new JSONObject(params);
            // getString and getInt throw when a key is missing or of the wrong type; the catch
            // below takes it, and nothing is posted.
            String url = paramsJson.getString("url");
            int module_id = paramsJson.getInt("module_id");
            if (!TextUtils.isEmpty(link)) {
                // Posted as a KeyValuePair of url to module id; for example,
                // {"url":"x","module_id":7} posts the pair (x, 7).
                EventBus.getDefault().post(new KeyValuePair(url, module_id));
            }
        } catch (Exception e) {
            // Failures are swallowed, and the stack trace prints only when Logger.enabled is set.
            if (Logger.enabled) e.printStackTrace();
        }
    }
}
