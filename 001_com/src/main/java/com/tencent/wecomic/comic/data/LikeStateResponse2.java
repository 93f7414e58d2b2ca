/*
 * Reads the like_list array into LikeState pairs of comment ID and state code, keeping the
 * server's order. Every element must be an object with both comment_id and state.
 */
package com.tencent.wecomic.comic.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeStateResponse2 extends ServerResponse {
    public ArrayList<LikeState> likes;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        JSONArray likeList = data.getJSONArray("like_list");
        int likeCount = likeList.length();
        likes = new ArrayList<>(likeCount);
        for (int i = 0; i < likeCount; i++) {
            JSONObject like = likeList.getJSONObject(i);
            LikeState like2 = new LikeState();
            like2.commentId = like.getLong("comment_id");
            // The state code is kept as sent; no mapping to a boolean happens here.
            like2.state = like.getInt("state");
            likes.add(like2);
        }
    }

    /**
     * The like state of a comment.
     */
    public static class LikeState {
        /**
         * Comment ID of the state
         */
        public long commentId;
        /**
         * State code.
         */
        public int state;
    }
}
