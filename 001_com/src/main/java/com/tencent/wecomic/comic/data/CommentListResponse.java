/*
 * Parses one page of comments, each with its author and, optionally, the latest replies, which
 * CommentReplyResponse.parseReply parses. parseComment is package-visible and handles a single
 * comment object. parseData loops over "comment_list" and reads the paging flag.
 */
package com.tencent.wecomic.comic.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListResponse extends ServerResponse {
    public static class Comment implements Serializable {
        /**
         * A fixed id keeps serialized Comment objects readable while the fields stay compatible.
         */
        private static final long serialVersionUID = -5773438047955730264L;

        public long commentId;
        public long userId;
        public String nickname;
        public String avatar;
        public String avatarFrame;
        public String content;
        public long createTime;
        public long comicId;
        public int seqNo;
        public long chapterId;
        public int replyCount;
        public int goodCount;
        public ArrayList<CommentReplyResponse.CommentReply> lastReplies;
    }

    public ArrayList<Comment> comments;
    public boolean hasNextPage;

    /**
     * Author data comes from a nested "user" object, which must exist with an id, nickname and
     * avatar. avatar_frame is optional and becomes "" when absent. seq_no and chapter_id default
     * to 0 when absent.
     */
    static Comment parseComment(JSONObject obj) throws JSONException {
        Comment comment = new Comment();
        comment.commentId = obj.getLong("comment_id");
        JSONObject userJson = obj.getJSONObject("user");
        comment.userId = userJson.getLong("user_id");
        comment.nickname = userJson.getString("nickname");
        comment.avatar = userJson.getString("avatar");
        comment.avatarFrame = userJson.optString("avatar_frame");
        comment.content = obj.getString("content");
        comment.createTime = obj.getLong("create_time");
        comment.comicId = obj.getLong("comic_id");
        comment.seqNo = obj.optInt("seq_no");
        comment.chapterId = obj.optLong("chapter_id");
        comment.replyCount = obj.getInt("reply_count");
        int likeState = obj.getInt("good_count");
        comment.goodCount = likeState;

        JSONArray lastRepliesArr = obj.optJSONArray("last_replies");
        // Without "last_replies", lastReplies stays null rather than empty, so readers must check
        // for null. An empty array gives an empty list.
        if (lastRepliesArr != null) {
            int cntReply = lastRepliesArr.length();
            comment.lastReplies = new ArrayList<CommentReplyResponse.CommentReply>(cntReply);
            for (int i = 0; i < cntReply; ++i) {
                JSONObject replyJson = lastRepliesArr.getJSONObject(i);
                CommentReplyResponse.CommentReply reply = CommentReplyResponse.parseReply(replyJson);
                comment.lastReplies.add(reply);
            }
        }
        return comment;
    }

    protected void parseData(JSONObject obj) throws JSONException {
        int hasNextInt = obj.optInt("has_next_page",0);
        // Only 1 means there is another page; an absent key or any other value gives false. Paging
        // uses 1 here, while the state flags elsewhere use 2.
        hasNextPage = (hasNextInt == 1);

        JSONArray commentArr = obj.getJSONArray("comment_list");
        int cnt = commentArr.length();

        comments = new ArrayList<Comment>(cnt);
        for (int i = 0; i < cnt; ++i) {
            JSONObject commentJson = commentArr.getJSONObject(i);
            Comment c = parseComment(commentJson);
            comments.add(c);
        }
    }
}
