/*
 * Parses a user profile from a server response into public fields. Most keys are required and
 * throw JSONException when absent.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends ServerResponse {

    public long userId;
    public String username;
    public String nickname;
    public String avatar;
    public String birthday;
    public int gender;
    public int authType;
    public int passwordState;
    public int perfectProfileState;
    public String openid;
    public int originalCountryId;
    public String avatarFrame;

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        // Profile fields may sit under a nested "user" object or directly in data. The nested
        // object wins when present, so both layouts parse the same way.
        JSONObject u = data.optJSONObject("user");
        if (null != u) {
            data = u;
        }
        userId = data.getLong("user_id");
        username = data.getString("username");
        nickname = data.getString("nickname");
        avatar = data.getString("avatar");
        birthday = data.getString("birthday");
        gender = data.getInt("gender");
        authType = data.getInt("auth_type");
        passwordState = data.getInt("password_state");
        perfectProfileState = data.getInt("perfect_profile_state");
        openid = data.getString("openid");
        // These keys are optional: a missing country id becomes 0 and a missing frame becomes an
        // empty string.
        originalCountryId = data.optInt("original_country_id");
        avatarFrame = data.optString("avatar_frame");
        data.optLong("avatar_frame_expire");
    }
}
