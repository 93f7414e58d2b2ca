/*
 * Forwards an analytics event from a web page to BeaconWrapper. The params JSON supplies
 * event_name and an event_data object whose values are flattened into a string map and logged
 * through AppLog before tracking. The page receives no reply, and JSON problems are printed only
 * when Logger.enabled is set.
 */
package com.tencent.wecomic.webhandler;

import android.net.Uri;
import android.webkit.WebView;

import app.config.Logger;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.jsbridge.WebAction;
import com.tencent.wecomic.log.AppLog;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Data report
 */
public final class DataReportHandler extends WebAction {
    @Override
    public void handle(BaseFragment fragment, WebView view, Uri uri) {
        try {
            if (uri != null) {
                String uriStr = uri.toString();
                if (uriStr != null) {
                    AppLog.logInfo(uriStr, "DataReportHandler");
                }
            }

            // A missing uri or params value leaves params null, so nothing is reported.
            String rawParams = uri != null ? uri.getQueryParameter("params") : null;
            String params = rawParams != null ? URLDecoder.decode(rawParams, "utf-8") : null;
            if (params != null && params.length() > 0) {
                try {
                    JSONObject paramsJO = new JSONObject(params);
                    String eventName = paramsJO.optString("event_name");

                    // When event_data is absent, optJSONObject returns null, keys() then throws,
                    // and the inner catch drops the event.
                    JSONObject paramsChild = paramsJO.optJSONObject("event_data");
                    Iterator<String> iterator = paramsChild.keys();
                    HashMap<String, String> map = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Values are stored through toString, so a number 3 is tracked as "3" and
                        // a nested object as its JSON text.
                        map.put(key, paramsChild.get(key).toString());
                    }
                    AppLog.logInfo("event:" + eventName + ", params:" + map, "DataReportHandler");
                    BeaconWrapper.trackEventWithParams(eventName, map);

                } catch (Exception e) {
                    if (Logger.enabled) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            // Anything thrown outside the inner try leaves through rethrow unchanged and
            // unwrapped.
            throw rethrow(t);
        }
    }

    // Rethrows the throwable unchanged, checked exceptions included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
