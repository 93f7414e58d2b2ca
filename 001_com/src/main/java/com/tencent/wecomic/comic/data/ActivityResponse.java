/*
 * Response whose data payload is one activity, parsed by ActivityParser.parseActivity into the
 * activity field.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityResponse extends ServerResponse {
    public ActivityParser.Activity2 activity;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        activity = ActivityParser.parseActivity(data);
    }
}
