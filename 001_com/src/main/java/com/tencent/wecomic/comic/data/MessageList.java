/*
 * Parses a page of user messages from a server response. parseData walks "message_list" and builds
 * one MessageItem per entry through parseMessage, then reads the paging flag and the unread count.
 * A missing required key in any entry throws JSONException and stops the whole page.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList extends ServerResponse {

    public static class MessageItem {
        public int fromType;
        public String replyComicTitle;
        public String senderName;
        public String senderAvatar;
        /**
         * Stays -1 when the message carries no reply_message_id.
         */
        public long replyMessageId = -1L;
        public String qimei;
        public String content;
        public String replyMessageText;
        public String sendTimeText;
        public String linkUri;
        public String senderAvatarFrame;
        public boolean isRead;

        public boolean flagged;
    }

    public ArrayList<MessageItem> messages;
    public int unreadCount;
    public boolean hasNextPage;

    static MessageItem parseMessage(JSONObject data) throws JSONException {
        MessageItem item = new MessageItem();
        item.fromType = data.getInt("from_type");
        item.linkUri = data.getString("link_uri");
        item.replyMessageId = data.optLong("reply_message_id", -1);
        item.replyComicTitle = data.getString("reply_comic_title");
        item.senderName = data.getString("sender_name");
        item.senderAvatar = data.getString("sender_avatar");
        // This key is optional, and an absent frame becomes an empty string rather than null.
        item.senderAvatarFrame = data.optString("sender_avatar_frame");
        item.qimei = data.getString("qimei");
        data.getString("title");
        item.content = data.getString("content");
        item.replyMessageText = data.getString("reply_message_text");
        item.sendTimeText = data.getString("send_time_text");
        // Only a read_state of 2 counts as read; any other value, such as 1, gives false.
        item.isRead = data.getInt("read_state") == 2;
        return item;
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // Only the value 1 means there are more pages, so a missing key or 0 gives false.
        hasNextPage = data.optInt("has_next_page", 0) == 1;
        JSONArray msgs = data.getJSONArray("message_list");
        int msgCount = msgs.length();
        messages = new ArrayList<>(msgCount);
        for (int i = 0; i < msgCount; ++i) {
            JSONObject obj = msgs.getJSONObject(i);
            messages.add(parseMessage(obj));
        }
        // Defaults to 0 when absent.
        unreadCount = data.optInt("unread_count");
    }
}
