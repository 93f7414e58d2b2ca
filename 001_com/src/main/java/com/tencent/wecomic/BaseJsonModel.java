/*
 * Base for models that write themselves into org.json objects and read back through a versioned
 * hook. toJsonObject lets the subclass fill fields with writeFields, then stamps the reserved "v"
 * key with 12. fromJsonObject builds an instance by reflection and passes the stored "v" to
 * readFieldsVersioned, so a subclass can read older layouts.
 */
package com.tencent.wecomic;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonModel implements JsonModel {

    /**
     * Returns null on null input, malformed JSON or any failure while reading; the exception is
     * printed, not rethrown.
     */
    public static <T extends BaseJsonModel> T fromJson(String jsonString, Class<T> clazz) {
        if (jsonString != null) {
            try {
                JSONObject jObj = new JSONObject(jsonString);
                return fromJsonObject(jObj, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final JSONObject toJsonObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        writeFields(jObj);
        // Checked after writeFields, so a subclass that writes its own "v" fails loudly instead of
        // having its value silently replaced by the stamp.
        if (jObj.has("v")) {
            throw new RuntimeException("Key 'v' is reserved");
        }
        jObj.put("v", 12);
        return jObj;
    }

    public final String toJsonString() {
        try {
            JSONObject jObj = toJsonObject();
            return jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * clazz needs an accessible no-argument constructor; if newInstance fails, this returns null
     * rather than throwing.
     */
    public static <T extends BaseJsonModel> T fromJsonObject(JSONObject jObj, Class<T> clazz) throws JSONException {
        if (jObj != null) {
            BaseJsonModel bean;
            try {
                bean = clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // JSON without a "v" key is read as version 1.
            int version = jObj.optInt("v", 1);
            bean.readFieldsVersioned(jObj, version);
            return (T) bean;
        }
        return null;
    }
}
