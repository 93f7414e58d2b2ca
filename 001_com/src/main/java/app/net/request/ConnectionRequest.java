/*
 * Runs one HttpURLConnection request per attempt, with optional retries, and packs each attempt's
 * outcome into an HttpResponse. Each attempt calls openConnection2, setRequestMethod, configure
 * and then readResponse, because timeouts and headers must be applied before getInputStream opens
 * the connection. A watchdog task on one background handler thread shared by all requests
 * disconnects when the timeout elapses. The cancelled flag it sets is guarded by this object's
 * monitor and becomes the response's timedOut flag. Subclasses supply the URL, method, parameters,
 * headers and retry policy.
 */
package app.net.request;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertPathValidatorException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于HttpUrlConnection的实现
 */
abstract class ConnectionRequest extends BaseRequest {

    /**
     * Set by the first execute2 call so a request object runs at most once.
     */
    private boolean started;
    private int statusCode;
    private int contentLength;
    private boolean cancelled;
    private InputStream responseStream;
    private HttpURLConnection connection;
    private Map<String, List<String>> responseHeaders;
    private String contentType;
    /**
     * Single handler on the "request_thread" looper, shared statically by every request for
     * scheduling timeout tasks.
     */
    private static Handler handler;

    static {
        HandlerThread thread = new HandlerThread("request_thread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    ConnectionRequest(RequestBuilder config) {
        super(config);
    }

    /**
     * Runs on the handler thread, so it locks the request before flagging cancellation and
     * disconnecting, matching the locking in execute2 and readResponse.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ConnectionRequest.this) {
                cancelled = true;
                disconnectOnTimeout();
            }
        }
    };

    /**
     * Throws IllegalStateException on a second call. With maxRetries of 2 the loop makes up to
     * three attempts, stopping early once the policy's shouldRetry rejects a response.
     */
    @Override
    public Response2 execute2() {
        if (started) {
            throw new IllegalStateException("Request can only be made once.");
        }

        started = true;
        int retryTimes = 0;
        RetryPolicy retryPolicy = getRetryPolicy();
        if (retryPolicy != null) {       //no retry policy means no retry logic
            retryTimes = retryPolicy.getMaxRetries();
        }

        HttpResponse response;
        boolean isNetworkErr, isCertErr;
        Exception exception;
        do {
            // Clears any timer left from the previous attempt and resets cancelled so an earlier
            // timeout is not reported for this one.
            synchronized (this) {
                handler.removeCallbacks(timeoutTask);
                cancelled = false;
            }
            isNetworkErr = isCertErr = false;
            exception = null;

            long requestTime = System.currentTimeMillis();
            try {
                connection = openConnection2();
                connection.setRequestMethod(getMethod());
                this.configure(connection);
                readResponse(connection);
                onConnected(connection);
            } catch (Exception e) {
                exception = e;
                Throwable cause = e.getCause();
                // Walks the cause chain for a certificate path failure; a certificate error still
                // counts as a network error, and HttpResponse checks the certificate flag first.
                while (cause != null) {
                    if (cause instanceof CertPathValidatorException) {
                        isCertErr = true;
                        break;
                    }
                    cause = cause.getCause();
                }
                isNetworkErr = true;
            }
            response = new HttpResponse(this);
            response.requestTime = requestTime;
            response.timedOut = cancelled;
            response.statusCode = statusCode;
            response.stream = responseStream;
            response.certError = isCertErr;
            response.networkError = isNetworkErr;
            response.exception = exception;
            response.contentLength = contentLength;
            response.url = getUrl();
            response.headers = responseHeaders;
        } while (retryPolicy != null
                && retryPolicy.shouldRetry(response)
                && --retryTimes >= 0);
        return response;
    }

    protected void onConnected(HttpURLConnection connection) {

    }

    private void disconnectOnTimeout() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (UnsupportedOperationException e) {
            }
        }
    }

    /**
     * With the default 15000 ms, the connect timeout and watchdog delay both become 14900 ms; a
     * timeout of zero or less sets neither. Provider headers are then copied onto the connection.
     */
    protected void configure(HttpURLConnection connection) throws IOException {
        long timeout = getTimeout();
        if (timeout > 0) {
            //取消超时提前100毫秒
            if (timeout > 100) {
                timeout -= 100;
            }
            connection.setConnectTimeout((int) timeout);
            handler.postDelayed(timeoutTask, timeout);
        }

        HeaderProvider headerProvider = getHeaderProvider();
        if (headerProvider != null) {
            Map<String, String> headers = headerProvider.getHeaders();
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * getInputStream performs the connection; once it returns, the watchdog is removed unless it
     * has already fired, and status, headers, type and length are captured under the same lock the
     * watchdog takes.
     */
    private void readResponse(HttpURLConnection connection) throws IOException {
        responseStream = connection.getInputStream();
        if (responseStream == null) {
            throw new IOException("UrlConn response stream is null");
        }
        synchronized (ConnectionRequest.this) {
            if (!cancelled) {
                handler.removeCallbacks(timeoutTask);
            }
            statusCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();
            contentType = connection.getContentType();
            contentLength = connection.getContentLength();
        }
    }

    protected abstract HashMap<String, ?> getParams();

    protected abstract String getBodyText();

    protected abstract String getMethod();

    protected abstract HeaderProvider getHeaderProvider();

    protected abstract RetryPolicy getRetryPolicy();

    protected abstract HttpURLConnection openConnection2() throws IOException;

    /**
     * Also used by GetRequest to percent-encode query parameters.
     */
    protected String getCharset() {
        return "UTF-8";
    }

    protected long getTimeout() {
        return 15 * 1000L;
    }

    public abstract String getUrl();
}
