/*
 * Response whose data payload is one comment-shaped object, passed whole to
 * CommentListResponse.parseComment and kept in detail.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicDetailResponse extends ServerResponse {
    public CommentListResponse.Comment detail;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        detail = CommentListResponse.parseComment(data);
    }
}
