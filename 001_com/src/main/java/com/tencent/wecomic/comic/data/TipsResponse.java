/*
 * Reads optional tips and title text, which are empty when absent. The coins key must be an
 * integer, or parsing throws.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TipsResponse extends ServerResponse {
    public String tips;
    public String title;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        data.getInt("coins");
        tips = data.optString("tips");
        title = data.optString("title");
    }
}
