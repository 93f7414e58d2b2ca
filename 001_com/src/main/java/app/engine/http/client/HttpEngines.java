package app.engine.http.client;

import app.net.http.client.HttpRequest;
import app.net.http.client.HttpResponse;
import app.net.request.RequestConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the engine that sends every HttpRequest; the app installs one at start.
 */
public final class HttpEngines {

    /** Sends one request and waits for its reply. */
    public interface Engine {
        HttpResponse execute(HttpRequest request);
    }

    /**
     * Adds a thread per concurrent request as needed and reuses idle ones; enqueue sends here.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Volatile so a request on any thread sees the engine installed at start.
     */
    private static volatile Engine engine;
    private static volatile RequestConfig config;

    private HttpEngines() {
    }

    /** config is the network setup (RequestConfig.init) the engine was made for. */
    public static void install(Engine e, RequestConfig requestConfig) {
        engine = e;
        config = requestConfig;
    }

    public static Engine get() {
        // Sending before install fails here with a clear message.
        if (engine == null) {
            throw new IllegalStateException("No HTTP engine installed");
        }
        return engine;
    }

    public static RequestConfig getConfig() {
        // null until install.
        return config;
    }

    public static Executor executor() {
        return executor;
    }
}
