/*
 * Contract for writing fields into a JSONObject and reading them back for a given format version.
 */
package com.tencent.wecomic;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonModel {
    void writeFields(JSONObject jObj) throws JSONException;
    void readFieldsVersioned(JSONObject jObj, int version) throws JSONException;
}
