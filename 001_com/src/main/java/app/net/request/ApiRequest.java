/*
 * Shared base for OkHttp-backed requests. Subclasses build and run their call in doRequest;
 * execute2 stamps the start time and then wraps the outcome in a RequestResponse. One static
 * OkHttpClient is built once when the class loads and serves every subclass. It adds a 4 MiB disk
 * cache, a DNS resolver switched by the config, body-level logging, the cache-policy interceptor
 * and a network interceptor, and it reports per-call timing events to the MetricsSink set most
 * recently. RequestConfig.init must have run before this class loads, because the static block
 * reads its app context and instance.
 */
package app.net.request;

import app.config.Logger;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.File;
import java.util.HashMap;

public abstract class ApiRequest extends BaseRequest {

    /**
     * Outcome of one doRequest call. In the subclasses that build it, response is null whenever
     * success is false, and code stays -1 if no response arrived.
     */
    static class RequestResult {

        boolean success;
        int code;
        Exception exception;
        Response response;
        boolean fromCache;

        RequestResult(Request request, Response response, boolean success, int code, boolean isNetworkError, Exception e, boolean fromCache) {
            this.response = response;
            this.success = success;
            this.code = code;
            this.exception = e;
            this.fromCache = fromCache;
        }
    }

    static final OkHttpClient httpClient;
    /**
     * The sink is read each time an event fires rather than captured when the client is built, so
     * a sink set later still receives events; while it is null, events are dropped.
     */
    private static MetricsSink eventListener;
    long startTime;

    ApiRequest(RequestBuilder config) {
        super(config);
    }

    abstract String getUrl();

    public static void setEventListener(MetricsSink listener) {
        eventListener = listener;
    }

    @Override
    public final Response2 execute2() {
        // RequestResponse.readBody measures elapsed time from this stamp to enforce the minimum
        // duration.
        startTime = System.currentTimeMillis();

        RequestResult result = doRequest();
        return new RequestResponse(this, result);
    }

    protected abstract RequestResult doRequest();

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        File cacheDir = new File(RequestConfig.getAppContext().getExternalCacheDir(),"HttpCacheDir");
        // The size limit is 1024 * 1024 * 4 = 4,194,304 bytes.
        Cache cache = new Cache(cacheDir, 1024 * 1024 * 4);
        builder.cache(cache);

        HttpDnsResolver dnsResolver = new HttpDnsResolver(RequestConfig.instance.httpDnsEnabled);
        builder.dns(dnsResolver);

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(msg -> {
            if (Logger.enabled) {
                Logger.debug("[http]", msg);
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(loggingInterceptor);

        builder.addInterceptor(new CacheControlInterceptor());
        builder.addNetworkInterceptor(new NetworkInterceptor());

        builder.eventListenerFactory(new EventListener.Factory() {
            @Override
            public EventListener create(Call call) {
                return new TimingEventListener(new MetricsSink() {

                    @Override
                    public void logEvent(String name, HashMap<String, String> attrs) {
                        if (eventListener != null) {
                            eventListener.logEvent(name, attrs);
                        }
                    }

                    @Override
                    public boolean needExtraData() {
                        return false;
                    }
                });
            }
        });

        httpClient = builder.build();
    }
}
