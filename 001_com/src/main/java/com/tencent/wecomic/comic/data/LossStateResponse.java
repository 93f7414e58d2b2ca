/*
 * Reduces the required is_loss integer to a boolean: only 1 gives true, and 0 or 2 give false.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LossStateResponse extends ServerResponse {
    public boolean isLoss;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        isLoss = data.getInt("is_loss") == 1;
    }
}
