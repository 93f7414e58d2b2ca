/*
 * Pulls the access token, first-login flag and recover token out of the response data with opt
 * reads, so missing keys yield empty strings and false.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONObject;

public class LoginResult extends ServerResponse {
    public String accessToken;
    public boolean firstLogin;
    public String recoverToken;

    @Override
    protected void parseData(JSONObject jsonData) {
        accessToken = jsonData.optString("access_token");
        firstLogin = jsonData.optInt("is_first_login") == 2;
        recoverToken = jsonData.optString("recover_token");
    }

    @Override
    protected boolean isDataRequired() {
        return false;
    }
}
