/*
 * Rewrites each request's cache directives from the RequestTag attached as the request's tag, then
 * passes the request down the chain. An absent or disabled tag sends no-cache, which makes OkHttp
 * revalidate with the server. Policy 1 forbids storing, 2 uses the cache only and 3 the network
 * only. Policy 4 and any other value set a flag that enables a second pass: a 504 reply is retried
 * over the network, and a reply that arrived without a network response gets a marker header that
 * OkHttpPostRequest turns into RequestResult.fromCache.
 */
package app.net.request;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public class CacheControlInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder newRequest = chain.request().newBuilder();

        boolean noCacheInAdvance = false;

        RequestTag annotation = request.tag(RequestTag.class);
        if (annotation != null) {
            if (!annotation.isEnabled()) {
                //如果不想走缓存，直接强制没有缓存
                newRequest.cacheControl(new CacheControl.Builder().noCache().build());
            } else {
                int requestCachePolicy = annotation.getPolicy();
                if (requestCachePolicy == 1) {
                    newRequest.cacheControl(new CacheControl.Builder().noStore().build());
                } else if (requestCachePolicy == 2) {
                    //必须只使用缓存中的数据
                    newRequest.cacheControl(CacheControl.FORCE_CACHE);
                } else if (requestCachePolicy == 3) {
                    //必须使用网络中的数据
                    newRequest.cacheControl(CacheControl.FORCE_NETWORK);
                } else if (requestCachePolicy == 4) {
                    newRequest.cacheControl(new CacheControl.Builder().noStore().build());
                    // Policy 4 goes out without storing but shares the follow-up below, so a 504
                    // is retried over the network and a reply with no network response is marked
                    // as cached.
                    noCacheInAdvance = true;
                } else {
                    //缓存优先模式，如果没有，使用网络中的数据
                    newRequest.cacheControl(CacheControl.FORCE_CACHE);
                    // FORCE_CACHE sets only-if-cached, so OkHttp answers 504 when nothing usable
                    // is cached; the flag lets the follow-up fall back to the network.
                    noCacheInAdvance = true;
                }
            }
        }
        else {
            //表示如果没有CacheControl注解就不使用缓存
            newRequest.cacheControl(new CacheControl.Builder().noCache().build());
        }

        Response response = chain.proceed(newRequest.build());
        if (noCacheInAdvance) {
            if (response.code() == 504) {
                // The unused 504 body is closed before the second proceed so its resources are
                // released.
                ResponseBody body = response.body();
                if (body != null) {
                    body.close();
                }

                // newRequest still holds the URL, headers and body from the first pass, so the
                // retry changes only the cache directive.
                newRequest.cacheControl(CacheControl.FORCE_NETWORK);
                response = chain.proceed(newRequest.build());
            } else if (response.networkResponse() == null) {
                // Any other response served without the network is marked as coming from the
                // cache, which OkHttpPostRequest reads.
                Response.Builder b = response.newBuilder();
                b.header("wecomics_android_from_cache", "true");
                response = b.build();
            }
        }
        return response;
    }
}
