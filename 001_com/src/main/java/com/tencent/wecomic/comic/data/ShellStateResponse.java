/*
 * Reads the required "is_user_get_shell" int; only 2 sets userGetShell, and anything else gives
 * false.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellStateResponse extends ServerResponse {
    public boolean userGetShell;

    protected void parseData(JSONObject obj) throws JSONException {
        int shellInt = obj.getInt("is_user_get_shell");
        userGetShell = (shellInt == 2);
    }
}
