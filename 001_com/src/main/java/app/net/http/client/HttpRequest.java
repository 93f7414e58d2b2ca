package app.net.http.client;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.engine.http.client.HttpEngines;

import java.util.HashMap;

/**
 * One call of the small request API (Http.get/post): a method, a path against the base URL and
 * its params, sent by the engine that HttpEngines holds.
 */
public class HttpRequest {

    /**
     * Bound to the main looper, so callbacks reach the UI thread whatever thread called enqueue.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String method;
    private final String path;
    /**
     * A second addParam with the same key replaces the first value.
     */
    private final HashMap<String, Object> params = new HashMap<>();

    public HttpRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    /**
     * The live map, so changes made through it are sent too.
     */
    public HashMap<String, Object> getParams() {
        return params;
    }

    public HttpRequest addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public HttpRequest param(String key, Object value) {
        return addParam(key, value);
    }

    /** Sends the request on the calling thread. */
    public HttpResponse execute() {
        // Throws IllegalStateException when no engine is installed.
        return HttpEngines.get().execute(this);
    }

    public void enqueue(HttpCallback callback) {
        enqueue(null, callback);
    }

    /**
     * Sends the request in the background and calls back on the main thread, unless owner (when
     * given) has been destroyed by then.
     */
    public void enqueue(LifecycleOwner owner, HttpCallback callback) {
        // The send runs on the shared pool; only the callback moves to the main thread.
        HttpEngines.executor().execute(() -> {
            HttpResponse response = execute();
            mainHandler.post(() -> {
                // Checked on the main thread just before delivery, so a screen destroyed while the
                // request ran gets no callback.
                if (owner != null && owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    return;
                }
                if (response.success) {
                    callback.onSucceed(response);
                } else {
                    callback.onFailure(response);
                }
            });
        });
    }
}
