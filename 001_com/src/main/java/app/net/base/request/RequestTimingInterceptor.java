package app.net.base.request;

import app.config.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that logs how long each exchange with the server took, from sending the
 * request to receiving the response headers.
 */
public class RequestTimingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // nanoTime is monotonic, so a wall-clock change cannot skew the interval.
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        if (Logger.enabled) {
            // Whole milliseconds, truncated: 2_900_000 ns gives 2 ms. Computed only while logging
            // is on.
            long cost = (System.nanoTime() - start) / 1_000_000L;
            Logger.d("[http]", request.method() + " " + request.url() + " -> " + response.code() + " in " + cost + " ms");
        }
        return response;
    }
}
