/*
 * Holds one startup item that parseData reads from the server. writeFields stores it and
 * readFieldsVersioned reads it back, using numeric string keys that must match each other. The
 * last three fields exist only when linkType is 4.
 */
package com.tencent.wecomic.comic.data;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupInfo extends ServerResponse {
    /**
     * linkType: 4
     */
    private static final int FUNC_LINK_URL = 4;

    public long startupId;
    public String title;
    public String cover;
    public int linkType;
    public String linkUri;
    public long expiredTime;
    // link_type: 4
    // 客户端版本号
    public String supportedAppVersion;
    public boolean preLoginRequired; // 2 为需要
    public long targetId;

    @Override
    public void writeFields(JSONObject data) throws JSONException {
        data.put("1", startupId);
        data.put("2", title);
        data.put("3", cover);
        data.put("4", linkType);
        data.put("5", linkUri);
        data.put("6", expiredTime);
        // Keys 7 to 9 are written only for link type 4, and readFieldsVersioned reads them only
        // then, so for other types those fields keep their defaults after a read.
        if (linkType == FUNC_LINK_URL) {
            data.put("7", supportedAppVersion);
            data.put("8", preLoginRequired);
            data.put("9", targetId);
        }
    }

    @Override
    protected void parseData(JSONObject data) throws JSONException {
        startupId = data.getLong("startup_id");
        title = data.getString("title");
        cover = data.getString("cover");
        linkType = data.getInt("link_type");
        linkUri = data.getString("link_uri");
        expiredTime = data.getLong("expired_time");
        if (linkType == FUNC_LINK_URL) {
            supportedAppVersion = data.getString("supported_app_version");
            // The server sends 2 when login is required; any other number gives false. Key 8
            // stores the boolean itself, which readFieldsVersioned reads back with getBoolean.
            preLoginRequired = data.getInt("pre_login_required") == 2;
            targetId = data.getLong("target_id");
        }
    }

    @Override
    public void readFieldsVersioned(JSONObject data, int storedVersion) throws JSONException {
        startupId = data.getLong("1");
        title = data.getString("2");
        cover = data.getString("3");
        linkType = data.getInt("4");
        linkUri = data.getString("5");
        expiredTime = data.getLong("6");
        if (linkType == FUNC_LINK_URL) {
            supportedAppVersion = data.getString("7");
            preLoginRequired = data.getBoolean("8");
            targetId = data.getLong("9");
        }
    }
}
