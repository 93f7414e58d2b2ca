package app.net.http.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * The reply of an HttpRequest: the decoded JSON body on success, or an error message. The field
 * getters give a top-level field of the body as text; the "Of" getters a field of any JSON object
 * text; parseList/parseObject map JSON text onto beans (fastjson). Each gives null when the text is
 * missing or not JSON.
 */
public class HttpResponse {

    public final boolean success;
    public final String errorMessage;
    private final String body;

    public HttpResponse(boolean success, String body, String errorMessage) {
        this.success = success;
        this.body = body;
        this.errorMessage = errorMessage;
    }

    public String getBody() {
        return body;
    }

    public String body() {
        return body;
    }

    public String getField(String key) {
        return getFieldOf(body, key);
    }

    public String getValue(String key) {
        return getField(key);
    }

    public String getString(String key) {
        return getField(key);
    }

    public String get(String key) {
        return getField(key);
    }

    public String getFieldOf(String json, String key) {
        try {
            // An array body is not an object, so parsing throws and the catch gives null.
            JSONObject object = json == null ? null : JSON.parseObject(json);
            // A nested object or array comes back as its JSON text; a missing key gives null.
            return object == null ? null : object.getString(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getJsonValue(String json, String key) {
        return getFieldOf(json, key);
    }

    public String getString(String json, String key) {
        return getFieldOf(json, key);
    }

    public String find(String json, String key) {
        return getFieldOf(json, key);
    }

    public <T> List<T> parseList(String json, Class<T> cls) {
        try {
            return json == null ? null : JSON.parseArray(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public <T> T parseObject(String json, Class<T> cls) {
        try {
            return json == null ? null : JSON.parseObject(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // A failed reply shows its error message instead of the body.
        return success ? body : "HttpResponse{error=" + errorMessage + "}";
    }
}
