/*
 * Copies three required ints, "unread_count", "checkin_count" and "aisee_unread_count", from the
 * data object; any missing key fails the whole parse.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UnreadCountResponse extends ServerResponse {
    public int unreadCount;
    public int checkinCount;
    public int aiseeUnreadCount;

    protected void parseData(JSONObject obj) throws JSONException {
        unreadCount = obj.getInt("unread_count");
        checkinCount = obj.getInt("checkin_count");
        aiseeUnreadCount = obj.getInt("aisee_unread_count");
    }
}
