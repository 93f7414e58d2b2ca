/*
 * JSON and Serializable model of a session: a read-history item under key "1", a comic info under
 * key "2" and a set of collected ids under key "3".
 */
package com.tencent.wecomic;

import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession extends BaseJsonModel implements Serializable {

    private static final long serialVersionUID = -3233474723204421L;
    public ReadHistoryResponse.ReadHistoryItem userProfile;
    public ComicListResponse2.ComicInfo userAccount;
    public HashSet<Long> collectedIds;

    /**
     * Shallow copy: afterwards both sessions share the same objects and the same set.
     */
    public void copyFrom(UserSession other) {
        userProfile = other.userProfile;
        userAccount = other.userAccount;
        collectedIds = other.collectedIds;
    }

    /**
     * Two sessions are equal when their userAccount comicId values match; the other fields are
     * ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserSession)) {
            return false;
        }

        return userAccount.comicId == ((UserSession) obj).userAccount.comicId;
    }

    /**
     * Null fields are left out of the JSON.
     */
    @Override
    public void writeFields(JSONObject jo) throws JSONException {
        if (userProfile != null) {
            jo.put("1", userProfile.toJsonObject());
        }
        if (userAccount != null) {
            jo.put("2", userAccount.toJsonObject());
        }
        if (collectedIds != null) {
            JSONArray collectedIdsArray = new JSONArray();
            Iterator<Long> iter = collectedIds.iterator();
            while (iter.hasNext()) {
                collectedIdsArray.put(iter.next());
            }
            jo.put("3", collectedIdsArray);
        }
    }

    /**
     * Keys "1" and "2" are required: getJSONObject throws JSONException when either is missing.
     * Below version 5, or when key "3" is absent, collectedIds keeps its previous value.
     */
    @Override
    public void readFieldsVersioned(JSONObject jo, int version) throws JSONException {
        userProfile = BaseJsonModel.fromJsonObject(jo.getJSONObject("1"), ReadHistoryResponse.ReadHistoryItem.class);
        userAccount = BaseJsonModel.fromJsonObject(jo.getJSONObject("2"), ComicListResponse2.ComicInfo.class);
        // collected ids are only stored from version 5 on
        if (version >= 5) {
            JSONArray collectedIdsArray = jo.optJSONArray("3");
            if (collectedIdsArray != null) {
                collectedIds = new HashSet<>();
                int length = collectedIdsArray.length();
                for (int i = 0; i < length; i++) {
                    // getLong throws JSONException for an entry that is not a number, which aborts
                    // the whole read.
                    collectedIds.add(collectedIdsArray.getLong(i));
                }
            }
        }
    }
}
