package app.net.request;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor of the shared client: a reply to a request that carries an enabled
 * RequestTag is made storable in the HTTP cache whatever cache headers the server sent, so that the
 * cache-first and cache-only policies of CacheControlInterceptor find it later.
 */
class NetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        RequestTag tag = request.tag(RequestTag.class);
        // Untagged, cache-disabled and non-2xx replies keep the server's own headers.
        if (tag == null || !tag.isEnabled() || !response.isSuccessful()) {
            return response;
        }
        return response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", "public, max-age=0")
                .build();
    }
}
