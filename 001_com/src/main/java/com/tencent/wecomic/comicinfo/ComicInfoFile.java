/*
 * Keeps a per-comic show flag, keyed by comic id, in a JSON file that a lazily created singleton
 * loads once into memory. ComicInfoMap writes all entries as an array under key "1", and each
 * ComicInfo writes its id under "1" and its flag under "2". saveInfo updates the in-memory map and
 * then rewrites the whole file, while isShow reads only from memory.
 */
package com.tencent.wecomic.comicinfo;

import android.util.Log;

import com.tencent.wecomic.BaseJsonModel;

import app.config.IoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComicInfoFile {

    public static class ComicInfoMap extends BaseJsonModel {
        @Override
        public void writeFields(JSONObject json) throws JSONException {
            JSONArray comics = new JSONArray();
            // HashMap iteration order is unspecified, so the array order can differ between saves.
            for(Map.Entry<Long, ComicInfo> entry : this.infos.entrySet()) {
                comics.put(entry.getValue().toJsonObject());
            }
            json.put("1", comics);
        }
        @Override
        public void readFieldsVersioned(JSONObject json, int version) throws JSONException {
            JSONArray comics = json.optJSONArray("1");
            if (comics != null) {
                int size = comics.length();
                for (int i = 0; i < size; i++) {
                    ComicInfo comic = fromJsonObject(comics.getJSONObject(i), ComicInfo.class);
                    if (comic != null) {
                        // When the file holds the same id twice, the first entry read is kept and
                        // later ones are logged and dropped.
                        if (!this.infos.containsKey(comic.id)) {
                            this.infos.put(comic.id, comic);
                        } else {
                            Log.e("ComicInfoFile2", "Duplicate comic info, id = " + comic.id);
                        }
                    }
                }
            }
        }

        private HashMap<Long, ComicInfo> infos = new HashMap<Long, ComicInfo>();
    }

    public static class ComicInfo extends BaseJsonModel {
        @Override
        public void writeFields(JSONObject json) throws JSONException {
            json.put("1", this.id);
            json.put("2", this.show);
        }

        @Override
        public void readFieldsVersioned(JSONObject json, int version) throws JSONException {
            // Unlike the optional array lookup in the map, these getters throw JSONException when
            // a key is missing or has the wrong type.
            this.id = json.getLong("1");
            this.show = json.getBoolean("2");
        }

        private long id;
        /**
         * Defaults to true, so an info built without setShow is shown.
         */
        private boolean show = true;
    }

    public static class ComicInfoBuilder {
        public ComicInfoBuilder setId(long id) {
            this.info.id = id;
            return this;
        }

        public ComicInfoBuilder setShow(boolean show) {
            this.info.show = show;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called after build still change that
         * instance.
         */
        public ComicInfo build() {
            return this.info;
        }

        private ComicInfo info = new ComicInfo();
    }

    private static volatile ComicInfoFile instance = null;

    private File file;
    private ComicInfoMap infoMap;

    private ComicInfoFile(File file) {
        this.file = file;
        this.load();
    }

    private void load() {
        String data = IoUtils.readFileToString(this.file);

        // If no data is read, or parsing gives null, an empty map is used below so infoMap is
        // never null afterwards.
        if (data != null && data.length() > 0) {
            this.infoMap = BaseJsonModel.fromJson(data, ComicInfoMap.class);
        }

        if (this.infoMap == null) {
            this.infoMap = new ComicInfoMap();
        }

        Log.e("ComicInfoFile2", "Load:" + data);
        for(Map.Entry entry : this.infoMap.infos.entrySet()) {
            ComicInfo info = (ComicInfo)entry.getValue();
            Log.e("ComicInfoFile2", "id = " + info.id);
            Log.e("ComicInfoFile2", "show = " + info.show);
        }
    }

    /**
     * Only the first call's file is used; later calls return the existing instance whatever file
     * they pass.
     */
    public static ComicInfoFile getInstance(File file) {
        if (instance == null) {
            synchronized(ComicInfoFile.class) {
                if (instance == null) {
                    instance = new ComicInfoFile(file);
                }
            }
        }
        return instance;
    }

    public void saveInfo(ComicInfo info) {
        if (info == null) {
            // Throwing null raises a NullPointerException before the map is changed.
            throw null;
        }

        // put replaces any entry with the same id; if serialization gives null, memory is updated
        // but the file is not.
        this.infoMap.infos.put(info.id, info);
        String data = this.infoMap.toJsonString();
        if (data != null) {
            IoUtils.writeStringToFile(this.file, data);
        }
    }

    // Comics without a stored entry are shown by default.
    public boolean isShow(long comicId) {
        ComicInfo info = this.infoMap.infos.get(comicId);
        return (info == null || info.show);
    }
}
