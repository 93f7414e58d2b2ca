/*
 * Extracts the required url string from the data payload; a missing url makes parseData throw.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlResponse extends ServerResponse {
    public String url;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        url = data.getString("url");
    }
}
