package com.tencent.wecomic.net;

import android.content.Context;

import com.tencent.wecomic.CommonHeaders;

import app.engine.http.client.HttpEngines;
import app.net.http.client.HttpRequest;
import app.net.http.client.HttpResponse;
import app.net.request.RequestBuilder;
import app.net.request.RequestConfig;
import app.net.request.ResponseParser;

import okhttp3.HttpUrl;

/**
 * The app's HttpEngines engine: sends each HttpRequest through RequestBuilder (OkHttp, the common
 * signed headers, encrypted POST bodies) and decodes the reply with ResponseParser. A path is
 * resolved against the base URL as a link would be, so "/api/..." starts at the host's root.
 */
public class OkHttpEngine implements HttpEngines.Engine {

    /** The app's context; the engine keeps no state of its own. */
    public OkHttpEngine(Context context) {
    }

    @Override
    public HttpResponse execute(HttpRequest request) {
        HttpUrl base = HttpUrl.parse(RequestConfig.baseUrl);
        // With a base ending in /x/, "v1/a" resolves to /x/v1/a on the same host and "/api/a" to
        // /api/a. A base that does not parse leaves the path as given.
        HttpUrl url = base == null ? null : base.resolve(request.getPath());
        RequestBuilder builder = new RequestBuilder();
        builder.setUrl(url != null ? url.toString() : request.getPath());
        builder.setMethod(request.getMethod());
        builder.setHeaders(CommonHeaders.getInstance());
        builder.setParams(request.getParams());
        Object result = new ResponseParser(builder.build().execute2()).parse();
        // Any result that is not a String, null included, becomes a failure whose message is its
        // string form.
        if (result instanceof String) {
            return new HttpResponse(true, (String) result, null);
        }
        return new HttpResponse(false, null, String.valueOf(result));
    }
}
