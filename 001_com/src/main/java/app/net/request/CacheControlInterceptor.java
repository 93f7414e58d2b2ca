package app.net.request;

import j.d0;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class CacheControlInterceptor implements j.u {

    @Override
    public j.c0 intercept(j.u.a chain) throws IOException, NoSuchAlgorithmException {
        j.a0 request = chain.l();
        j.a0.a newRequest = chain.l().f();

        boolean noCacheInAdvance = false;

        RequestTag annotation = request.a(RequestTag.class);
        if (annotation != null) {
            if (!annotation.isEnabled()) {
                //如果不想走缓存，直接强制没有缓存
                newRequest.a(new j.d_2.a().c().a());
            } else {
                int requestCachePolicy = annotation.getPolicy();
                // Policies: 1 and 4 no-store, 2 cache-only, 3 network-only, and any other value
                // cache-first. Policies 4 and other values set noCacheInAdvance.
                if (requestCachePolicy == 1) {
                    newRequest.a(new j.d_2.a().d().a());
                } else if (requestCachePolicy == 2) {
                    //必须只使用缓存中的数据
                    newRequest.a(j.d_2.o);
                } else if (requestCachePolicy == 3) {
                    //必须使用网络中的数据
                    newRequest.a(j.d_2.n);
                } else if (requestCachePolicy == 4) {
                    newRequest.a(new j.d_2.a().d().a());
                    noCacheInAdvance = true;
                } else {
                    //缓存优先模式，如果没有，使用网络中的数据
                    newRequest.a(j.d_2.o);
                    noCacheInAdvance = true;
                }
            }
        }
        else {
            //表示如果没有CacheControl注解就不使用缓存
            newRequest.a(new j.d_2.a().c().a());
        }

        j.c0 response = chain.a(newRequest.a());
        if (noCacheInAdvance) {
            // A cache-only request that misses yields 504. The body is closed before retrying
            // network-only so the connection is released.
            if (response.c() == 504) {
                d0 body = response.a();
                if (body != null) {
                    body.close();
                }

                newRequest.a(j.d_2.n);
                response = chain.a(newRequest.a());
            } else {
                // Any response other than 504 is marked as coming from the cache, which
                // OkHttpPostRequest reads.
                j.c0.a b = response.t();
                b.b("wecomics_android_from_cache", "true");
                response = b.a();
            }
        }
        return response;
    }
}
