/*
 * POST request over HttpURLConnection, built by RequestBuilder below SDK 21. openConnection2 opens
 * the URL returned by getBodyText and enables output, and configure writes the body after the
 * superclass setup. Subclasses supply the params, charset, header provider and content type. The
 * default JSON path transforms the body, Base64-encodes it and signs it into an SC header in the
 * same way as OkHttpPostRequest. getUrl returns null until openConnection2 has run.
 */
package app.net.request;

import android.util.Base64;

import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

abstract class UrlConnectionRequest extends ConnectionRequest {

    protected enum ContentType {
        APPLICATION_X_WWW_FORM_URLENCODED,
        MULTIPART_FORM_DATA,
        APPLICATION_JSON,
        APPLICATION_JSON_ENCODED
    }

    UrlConnectionRequest(RequestBuilder config) {
        super(config);
    }

    @Override
    protected void configure(HttpURLConnection connection) throws IOException {
        // Request properties must be set before getOutputStream, which connects; both writers set
        // Content-Type (and SC for JSON) before writing.
        super.configure(connection);

        switch (getContentType()) {
            case APPLICATION_X_WWW_FORM_URLENCODED:
                writePostForm(connection, getParams(), getCharset());
                break;
            case APPLICATION_JSON:
                writePostJson(connection, getParams(), getCharset(), false);
                break;
            case APPLICATION_JSON_ENCODED:
                writePostJson(connection, getParams(), getCharset(), true);
                break;
        }
    }

    private String mRequestUrl;

    @Override
    public final String getUrl() {
        return mRequestUrl;
    }

    @Override
    protected HttpURLConnection openConnection2() throws IOException {
        // In the RequestBuilder subclasses, getBodyText returns the resolved URL; it is stored so
        // getUrl can report it.
        mRequestUrl = getBodyText();
        if (Logger.enabled) {
            Logger.debug("UrlConnRequest", getUrl());
        }
        URL url = new URL(mRequestUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Output must be enabled before either body writer calls getOutputStream.
        urlConnection.setDoOutput(true);
        return urlConnection;
    }

    protected ContentType getContentType() {
        return ContentType.APPLICATION_JSON;
    }

    /**
     * Uses the same encoding as OkHttpPostRequest.writePostForm but with the subclass charset, so
     * {q="a b"} gives "q=a+b".
     */
    private void writePostForm(HttpURLConnection connection, HashMap<String, ?> params, String charset) throws IOException {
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
                sb.append(URLEncoder.encode(key, charset));
                sb.append("=");
                sb.append(value != null ? URLEncoder.encode(value.toString(), charset) : "");
            }
        }
        String postForm = sb.toString();

        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        connection.getOutputStream().write(postForm.getBytes(charset));
    }

    private void writePostJson(HttpURLConnection connection, HashMap<String, ?> params, String charset, boolean encoding) throws IOException {
        String json = "";
        if (params != null && params.size() > 0) {
            json = new JSONObject(params).toString();
            if (encoding) {
                json = URLEncoder.encode(json, charset);
            }
        }
        String key = AppConfigs.getString("TKey");
        byte[] gptData = Base64.encode(l.b.RequestCipher.encrypt(json, key), Base64.DEFAULT);

        // The header provider and its map must both be non-null: new HashMap<>(null) throws
        // NullPointerException out of configure.
        Map<String, String> commonParams = getHeaderProvider().getHeaders();
        HashMap<String, Object> signDataMap = new HashMap<>(commonParams);
        // Base64.DEFAULT output includes line breaks, and they are part of both the signed body
        // string and the bytes written.
        signDataMap.put("body", new String(gptData));
        signDataMap.put("key", key);
        String sc = buildSignedParams(signDataMap);
        sc = IoUtils.md5(sc);
        connection.setRequestProperty("SC", sc);
        connection.setRequestProperty("Content-Type", "application/json");
        if (Logger.enabled) {
            // Logs the JSON before the transform, not the bytes sent.
            Logger.debug("UrlConnRequest", "Post entity = " + json);
        }

        connection.getOutputStream().write(gptData);
    }

    /**
     * Declared final so every subclass sends POST, matching the output enabled in openConnection2.
     */
    @Override
    protected final String getMethod() {
        return "POST";
    }

    protected String getMimeType() {
        return null;
    }
}
