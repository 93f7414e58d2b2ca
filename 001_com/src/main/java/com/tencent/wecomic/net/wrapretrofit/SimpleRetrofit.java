/*
 * A concrete client whose default constructor builds its Retrofit through BaseRetrofit, using
 * RequestConfig.baseUrl. It adds a 4 MB disk cache, an HttpDNS resolver switched by config, a
 * cache-control interceptor and a network timing interceptor.
 */
package com.tencent.wecomic.net.wrapretrofit;

import com.tencent.wecomic.WeComicsApp;

import app.net.request.CacheControlInterceptor;
import app.net.request.HttpDnsResolver;
import app.net.request.RequestConfig;
import app.net.base.request.RequestTimingInterceptor;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import java.io.File;

public class SimpleRetrofit extends BaseRetrofit {
    @Override
    protected String getBaseUrl() {
        return RequestConfig.baseUrl;
    }

    @Override
    protected void provideInterceptors(OkHttpClient.Builder builder) {
        // Runs after wrapOkHttpBuilder, so this interceptor sits after the logger and before
        // RequestResponseInterceptor. The network interceptor sees only calls that reach the
        // network, not cache hits.
        builder.addInterceptor(new CacheControlInterceptor());
        builder.addNetworkInterceptor(new RequestTimingInterceptor());
    }

    @Override
    protected void wrapOkHttpBuilder(OkHttpClient.Builder builder) {
        File cacheDir = new File(WeComicsApp.getInstance().getExternalCacheDir(), "HttpCacheDir");
        // 1024 * 1024 * 4 is 4,194,304 bytes.
        builder.cache(new Cache(cacheDir, 1024 * 1024 * 4));
        builder.dns(new HttpDnsResolver(RequestConfig.instance.httpDnsEnabled));
    }
}
