/*
 * Reads the required long values expire_at_time and now_time from the response data, and either
 * one missing throws JSONException.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeInfo extends ServerResponse {

    public long expireAtTime;
    public long nowTime;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        expireAtTime = data.getLong("expire_at_time");
        nowTime = data.getLong("now_time");
    }
}
