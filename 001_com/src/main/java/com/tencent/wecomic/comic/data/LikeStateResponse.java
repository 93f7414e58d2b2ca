/*
 * Copies the required "like_state" int from the data object unchanged, without mapping it to a
 * boolean.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeStateResponse extends ServerResponse {
    public int likeState;

    protected void parseData(JSONObject obj) throws JSONException {
        likeState = obj.getInt("like_state");
    }
}
