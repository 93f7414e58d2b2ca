/*
 * Parses a JSON array of popup definitions into PopupItem objects, and lets each item travel two
 * other ways: as a compact JSON object keyed by numbers through writeFields and
 * readFieldsVersioned, and through an Android Parcel. parseArray feeds each element to parsePopup
 * in array order. The server keys, the numeric JSON keys and the parcel order are three separate
 * mappings of the same ten fields, so a new field needs an entry in each of them.
 */
package com.tencent.wecomic.comic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.wecomic.BaseJsonModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupListConfig extends ServerResponse {

    public ArrayList<PopupItem> popups;

    /**
     * Every key except read_minshort_time and popup_times_setting is required and throws
     * JSONException when absent. read_minshort_time is read only when popup_position is 3 and must
     * then be present; other positions leave it at 0. popup_times_setting falls back to 0.
     */
    public static PopupItem parsePopup(JSONObject object) throws JSONException {
        PopupItem result = new PopupItem();
        result.popupId = object.getLong("id");
        result.picUrl = object.getString("pic");
        result.link = object.getString("link");
        result.popupType = object.getInt("popup_type");
        result.popupPosition = object.getInt("popup_position");
        result.popupPriority = object.getInt("popup_priority");
        result.width = object.getInt("width");
        result.height = object.getInt("height");
        if (result.popupPosition == 3)
            result.readMinShortTime = object.getInt("read_minshort_time");
        result.popupTimesSetting = object.optInt("popup_times_setting");
        return result;
    }

    @Override
    protected void parseArray(JSONArray data) throws JSONException {
        int length = data.length();
        popups = new ArrayList<>(length);
        for (int i = 0; i < length; ++i) {
            JSONObject item = data.getJSONObject(i);
            popups.add(parsePopup(item));
        }
    }

    public static class PopupItem extends BaseJsonModel implements Parcelable {
        public long popupId;
        public String picUrl;
        public String link;
        public int popupType;
        public int popupPosition;
        public int popupPriority;
        public int width;
        public int height;
        public int readMinShortTime;

        public int popupTimesSetting;

        /**
         * Numeric keys 1 to 8, 10 and 11 name the fields, and 9 is not written;
         * readFieldsVersioned must read back the same numbers.
         */
        @Override
        public void writeFields(JSONObject dst) throws JSONException {
            dst.put("1", picUrl);
            dst.put("2", link);
            dst.put("3", popupType);
            dst.put("4", popupPosition);
            dst.put("5", popupPriority);
            dst.put("6", width);
            dst.put("7", height);
            dst.put("8", readMinShortTime);
            dst.put("10", popupId);
            dst.put("11", popupTimesSetting);
        }

        /**
         * Writes the ten fields in a fixed order that the Parcel constructor reads back in exactly
         * the same order; reordering one side without the other shifts every later value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(popupId);
            dest.writeString(picUrl);
            dest.writeString(link);
            dest.writeInt(popupType);
            dest.writeInt(popupPosition);
            dest.writeInt(popupPriority);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeInt(readMinShortTime);
            dest.writeInt(popupTimesSetting);
        }

        /**
         * Lets Android rebuild PopupItem instances, and arrays of them, from a Parcel through the
         * protected constructor.
         */
        public static final Parcelable.Creator<PopupItem> CREATOR = new Parcelable.Creator<PopupItem>() {
            @Override
            public PopupItem createFromParcel(Parcel source) {
                return new PopupItem(source);
            }

            @Override
            public PopupItem[] newArray(int size) {
                return new PopupItem[size];
            }
        };

        public PopupItem() {
        }

        protected PopupItem(Parcel in) {
            this();
            popupId = in.readLong();
            picUrl = in.readString();
            link = in.readString();
            popupType = in.readInt();
            popupPosition = in.readInt();
            popupPriority = in.readInt();
            width = in.readInt();
            height = in.readInt();
            readMinShortTime = in.readInt();
            popupTimesSetting = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Keys 1 and 2 fall back to empty strings, while 3 to 8 and 11 are required and throw when
         * absent. Key 10 is read only when version is 10 or higher, so older records keep popupId
         * at 0.
         */
        @Override
        public void readFieldsVersioned(JSONObject src, int version) throws JSONException {
            picUrl = src.optString("1");
            link = src.optString("2");
            popupType = src.getInt("3");
            popupPosition = src.getInt("4");
            popupPriority = src.getInt("5");
            width = src.getInt("6");
            height = src.getInt("7");
            readMinShortTime = src.getInt("8");
            if (version >= 10) {
                popupId = src.getLong("10");
            }
            popupTimesSetting = src.getInt("11");
        }
    }
}
