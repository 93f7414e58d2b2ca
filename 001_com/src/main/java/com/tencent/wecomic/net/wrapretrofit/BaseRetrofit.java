/*
 * Builds and caches Retrofit clients and service proxies for subclasses, which supply the base URL
 * and OkHttp customisation. A subclass constructor runs the constructor here, which looks up or
 * builds a Retrofit keyed by class name plus base URL. Building it calls createOkHttpClient, and
 * that calls the subclass hooks wrapOkHttpBuilder and provideInterceptors. Because these hooks and
 * getBaseUrl run during superclass construction, they cannot rely on subclass instance fields.
 * Three static LRU caches shared by every subclass hold instances, Retrofit objects and service
 * proxies, and clearCache empties all three.
 */
package com.tencent.wecomic.net.wrapretrofit;

import android.util.LruCache;

import com.tencent.wecomic.net.interceptor.RequestResponseInterceptor;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import app.config.Logger;
import app.net.request.MetricsSink;
import app.net.request.TimingEventListener;

import io.reactivex.schedulers.Schedulers;

import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

public abstract class BaseRetrofit {
    private static final int DEFAULT_TIME_OUT = 10;
    /**
     * Holds at most 4 Retrofit objects, 10 service proxies and 3 instances, evicting the least
     * recently used. An evicted entry is simply rebuilt by getOrPut on its next lookup.
     */
    private static final LruCache<String, Retrofit> retrofitCache = new LruCache<>(4);
    private static final LruCache<String, Object> serviceCache = new LruCache<>(10);
    private static final LruCache<String, BaseRetrofit> instanceCache = new LruCache<>(3);

    public static void clearCache() {
        retrofitCache.evictAll();
        serviceCache.evictAll();
        instanceCache.evictAll();
    }

    /**
     * Keyed by the subclass name, so init runs only on a cache miss. The call holds the same
     * class-level lock as getOrPut.
     */
    protected static synchronized <T extends BaseRetrofit> T getInstance(
            Class<T> clz, Callable<T> init) {
        return (T) getOrPut(instanceCache, clz.getName(), init::call);
    }

    /**
     * A null from the cache counts as a miss. If init throws, nothing is stored and the error is
     * rethrown wrapped in a RuntimeException. The lock is reentrant, so the nested getOrPut calls
     * made by getInstance and the constructor do not deadlock.
     */
    private static synchronized <T, R> R getOrPut(LruCache<T, R> cache, T key, Callable<R> init) {
        R r = cache.get(key);
        if (r == null) {
            try {
                r = init.call();
                cache.put(key, r);
            } catch (Exception e) {
                throw new RuntimeException("init map value err", e);
            }
        }
        return r;
    }

    /**
     * Class name and base URL are joined with no separator, for example "…SimpleRetrofit" followed
     * directly by the URL. A subclass whose base URL changes therefore gets a fresh Retrofit.
     */
    private String retrofitCacheKey() {
        return getClass().getName() + getBaseUrl();
    }

    /**
     * Adding the interface name after "=>" keeps one proxy per interface per Retrofit key, so the
     * same interface used under two base URLs yields two proxies.
     */
    private String serverCacheKey(String clz) {
        return retrofitCacheKey() + "=>" + clz;
    }

    private final Retrofit mRetrofit;

    protected BaseRetrofit() {
        mRetrofit = getOrPut(retrofitCache, retrofitCacheKey(), () -> {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(getBaseUrl());
            builder.addConverterFactory(FastJsonConverterFactory.create());
            // Retrofit asks converter factories in the order they are added, so this factory is
            // consulted only after the FastJson one.
            builder.addConverterFactory(PlaceHolderConverterFactory.create());
            builder.client(createOkHttpClient());
            builder.addCallAdapterFactory(createSchedulerFactory());
            return builder.build();
        });
    }

    protected abstract String getBaseUrl();

    /**
     * Proxies come from serviceCache, so repeated calls with the same interface return the cached
     * object until it is evicted.
     */
    public <T> T create(Class<T> clz) {
        return (T) getOrPut(serviceCache, serverCacheKey(clz.getName()), () -> mRetrofit.create(clz));
    }

    protected OkHttpClient createOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(provideTimeout(), TimeUnit.SECONDS);
        builder.readTimeout(provideTimeout(), TimeUnit.SECONDS);
        builder.writeTimeout(provideTimeout(), TimeUnit.SECONDS);
        // Application interceptors run in the order they are added. This one therefore sees each
        // request first and strips the placeholder parameters before the logger and the subclass
        // interceptors see it, and it sees the response last.
        builder.addInterceptor(new PlaceHolderConverterFactory.ExtraConverterInterceptor());

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor((message) -> {
            if (Logger.enabled) {
                Logger.log("[http]", message);
            }
        });
        // BODY level logs headers and bodies, but lines are written only while Logger.enabled is
        // true.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(loggingInterceptor);
        wrapOkHttpBuilder(builder);
        provideInterceptors(builder);
        builder.addInterceptor(new RequestResponseInterceptor());
        // Each call gets its own TimingEventListener, and every event it emits is forwarded to
        // BeaconWrapper without extra data.
        builder.eventListenerFactory((EventListener.Factory) call -> new TimingEventListener(new MetricsSink() {
            @Override
            public boolean needExtraData() {
                return false;
            }

            @Override
            public void logEvent(String key, HashMap<String, String> item) {
                BeaconWrapper.trackEventWithParams(key,item);
            }
        }));

        return builder.build();
    }
    /**
     * Rx calls returned by services subscribe on the io scheduler.
     */
    protected CallAdapter.Factory createSchedulerFactory() {
        return RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
    }

    protected abstract void provideInterceptors(OkHttpClient.Builder builder);

    protected abstract void wrapOkHttpBuilder(OkHttpClient.Builder builder);

    /**
     * The value is in seconds and is applied separately to connect, read and write.
     */
    protected int provideTimeout() {
        return DEFAULT_TIME_OUT;
    }

    public <T> T createService(Class<T> serviceClass) {
        return create(serviceClass);
    }
}
