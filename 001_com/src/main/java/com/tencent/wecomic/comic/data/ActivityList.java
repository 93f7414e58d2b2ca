/*
 * Turns a JSON array of activity entries into a list of ActivityItem objects, one per element and
 * in the same order. parseArray builds the list and hands each element to parseActivity, which
 * fills a different set of fields depending on activity_type.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityList extends ServerResponse {
    public ArrayList<ActivityItem> activities;

    /**
     * Type 2 reads only the title. Any other value, including a missing key that optInt turns into
     * 0, is rewritten to 1, and that entry must then carry every remaining key, since each getter
     * throws JSONException when its key is absent.
     */
    private static ActivityItem parseActivity(JSONObject object) throws JSONException {
        ActivityItem item = new ActivityItem();
        item.activityType = object.optInt("activity_type");
        if (item.activityType == 2) {
            item.title = object.getString("title");
        } else {
            item.activityType = 1;
            item.activityId = object.getLong("activity_id");
            item.title = object.getString("title");
            item.url = object.getString("url");
            object.getLong("start_time");
            object.getLong("end_time");
            item.preLoginRequired = object.getInt("pre_login_required") == 2;
            item.supportedAppVersion = object.getString("supported_app_version");
        }
        return item;
    }

    @Override
    protected void parseArray(JSONArray data) throws JSONException {
        int length = data.length();
        activities = new ArrayList<>();
        for (int i = 0; i < length; ++i) {
            JSONObject item = data.getJSONObject(i);
            activities.add(parseActivity(item));
        }
    }

    public static class ActivityItem {
        public long activityId;
        public int activityType;
        public String title;
        public String url;
        public boolean preLoginRequired;
        public String supportedAppVersion;
    }
}
