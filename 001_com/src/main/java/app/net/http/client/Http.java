package app.net.http.client;

/**
 * Entry of the small request API: Http.get(path) / Http.post(path), then addParam, execute or
 * enqueue.
 */
public final class Http {

    private Http() {
    }

    /**
     * Each call makes a new request; nothing is sent until execute or enqueue.
     */
    public static HttpRequest get(String path) {
        return new HttpRequest("GET", path);
    }

    public static HttpRequest post(String path) {
        return new HttpRequest("POST", path);
    }
}
