package app.net.request;

/**
 * Decides whether a failed HttpURLConnection attempt is made again (ConnectionRequest).
 */
public interface RetryPolicy {
    /** The number of attempts after the first one. */
    int getMaxRetries();

    /**
     * Given the failed attempt's response. With getMaxRetries() at 2, at most three attempts run.
     */
    boolean shouldRetry(Response2 response);
}
