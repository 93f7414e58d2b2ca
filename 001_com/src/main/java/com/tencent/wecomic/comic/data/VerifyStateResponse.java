/*
 * Turns the required need_verify_state into a boolean where only 2 means verification is needed.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyStateResponse extends ServerResponse {
    public boolean needVerify;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        needVerify = data.getInt("need_verify_state") == 2;
    }
}
