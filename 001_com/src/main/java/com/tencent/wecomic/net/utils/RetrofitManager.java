/*
 * A lazily created singleton that caches BaseRetrofit wrappers by class name and builds API
 * service proxies through them. createService finds the cached wrapper for a class, or creates one
 * by reflection, and falls back to the mRetrofit field only when creation fails. clear empties the
 * cache and drops the singleton, so the next getInstance builds a fresh manager.
 */
package com.tencent.wecomic.net.utils;

import com.tencent.wecomic.net.wrapretrofit.BaseRetrofit;
import com.tencent.wecomic.net.wrapretrofit.SimpleRetrofit;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief retrofit管理类
 */

public class RetrofitManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile RetrofitManager sRetrofitManager;
    private BaseRetrofit mRetrofit = new SimpleRetrofit();
    private Map<String, BaseRetrofit> mRetofitMap = new HashMap<>();

    public static RetrofitManager getInstance() {
        if (sRetrofitManager == null) {
            synchronized (RetrofitManager.class) {
                if (sRetrofitManager == null) {
                    sRetrofitManager = new RetrofitManager();
                }
            }
        }
        return sRetrofitManager;
    }

    private RetrofitManager() {
        mRetofitMap.put(mRetrofit.getClass().getName(), mRetrofit);
    }

    public void clear() {
        mRetofitMap.clear();
        sRetrofitManager = null;
    }

    /**
     * This changes only the fallback. The SimpleRetrofit entry cached by the constructor is
     * untouched, so createService(service) keeps using that entry.
     */
    public void setRetrofit(BaseRetrofit retrofit) {
        this.mRetrofit = retrofit;
    }

    public <T> T createService(Class<T> service) {
        return createService(SimpleRetrofit.class, service);
    }

    public <T> T createService(Class<? extends BaseRetrofit> retrofitClass, Class<T> service) {
        BaseRetrofit wrapRetrofit = getWrapRetrofit(retrofitClass);
        if (wrapRetrofit != null) {
            return wrapRetrofit.createService(service);
        }
        return mRetrofit.create(service);
    }

    /**
     * newInstance needs an accessible no-argument constructor. On failure the error is printed and
     * null is returned, and nothing is cached.
     */
    private BaseRetrofit getWrapRetrofit(Class<? extends BaseRetrofit> retrofitClass) {
        BaseRetrofit r = mRetofitMap.get(retrofitClass.getName());
        if (r != null) {
            return r;
        }
        try {
            r = retrofitClass.newInstance();
            if (r != null) {
                mRetofitMap.put(retrofitClass.getName(), r);
            }
            return r;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
