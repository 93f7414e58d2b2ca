/*
 * GET variant that builds its URL from getBodyText plus encoded parameters and adds a signature
 * header computed from the provider headers and a configured key. openConnection2 stores the final
 * URL so getUrl reports it, and configure layers the signature on top of the base timeout and
 * header setup.
 */
package app.net.request;

import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

/**
 * 基于HttpUrlConnection的GET请求实现
 */
abstract class GetRequest extends ConnectionRequest {
    private String url;

    GetRequest(RequestBuilder config) {
        super(config);
    }

    private void appendQuery(StringBuilder sb, HashMap<String, ?> params) {
        if (params == null || params.size() == 0) {
            return;
        }
        if (sb.indexOf("?") == -1) {
            sb.append("?");
        } else {
            sb.append("&");
        }
        Set<String> keySet = params.keySet();
        int index = 0;
        String charset = this.getCharset();
        try {
            for (String key : keySet) {
                if (0 != index) {
                    sb.append("&");
                }
                index++;
                Object value = params.get(key);
                sb.append(URLEncoder.encode(key, charset));
                sb.append("=");
                sb.append(value != null ? URLEncoder.encode(value.toString(), charset) : "");
            }
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    public final String getUrl() {
        return this.url;
    }

    @Override
    protected final String getMethod() {
        return "GET";
    }

    @Override
    protected HttpURLConnection openConnection2() throws IOException {
        String bodyText = getBodyText();
        StringBuilder url = new StringBuilder(bodyText);
        HashMap<String, ?> params = this.getParams();
        this.appendQuery(url, params);
        this.url = url.toString();
        if (Logger.DEBUG) {
            Logger.i("UrlConnRequest", this.getUrl());
        }
        String encrypt = url.toString();
        URL urlconn = new URL(encrypt);

        return (HttpURLConnection) urlconn.openConnection();

    }

    @Override
    protected void configure(HttpURLConnection connection) throws IOException {
        super.configure(connection);
        HashMap<String, String> tmpHeader = new HashMap<>(getHeaderProvider().getHeaders());
        tmpHeader.put("key", AppConfigs.getString("TKey"));
        connection.setRequestProperty("SC", IoUtils.md5(buildSignedParams(tmpHeader)));
    }
}
