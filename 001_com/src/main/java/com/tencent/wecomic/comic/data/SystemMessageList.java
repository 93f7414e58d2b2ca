/*
 * Parses a page of system messages. parseData walks "message_list" and builds one SystemMessage
 * per entry through parseSystemMessage, then reads the paging flag and the unread count. Which
 * keys an entry must carry depends on its type and link_type, so a missing conditional key throws
 * JSONException for the whole page.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageList extends ServerResponse {

    public static class SystemMessage {
        public String title;
        public int type;

        public String content;
        public String imageUrl;
        public ArrayList<String> contentImageUrls;

        public String sendTimeText;

        public int linkType;
        public String linkUri;

        public String supportedAppVersion;
        public boolean preLoginRequired;
        public long activityId;

        public boolean isRead;

        public boolean flagged;
    }

    public boolean hasNextPage;
    public ArrayList<SystemMessage> messages;
    public int unreadCount;

    static SystemMessage parseSystemMessage(JSONObject data) throws JSONException {
        SystemMessage msg = new SystemMessage();
        data.getLong("message_id");
        msg.title = data.getString("title");
        msg.type = data.getInt("type");
        // Type 1 requires content only, type 2 requires img_url only, and type 3 requires both.
        // For any other type, content and imageUrl stay null.
        if (msg.type == 1 || msg.type == 3) {
            msg.content = data.getString("content");
        }
        if (msg.type == 2 || msg.type == 3) {
            msg.imageUrl = data.getString("img_url");
        }

        // This key is optional, and contentImageUrls stays null, not empty, when the key is
        // missing or is not an array.
        JSONArray imageUrls = data.optJSONArray("content_img_url");
        if (imageUrls != null) {
            int imageUrlCount = imageUrls.length();
            msg.contentImageUrls = new ArrayList<>(imageUrlCount);
            for (int i = 0; i < imageUrlCount; ++i) {
                msg.contentImageUrls.add(imageUrls.getString(i));
            }
        }

        msg.sendTimeText = data.getString("send_time_text");
        msg.linkType = data.getInt("link_type");

        // Only link type 4 requires a nested "activity" object. Otherwise the three activity
        // fields keep their defaults of null, false and 0.
        if (msg.linkType == 4) {
            JSONObject activity = data.getJSONObject("activity");
            msg.supportedAppVersion = activity.getString("supported_app_version");
            // A value of 2 gives true and any other value gives false, the same rule that
            // read_state uses below.
            msg.preLoginRequired = (activity.getInt("pre_login_required") == 2);
            msg.activityId = activity.getLong("activity_id");
        }

        msg.linkUri = data.getString("link_uri");

        msg.isRead = (data.getInt("read_state") == 2);
        return msg;
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        hasNextPage = data.optInt("has_next_page", 0) == 1;
        JSONArray msgs = data.getJSONArray("message_list");
        int msgCount = msgs.length();
        messages = new ArrayList<>(msgCount);
        for (int i = 0; i < msgCount; ++i) {
            JSONObject obj = msgs.getJSONObject(i);
            messages.add(parseSystemMessage(obj));
        }
        unreadCount = data.optInt("unread_count");
    }
}
