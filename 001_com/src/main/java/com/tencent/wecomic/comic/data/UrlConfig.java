/*
 * Reads one required url string from the response data; getString throws JSONException when the
 * key is absent.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlConfig extends ServerResponse {

    public String url;

    @Override
    protected void parseData(JSONObject jsonData) throws JSONException {
        url = jsonData.getString("url");
    }
}
