/*
 * Sends a non-multipart POST through the shared OkHttp client, encoding config.params either as a
 * URL-encoded form or as a transformed, signed JSON body, depending on the flags. doRequest
 * resolves the URL, copies the provider headers and chooses the body writer through
 * getContentType. It then runs the call synchronously and reports the outcome in a RequestResult,
 * including whether CacheControlInterceptor marked the reply as served without the network. The
 * provider headers are applied before the body writer runs, so the writer's Content-Type and SC
 * headers replace provider values of the same name.
 */
package app.net.request;

import android.util.Base64;

import app.config.AppConfigs;
import app.config.IoUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class OkHttpPostRequest extends ApiRequest {

    private String mRequestUrl;

    /**
     * Keys and values are UTF-8 percent-encoded and joined with '&', so {a=1, b=null} gives
     * "a=1&b=" in HashMap iteration order; null or empty params give an empty body.
     */
    private void writePostForm(Request.Builder builder, HashMap<String, ?> params) throws UnsupportedEncodingException {
        builder.header("Content-Type", "application/x-www-form-urlencoded");

        StringBuilder sb = new StringBuilder();
        boolean firstInForm = true;
        if (params != null && params.size() > 0) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                if (!firstInForm) {
                    sb.append("&");
                }
                firstInForm = false;
                Object value = params.get(key);
                sb.append(URLEncoder.encode(key, "utf-8"));
                sb.append("=");
                sb.append(value != null ? URLEncoder.encode(value.toString(), "utf-8") : "");
            }
        }
        String postBody = sb.toString();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postBody);
        builder.post(requestBody);
    }

    protected enum OkHttpContentType {
        APPLICATION_X_WWW_FORM_URLENCODED,
        MULTIPART_FORM_DATA,
        APPLICATION_JSON,
        APPLICATION_JSON_ENCODED
    }

    OkHttpPostRequest(RequestBuilder config) {
        super(config);
    }

    @Override
    protected RequestResult doRequest() {
        int responseCode = -1;
        Response response = null;
        Request.Builder builder = new Request.Builder();

        mRequestUrl = RequestBuilder.resolveUrl(config.url, config.flags);
        builder.url(mRequestUrl);

        HeaderProvider provider = this.config.headers;
        Map<String, String> headers = null;
        if (provider != null) {
            headers = provider.getHeaders();
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }

        Request request = null;
        // The catch takes any exception from building the body or running the call, not only
        // IOException, and turns it into a failed result.
        try {
            switch (getContentType()) {
                case APPLICATION_X_WWW_FORM_URLENCODED:
                    writePostForm(builder, config.params);
                    break;
                case APPLICATION_JSON:
                    writePostJson(builder, config.params, headers, false);
                    break;
                case APPLICATION_JSON_ENCODED:
                    writePostJson(builder, config.params, headers, true);
                    break;
            }

            request = builder.build();
            response = httpClient.newCall(request).execute();

            responseCode = response.code();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + responseCode);
            }

            // CacheControlInterceptor sets this header when the reply came without a network
            // response.
            String fromCacheFlag = response.header("wecomics_android_from_cache");
            boolean fromCache = fromCacheFlag != null && fromCacheFlag.equals("true");

            return new RequestResult(request, response, true, responseCode, false, null, fromCache);
        } catch (Exception e) {
            return new RequestResult(request, null, false, responseCode, true, e, false);
        }
    }

    @Override
    String getUrl() {
        return mRequestUrl;
    }

    /**
     * Bit 2 selects JSON; with bit 4 also set the JSON is sent as is, otherwise it is URL-encoded
     * first. For example, flags 6 gives APPLICATION_JSON, flags 2 gives APPLICATION_JSON_ENCODED,
     * and flags 0 or the unset value Integer.MIN_VALUE (bit 2 clear) falls back to
     * APPLICATION_JSON.
     */
    protected OkHttpContentType getContentType() {
        int flags = config.flags;
        if ((flags & 2) != 0) {
            if ((flags & 4) != 0) {
                return OkHttpContentType.APPLICATION_JSON;
            }
            return OkHttpContentType.APPLICATION_JSON_ENCODED;
        }
        // 默认
        return OkHttpContentType.APPLICATION_JSON;
    }

    /**
     * The body is the JSON after l.b.RequestCipher.encrypt with the "TKey" config value, then
     * Base64. The "SC" header is the md5 of buildSignedParams over the request headers plus "body"
     * and "key". Empty params still produce a transformed body from "".
     */
    private void writePostJson(Request.Builder builder, HashMap<String, ?> params, Map<String, String> headers, boolean encoding) throws UnsupportedEncodingException {
        builder.header("Content-Type", "application/json");

        String json = "";
        // With encoding true, the JSON text is percent-encoded before the transform, so {"a":1}
        // becomes %7B%22a%22%3A1%7D.
        if (params != null && params.size() > 0) {
            json = new JSONObject(params).toString();
            if (encoding) {
                json = URLEncoder.encode(json, "utf-8");
            }
        }
        String key = AppConfigs.getString("TKey");
        // Base64.DEFAULT inserts line breaks, and they stay in both the bytes posted and the
        // string that is signed.
        byte[] gptData = Base64.encode(l.b.RequestCipher.encrypt(json, key), Base64.DEFAULT);

        // Requires headers to be non-null: new HashMap<>(null) throws NullPointerException, which
        // the catch in doRequest turns into a failed result.
        HashMap<String, Object> signDataMap = new HashMap<>(headers);

        // The signature covers the Base64 text exactly as sent plus the key, so any later change
        // to the body no longer matches SC.
        signDataMap.put("body", new String(gptData));
        signDataMap.put("key", key);
        String sc = buildSignedParams(signDataMap);
        sc = IoUtils.md5(sc);
        builder.header("SC", sc);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), gptData);
        builder.post(requestBody);
    }
}
