package app.net.http.client;

/**
 * Result of HttpRequest.enqueue, on the main thread: onSucceed when a body came back (whatever
 * its error_code), else onFailure with errorMessage set.
 */
public interface HttpCallback {
    void onSucceed(HttpResponse response);

    /**
     * Exactly one of the two runs per enqueue, unless the owner was destroyed.
     */
    void onFailure(HttpResponse response);
}
