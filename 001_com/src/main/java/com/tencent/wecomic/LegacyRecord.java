/*
 * Serialises a record to and from JSON through BaseJsonModel's writeFields and readFieldsVersioned
 * hooks, using numeric string keys and a nested options object stored under its own key. Reading
 * is gated by a version number: fields added later are read only when the version is high enough
 * and otherwise keep their Java defaults. Writing always emits the full current set of keys.
 */
package com.tencent.wecomic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class LegacyRecord extends BaseJsonModel {
    public int code;
    public String[] tags;
    public long[] ids;
    public String[] names;
    public LegacyOptions options;
    public boolean enabled;
    public boolean visible;
    public int level;
    public int count;
    public boolean locked;
    public boolean archived;

    @Override
    public void writeFields(JSONObject json) throws JSONException {
        // Arrays and options are written only when non-null, so a null field leaves its key out.
        // Primitives are always written.
        json.put("1", this.code);
        //tags
        if (this.tags != null) {
            final int N = this.tags.length;
            JSONArray arr = new JSONArray();
            for (int i = 0; i < N; i++) {
                arr.put(this.tags[i]);
            }
            json.put("2", arr);
        }
        //ids
        if (this.ids != null) {
            final int N = this.ids.length;
            JSONArray arr = new JSONArray();
            for (int i = 0; i < N; i++) {
                arr.put(this.ids[i]);
            }
            json.put("4", arr);
        }
        //names
        if (this.names != null) {
            final int N = this.names.length;
            JSONArray arr = new JSONArray();
            for (int i = 0; i < N; i++) {
                arr.put(this.names[i]);
            }
            json.put("5", arr);
        }
        //options
        if (this.options != null) {
            json.put("6", this.options.toJsonObject());
        }
        json.put("7", this.enabled);
        json.put("8", this.visible);
        json.put("9", this.level);
        json.put("10", this.locked);
        json.put("11", this.count);
        json.put("12", this.archived);
    }

    @Override
    public void readFieldsVersioned(JSONObject json, int version) throws JSONException {
        // Key "1" is required at every version, and getInt throws JSONException if it is missing.
        this.code = json.getInt("1");
        //tags
        JSONArray arr = json.optJSONArray("2");
        if (arr != null) {
            final int N = arr.length();
            this.tags = new String[N];
            for (int i = 0; i < N; i++) {
                this.tags[i] = arr.getString(i);
            }
        }
        // Example: version 6 data fills tags, ids and names, while options, the flags, level and
        // count keep null, false and 0.
        if (version >= 4) {
            //ids
            arr = json.optJSONArray("4");
            if (arr != null) {
                final int N = arr.length();
                this.ids = new long[N];
                for (int i = 0; i < N; i++) {
                    this.ids[i] = arr.getLong(i);
                }
            }
        }
        if (version >= 6) {
            //names
            arr = json.optJSONArray("5");
            if (arr != null) {
                final int N = arr.length();
                this.names = new String[N];
                for (int i = 0; i < N; i++) {
                    this.names[i] = arr.getString(i);
                }
            }
        }
        if (version >= 8) {
            //options
            JSONObject sub = json.optJSONObject("6");
            if (sub != null) {
                this.options = BaseJsonModel.fromJsonObject(sub, LegacyOptions.class);
            }
        }
        // From version 11, keys "7" to "11" are required and throw if absent, while "12" uses
        // optBoolean and falls back to false.
        if (version >= 11) {
            this.enabled = json.getBoolean("7");
            this.visible = json.getBoolean("8");
            this.level = json.getInt("9");
            this.locked = json.getBoolean("10");
            this.count = json.getInt("11");
            this.archived = json.optBoolean("12");
        }
    }

    public static class LegacyOptions extends BaseJsonModel {
        public boolean active;
        public int minValue;
        public int maxValue;

        @Override
        public void writeFields(JSONObject obj) throws JSONException {
            obj.put("1", this.active);
            obj.put("2", this.minValue);
            obj.put("3", this.maxValue);
        }

        @Override
        public void readFieldsVersioned(JSONObject obj, int version) throws JSONException {
            // Unlike the outer record, the version is ignored here and all three keys are
            // required.
            this.active = obj.getBoolean("1");
            this.minValue = obj.getInt("2");
            this.maxValue = obj.getInt("3");
        }
    }
}
