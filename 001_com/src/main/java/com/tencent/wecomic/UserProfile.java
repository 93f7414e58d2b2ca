/*
 * Holds a user's account profile in two JSON forms: fastjson names from the annotations, and a
 * compact numeric-key form written and read by the BaseJsonModel hooks. It also offers a
 * field-based equality check, a field-by-field copy and parsing of the birthday string into
 * numbers.
 */
package com.tencent.wecomic;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted form uses numeric string keys "1".."13", not the names in the annotations; writeFields
 * writes them and readFieldsVersioned reads them back.
 */
public class UserProfile extends BaseJsonModel implements Serializable {
    private static final long serialVersionUID = -38261247363519L;

    @JSONField(name = "user_id")
    public long userId;
    @JSONField(name = "username")
    public String username;
    @JSONField(name = "nickname")
    public String nickname;
    @JSONField(name = "avatar")
    public String avatar;
    @JSONField(name = "auth_type")
    public int authType;
    @JSONField(name = "birthday")
    public String birthday;
    @JSONField(name = "gender")
    public int gender;
    @JSONField(name = "password_state")
    public int passwordState;
    @JSONField(name = "perfect_profile_state")
    public int perfectProfileState;
    @JSONField(name = "openid")
    public String openid;
    @JSONField(name = "avatar_frame")
    public String avatarFrame;
    @JSONField(name = "avatar_frame_expire")
    public long avatarFrameExpire;
    @JSONField(name = "original_country_id")
    public int originalCountryId;

    @Override
    public void writeFields(JSONObject json) throws JSONException {
        // Keys must stay in step with readFieldsVersioned and the key table at the end of the class.
        json.put("1", this.userId);
        // org.json drops a key whose value is null, so a null string is not written. On read,
        // optString then turns that missing key into an empty string.
        json.put("2", this.nickname);
        json.put("3", this.avatar);
        json.put("4", this.authType);
        json.put("5", this.birthday);
        json.put("6", this.gender);
        json.put("7", this.passwordState);
        json.put("8", this.perfectProfileState);
        json.put("9", this.openid);
        json.put("10", this.username);
        json.put("11", this.avatarFrame);
        json.put("12", this.avatarFrameExpire);
        json.put("13", this.originalCountryId);
    }

    @Override
    public boolean equals(Object other) {
        // Compares the ID, four int fields and six strings, a null string matching only null.
        // avatarFrameExpire and originalCountryId play no part, and a null nickname differs from
        // the empty one read back after a round trip.
        boolean result = false;
        if (other instanceof UserProfile) {
            final UserProfile rhs = (UserProfile) other;
            result = this.userId == rhs.userId
                    && this.gender == rhs.gender
                    && this.authType == rhs.authType
                    && this.passwordState == rhs.passwordState
                    && this.perfectProfileState == rhs.perfectProfileState
                    && ((this.nickname == null && rhs.nickname == null) || (this.nickname != null && this.nickname.equals(rhs.nickname)))
                    && ((this.username == null && rhs.username == null) || (this.username != null && this.username.equals(rhs.username)))
                    && ((this.avatar == null && rhs.avatar == null) || (this.avatar != null && this.avatar.equals(rhs.avatar)))
                    && ((this.birthday == null && rhs.birthday == null) || (this.birthday != null && this.birthday.equals(rhs.birthday)))
                    && ((this.avatarFrame == null && rhs.avatarFrame == null) || (this.avatarFrame != null && this.avatarFrame.equals(rhs.avatarFrame)))
                    && ((this.openid == null && rhs.openid == null) || (this.openid != null && this.openid.equals(rhs.openid)));
        }
        return result;
    }

    //Get components of birthday
    //returned array: {year, month, day} or null
    public int[] getBirthdayParts() {
        // Example: "1990-07-15" gives {1990, 6, 15}, the month being zero-based. A string without
        // exactly three dash-separated parts, or with a non-numeric part, gives null.
        int[] result = null;
        String[] parts = (this.birthday != null) ? this.birthday.split("-") : null;
        if (parts != null && parts.length == 3) {
            try {
                result = new int[]{
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]) - 1,
                        Integer.parseInt(parts[2])};
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public UserProfile copy() {
        // String fields share references with this object; assigning any field of the copy leaves
        // this object unchanged.
        UserProfile up = new UserProfile();
        up.userId = this.userId;
        up.username = this.username;
        up.nickname = this.nickname;
        up.avatar = this.avatar;

        up.authType = this.authType;
        up.birthday = this.birthday;
        up.gender = this.gender;
        up.passwordState = this.passwordState;
        up.perfectProfileState = this.perfectProfileState;
        up.openid = this.openid;

        up.avatarFrame = this.avatarFrame;
        up.avatarFrameExpire = this.avatarFrameExpire;
        up.originalCountryId = this.originalCountryId;
        return up;
    }

    @Override
    public void readFieldsVersioned(JSONObject json, int version) throws JSONException {
        // Keys "1", "4", "6", "7" and "8" use get and throw JSONException when missing; the rest
        // fall back to an empty string or zero.
        this.userId = json.getLong("1");
        this.nickname = json.optString("2");
        this.avatar = json.optString("3");
        this.authType = json.getInt("4");
        this.birthday = json.optString("5");
        this.gender = json.getInt("6");
        this.passwordState = json.getInt("7");
        this.perfectProfileState = json.getInt("8");
        this.openid = json.optString("9");
        // username is read only from version 5 data and stays null for older data, while
        // avatarFrame and its expiry are read at every version.
        if (version >= 5) {
            this.username = json.optString("10");
        }
        this.avatarFrame = json.optString("11");
        this.avatarFrameExpire = json.optLong("12");
        // originalCountryId is read only from version 12; older data leaves it 0, as does a
        // missing key.
        if (version >= 12) {
            this.originalCountryId = json.optInt("13");
        }
    }

    /*

   1  num  userID
   2  str  nickName
   3  str  avatar
   4  num  authType
   5  str  birthday
   6  num  gender
   7  num  passwordState
   8  num  perfectProfileState
   9  str  openID
   10  str  username
   11  str avatar frame url
   12  num  avatar frame expire
   13  num  original country id
     */
}
