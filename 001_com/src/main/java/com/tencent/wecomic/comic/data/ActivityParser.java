/*
 * Turns a server activity JSON object into an Activity2 holder. ActivityResponse calls
 * parseActivity to fill its activity field.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParser extends ServerResponse {

    /**
     * activity_id is optional and becomes 0 when absent. name, url, supported_app_version,
     * start_time, end_time and pre_login_required must be present, or a JSONException ends the
     * parse. For pre_login_required only the code 2 gives true; 1, 0 or any other number gives
     * false.
     */
    static Activity2 parseActivity(JSONObject data) throws JSONException {
        Activity2 result = new Activity2();
        result.activityId = data.optLong("activity_id");
        result.name = data.getString("name");
        result.url = data.getString("url");
        data.getLong("start_time");
        data.getLong("end_time");
        result.preLoginRequired = data.getInt("pre_login_required") == 2;
        result.supportedAppVersion = data.getString("supported_app_version");
        return result;
    }

    public static class Activity2 {
        public long activityId;
        public String name;
        public String url;
        /**
         * 是否需要登录
         */
        public boolean preLoginRequired;
        /**
         * 客户端版本号
         */
        public String supportedAppVersion;
    }
}
