/*
 * Parses comics from the "list" array of the data object, building one ComicItem per entry through
 * parseComicItem. A ComicItem can also be stored as JSON under short numeric keys through
 * writeFields and readFieldsVersioned, and passed as a Parcel. In each of these pairs, both sides
 * must agree on key names or field order. ComicTag holds only a tag name and is Serializable, so
 * tag lists can go inside both forms.
 */
package com.tencent.wecomic.comic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.wecomic.BaseJsonModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicListResponse extends ServerResponse {

    public ArrayList<ComicItem> comics;

    public static class ComicItem extends BaseJsonModel implements  Parcelable {

        public int comicId;
        public String title;

        /**
         * Starts as an empty list, and parseComicItem never fills it. Parsed items therefore carry
         * an empty list here, while their tag names go to tagList.
         */
        public List<String> tags = new ArrayList<String>();

        public String coverHUrl;
        public String coverVUrl;
        public String coverSUrl;

        public List<ComicTag> tagList;


        public ComicItem() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeFields(JSONObject json) throws JSONException {

            json.put("1", comicId);
            json.put("2", title);
            json.put("3", tags);
            json.put("4", coverHUrl);
            json.put("5", coverVUrl);
            json.put("6", coverSUrl);
            json.put("7", tagList);
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(comicId);
            dest.writeString(title);
            dest.writeList(tags);
            dest.writeString(coverHUrl);
            dest.writeString(coverVUrl);
            dest.writeString(coverSUrl);
            dest.writeList(tagList);
        }

        /**
         * Reads back in the order writeToParcel wrote. tags uses the ComicItem class loader and
         * tagList the ComicTag loader to resolve the list elements.
         */
        protected ComicItem(Parcel in) {

            comicId = in.readInt();
            title = in.readString();
            tags = in.readArrayList(ComicItem.class.getClassLoader());
            coverHUrl = in.readString();
            coverVUrl = in.readString();
            coverSUrl = in.readString();
            tagList = in.readArrayList(ComicTag.class.getClassLoader());
        }

        public static final Creator<ComicItem> CREATOR = new Creator<ComicItem>() {
            @Override
            public ComicItem createFromParcel(Parcel in) {
                return new ComicItem(in);
            }

            @Override
            public ComicItem[] newArray(int size) {
                return new ComicItem[size];
            }
        };

        @Override
        public void readFieldsVersioned(JSONObject json, int reflectedVersion) throws JSONException {

            // Keys 1 and 4 to 6 are required, while a missing title becomes "". Keys 3 and 7 are
            // read back as the lists that writeFields stored.
            comicId = json.getInt("1");
            title = json.optString("2");
            tags = (List<String>)json.opt("3");
            coverHUrl = json.getString("4");
            coverVUrl = json.getString("5");
            coverSUrl = json.getString("6");
            tagList = (List<ComicTag>)json.get("7");
        }
    }

    public static class ComicTag implements Serializable {

        public String name;
    }

    /**
     * The id, the title, the three cover URLs and the "tag" array are all required. Each tag
     * object must have "tag_id" and "name", but only the name is kept.
     */
    static public ComicItem parseComicItem(JSONObject item) throws JSONException {
        ComicItem comicItem = new ComicItem();
        comicItem.comicId = item.getInt("comic_id");
        comicItem.title = item.getString("title");
        comicItem.coverHUrl = item.getString("cover_h_url");
        comicItem.coverVUrl = item.getString("cover_v_url");
        comicItem.coverSUrl = item.getString("cover_s_url");

        JSONArray tagArry = item.getJSONArray("tag");
        int cntTag = tagArry.length();
        comicItem.tagList = new ArrayList<ComicTag>(cntTag);
        for (int m = 0; m < cntTag; ++m) {
            JSONObject tagItem = tagArry.getJSONObject(m);
            ComicTag tag = new ComicTag();

            int tagId = tagItem.getInt("tag_id");
            tag.name = tagItem.getString("name");

            comicItem.tagList.add(tag);
        }

        return comicItem;
    }

    protected void parseData(JSONObject obj) throws JSONException {
        // A missing "list" array, or a missing "read_minshort_time" int, makes the whole parse
        // fail, even though the latter is not kept in a field.
        JSONArray list = obj.getJSONArray("list");
        int listLength = list.length();
        comics = new ArrayList<ComicItem>(listLength);
        for (int i = 0; i < listLength; ++i) {
            JSONObject item = list.getJSONObject(i);
            ComicItem comicItem = parseComicItem(item);
            comics.add(comicItem);
        }
        int readMinShortTime = obj.getInt("read_minshort_time");
    }
}
