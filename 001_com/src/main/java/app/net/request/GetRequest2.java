/*
 * Builds and runs a synchronous GET request through OkHttp. doRequest resolves the configured URL,
 * appends the encoded params with appendQuery, copies the dynamic headers, adds a signature header
 * and tags the request with any cache policy. It then executes the request on the inherited
 * httpClient. The final URL is kept in requestUrl so getUrl can report it after doRequest has run.
 * Non-2xx statuses and thrown exceptions are both returned as a failed RequestResult rather than
 * propagated.
 */
package app.net.request;

import app.config.AppConfigs;
import app.config.IoUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.Request;
import okhttp3.Response;

/**
 * @ClassName GetRequest2
 * @Description get 请求
 */
class GetRequest2 extends ApiRequest {
    private String requestUrl;

    GetRequest2(RequestBuilder config) {
        super(config);
    }

    /**
     * 附加参数到URL
     *
     * @param query  处理的URL
     * @param params URL请求参数
     */
    private void appendQuery(StringBuilder query, HashMap<String, ?> params) {
        // Null or empty params leave the URL untouched, so no dangling ? or & is added.
        if (params == null || params.size() == 0) return;

        //URL后拼接参数，可能包含?和&
        if (query.indexOf("?") == -1) {
            query.append("?");
        } else {
            query.append("&");
        }
        Set<String> paramKeys = params.keySet();
        Iterator<String> iterator = paramKeys.iterator();
        boolean isFirst = true;
        try {
            while (iterator.hasNext()) {
                if (!isFirst) {
                    query.append("&");
                }
                isFirst = false;

                String paramKey = iterator.next();
                Object paramVal = params.get(paramKey);
                query.append(URLEncoder.encode(paramKey, "utf-8"));
                query.append("=");
                // Pairs come out in HashMap iteration order, and a null value becomes an empty
                // value such as "b=".
                query.append(paramVal != null ? URLEncoder.encode(paramVal.toString(), "utf-8") : "");
            }
        } catch (UnsupportedEncodingException ignore) {
            //utf-8应该起不到抛这个异常
        }
    }

    @Override
    protected RequestResult doRequest() {
        Request.Builder requestBuilder = new Request.Builder();
        StringBuilder fullUrl = new StringBuilder(RequestBuilder.resolveUrl(config.url, config.flags));

        appendQuery(fullUrl, config.params);
        requestUrl = fullUrl.toString();

        //写入动态请求头
        requestBuilder.url(fullUrl.toString());
        if (config.headers != null) {
            Map<String, String> headers = config.headers.getHeaders();
            if (headers != null && headers.size() > 0) {
                for (String headerKey :
                        headers.keySet()) {
                    requestBuilder.header(headerKey, headers.get(headerKey));
                }
                // The signature input is a copy of the headers plus a "key" entry read from
                // AppConfigs, so that entry is never sent as a header itself; SC is added only
                // when at least one dynamic header exists.
                HashMap<String, String> params = new HashMap<>(headers);
                params.put("key", AppConfigs.getValue("TKey"));
                requestBuilder.header("SC", IoUtils.md5(buildSignedParams(params)));
            }
        }

        if (config.cachePolicy != null) {
            requestBuilder.tag(RequestTag.class, config.cachePolicy);
        }
        Response response;
        Request request = null;
        // Stays -1 if building or executing fails before a response arrives; otherwise it keeps
        // the real status, even for non-2xx replies.
        int status = -1;
        try {
            request = requestBuilder.build();
            response = httpClient.newCall(request).execute();

            status = response.code();
            // Non-2xx responses are closed and turned into an exception so that the catch below
            // reports them as failures together with their status.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + status);
            }
            // The from-cache flag is true only when this header's value is exactly "true".
            String fromCacheHeader = response.header("wecomics_android_from_cache");
            return new RequestResult(request, response, true, status, false,
                    null, fromCacheHeader != null && fromCacheHeader.equals("true"));

        } catch (Exception e) {
            return new RequestResult(request, null, false, status, true, e, false);
        }

    }

    @Override
    String getUrl() {
        return requestUrl;
    }
}
