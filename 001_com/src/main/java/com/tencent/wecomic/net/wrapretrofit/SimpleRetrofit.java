package com.tencent.wecomic.net.wrapretrofit;

import com.tencent.wecomic.WeComicsApp;

import app.net.request.CacheControlInterceptor;
import app.net.request.HttpDnsResolver;
import app.net.request.RequestConfig;
import app.net.base.request.RequestTimingInterceptor;

import j.c_2;
import j.x;

import java.io.File;

public class SimpleRetrofit extends BaseRetrofit {
    @Override
    protected String getBaseUrl() {
        return RequestConfig.baseUrl;
    }

    @Override
    protected void provideInterceptors(x.b builder) {
        // These interceptors are added after the built-in ones from BaseRetrofit.
        builder.a(new CacheControlInterceptor());
        builder.b(new RequestTimingInterceptor());
    }

    @Override
    protected void wrapOkHttpBuilder(x.b builder) {
        // Uses the "HttpCacheDir" folder under the app's external cache directory, with a size
        // limit of 1024 * 1024 * 4 = 4,194,304 bytes.
        File cacheDir = new File(WeComicsApp.getInstance().getExternalCacheDir(), "HttpCacheDir");
        builder.a(new c_2(cacheDir, 1024 * 1024 * 4));
        // Whether HttpDns is used follows the config flag read when the client is built.
        builder.a(new HttpDnsResolver(RequestConfig.instance.httpDnsEnabled));
    }
}
