/*
 * Reads the required integer auth_type from the response data; getInt throws JSONException when
 * the key is missing or not numeric.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTypeResult extends ServerResponse {
    public int authType;

    @Override
    protected void parseData(JSONObject jsonData) throws JSONException {
        authType = jsonData.getInt("auth_type");
    }
}
