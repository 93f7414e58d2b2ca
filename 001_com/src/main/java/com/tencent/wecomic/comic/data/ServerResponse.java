/*
 * Base for every server reply. parseJsonInternal builds the JSON object, creates the requested
 * subclass by reflection and runs parseResponse. parseResponse reads the common error_code and
 * msg, then hands the "data" field to the subclass. A subclass overrides parseData for an object
 * payload or parseArray for an array payload, and the version it leaves unoverridden throws, so a
 * payload of the other shape fails. Any exception ends as a null result, with the exception
 * optionally passed back to the caller.
 */
package com.tencent.wecomic.comic.data;

import app.config.Logger;
import com.tencent.wecomic.BaseJsonModel;
import com.tencent.wecomic.thirdparty.CrashHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse extends BaseJsonModel {
    public int errorCode;
    public String message;

    protected void parseArray(JSONArray arr) throws JSONException {
        throw new JSONException("Expecting a JSONObject, but found a JSONArray");
    }

    protected void parseData(JSONObject obj) throws JSONException {
        throw new JSONException("Expecting a JSONArray, but found a JSONObject");
    }

    protected final void parseResponse(JSONObject obj, boolean baseClassUse) throws JSONException {
        errorCode = obj.getInt("error_code");
        message = obj.getString("msg");

        // The payload is parsed only for subclasses, and only when errorCode is 2 or
        // isDataRequired returns false. For other error codes, only errorCode and message are
        // kept. When the payload is parsed but is missing, or is neither an object nor an array,
        // the whole parse fails.
        if (!baseClassUse && (errorCode == 2 || !isDataRequired())) {
            Object data = obj.opt("data");
            if (data instanceof JSONObject) {
                JSONObject dataJson = (JSONObject) data;
                parseData(dataJson);
            } else if (data instanceof JSONArray) {
                JSONArray dataJson = (JSONArray) data;
                parseArray(dataJson);
            } else {
                throw new JSONException("No 'data' field, opt('data') = " + data);
            }
        }
    }

    protected boolean isDataRequired()
    {
        return true;
    }

    public static <T extends ServerResponse> T parseJson(String jsonText, Class<T> clz, Exception[] excepHolder)
    {
        return parseJsonInternal(jsonText, clz, false, null, excepHolder);
    }

    public static <T extends ServerResponse> T fromJson2(String jsonText, Class<T> clz)
    {
        return parseJsonInternal(jsonText, clz, false, null, null);
    }

    public static <T extends ServerResponse> T parseJsonInternal(String jsonText, Class<T> clz, boolean quiet, String pullToRefreshTag, Exception[] excepHolder)
    {
        try {
            JSONObject jsonObj = new JSONObject(jsonText);
            // newInstance needs a public no-argument constructor on the requested class.
            T obj = clz.newInstance();
            ServerResponse resp = obj;
            resp.parseResponse(jsonObj, clz == ServerResponse.class);
            return obj;
        } catch (Exception e) {
            // Any exception, from a bad class or a failed parse, lands here, and excepHolder's
            // first slot receives it when given. quiet skips logging and crash reporting, and a
            // non-empty tag replaces the default log tag.
            if (excepHolder != null && excepHolder.length >= 1) {
                excepHolder[0] = e;
            }
            if (!quiet) {
                e.printStackTrace();
                if (pullToRefreshTag != null && pullToRefreshTag.length() > 0) {
                    Logger.error(pullToRefreshTag, "Inflate class " + clz + " failed, error: " + e.toString());
                } else {
                    Logger.error("ServerBaseResp", "Inflate class " + clz + " failed, error: " + e.toString());
                }
                CrashHelper.reportException(e);
            }
            return null;
        }
    }

    @Override
    public void writeFields(JSONObject json) throws JSONException {

    }

    @Override
    public void readFieldsVersioned(JSONObject json, int reflectedVersion) throws JSONException {

    }
}
