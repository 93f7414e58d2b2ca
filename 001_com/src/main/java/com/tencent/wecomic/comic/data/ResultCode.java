/*
 * Extracts the required "success_code" string from a server response's data, throwing
 * JSONException when it is absent.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCode extends ServerResponse {

    public String successCode;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        successCode = data.getString("success_code");
    }
}
