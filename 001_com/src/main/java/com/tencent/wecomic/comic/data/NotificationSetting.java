/*
 * Reads whether notifications are on from the nested "switch_list" object, where a state of 2
 * means enabled and anything else means disabled.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSetting extends ServerResponse {

    public boolean notificationEnabled;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        JSONObject switchList = data.getJSONObject("switch_list");
        notificationEnabled = switchList.getInt("notification_state") == 2;
    }
}
