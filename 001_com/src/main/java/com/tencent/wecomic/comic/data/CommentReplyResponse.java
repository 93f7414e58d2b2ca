/*
 * Parses one page of comment replies. parseData reads the has_next_page flag and the reply_list
 * array, and parseReply turns each element into a CommentReply. The author details come from a
 * nested user object.
 */
package com.tencent.wecomic.comic.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论回复列表数据.
 */
public class CommentReplyResponse extends ServerResponse {


    public boolean hasNextPage;
    public ArrayList<CommentReply> replies;

    /**
     * Required keys are comment_id, comic_id, user (an object with user_id, nickname and avatar),
     * content, create_time, good_count and reply_user_nickname. A missing one throws JSONException
     * and fails the whole page.
     */
    static CommentReply parseReply(JSONObject object) throws JSONException {
        CommentReply reply = new CommentReply();
        reply.commentId = object.getLong("comment_id");
        object.getLong("comic_id");
        JSONObject userObject = object.getJSONObject("user");
        reply.userId = userObject.getLong("user_id");
        reply.nickname = userObject.getString("nickname");
        reply.avatar = userObject.getString("avatar");
        // 评论用户头像边框
        reply.avatarFrame = userObject.optString("avatar_frame");
        reply.content = object.getString("content");
        reply.createTime = object.getLong("create_time");
        object.optInt("seq_no");
        object.optLong("chapter_id");
        reply.goodCount = object.getInt("good_count");
        reply.replyUserNickname = object.getString("reply_user_nickname");
        return reply;
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // Only 1 counts as true; a missing flag falls back to 0.
        hasNextPage = data.optInt("has_next_page", 0) == 1;
        // reply_list itself is required, so a page without it throws even though hasNextPage was
        // already set.
        JSONArray replyList = data.getJSONArray("reply_list");
        int replyCount = replyList.length();
        replies = new ArrayList<>(replyCount);
        for (int i = 0; i < replyCount; i++) {
            JSONObject replyObject = replyList.getJSONObject(i);
            CommentReply reply = parseReply(replyObject);
            replies.add(reply);
        }
    }

    /**
     * 评论回复.
     */
    public static class CommentReply implements Serializable {
        /**
         * Comment ID of the comment.
         */
        public long commentId;
        public long userId;
        public String nickname;
        public String avatar;
        public String avatarFrame;
        public String content;
        /**
         * Create time of the comment.
         */
        public long createTime;
        /**
         * Like count.
         */
        public int goodCount;
        public String replyUserNickname;

        private static final long serialVersionUID = 3737293338082L;
    }
}
