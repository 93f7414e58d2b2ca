/*
 * Wraps one ApiRequest and its RequestResult as a Response2 that can be read once. readBody pulls
 * the whole body into a byte array, closes it, and records any failure and whether a
 * certificate-path check caused it. It then delays its return so the call never completes sooner
 * than the configured minimum duration. The other getters report times, status, cache origin and
 * headers. The error details are filled in only by readBody, so they are null or false until it
 * runs.
 */
package app.net.request;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.security.cert.CertPathValidatorException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RequestResponse implements Response2 {

    private ApiRequest request;
    private ApiRequest.RequestResult result;
    private boolean consumed;
    private boolean failed;
    private Exception error;
    private boolean certificateError;
    private long completedAt;

    RequestResponse(ApiRequest request, ApiRequest.RequestResult result) {
        this.request = request;
        this.result = result;
    }

    @Override
    public Object readBody(ResponseParser.ResultCallback cb) {
        // A second read throws, because the body stream can only be read once.
        if (consumed) {
            throw new IllegalStateException("The response has been consumed.");
        }
        consumed = true;
        // The return stays ResponseParser.EMPTY on every failure path, so failure is signalled
        // through isNetworkError and getException, not through the returned value.
        Object data = ResponseParser.EMPTY;
        if (result.success) {
            ResponseBody body = result.response.body();
            if (body != null) {
                try {
                    data = body.bytes();
                } catch (IOException e) {
                    failed = true;
                    error = e;
                    // isCertPathError inspects only the cause chain, not the exception itself.
                    certificateError = isCertPathError(e);
                    e.printStackTrace();
                } finally {
                    try {
                        body.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                failed = true;
                error = new IOException("OkHttp response stream is null");
                certificateError = false;
            }
        } else {
            failed = true;
            // result.exception comes from the catch in doRequest; for a non-2xx reply it is the
            // IOException that carries the status code.
            error = result.exception;
            certificateError = isCertPathError(error);
        }
        // The completion time is recorded before the optional sleep, so getResponseTime excludes
        // the added delay.
        completedAt = System.currentTimeMillis();

        //对相应时间进行延迟
        ApiRequest thisRequest = this.request;
        long minDuration = thisRequest.config.minDuration;
        if (minDuration > 0) {
            // With minDuration 500, a call that took 120 ms sleeps 380 ms and a call that took 600
            // ms does not sleep; the sleep blocks the calling thread.
            long duration = completedAt - thisRequest.startTime;
            if (duration < minDuration) {
                try {
                    Thread.sleep(minDuration - duration);
                } catch (InterruptedException ignored) {
                }
            }
        }

        return data;
    }

    @Override
    public long getRequestTime() {
        return request.startTime;
    }

    @Override
    public long getResponseTime() {
        return completedAt;
    }

    @Override
    public boolean isFromCache() {
        return result.fromCache;
    }

    @Override
    public Exception getException() {
        return error;
    }

    @Override
    public boolean isCertError() {
        return certificateError;
    }

    @Override
    public int getStatusCode() {
        return result.code;
    }

    @Override
    public boolean isNetworkError() {
        return failed;
    }

    /**
     * Follows getCause links starting from the first cause and stops at a null cause; IOException
     * -> SSLHandshakeException -> CertPathValidatorException returns true.
     */
    private boolean isCertPathError(Exception error) {
        Throwable cause = error.getCause();
        while (cause != null) {
            if (cause instanceof CertPathValidatorException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        // Returns null when the request failed; header names keep OkHttp's casing, and repeated
        // names collect all their values in order.
        if (result.success) {
            Headers headers = result.response.headers();
            Map<String, List<String>> map = new HashMap<>();
            for (int i = 0; i < headers.size(); i++) {
                String key = headers.name(i);
                String value = headers.value(i);
                if (map.containsKey(key)) {
                    map.get(key).add(value);
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(value);
                    map.put(key, list);
                }
            }
            return map;
        }
        return null;
    }

    @Override
    public List<String> getHeader(String name) {
        if (result.success) {
            // OkHttp matches the name case-insensitively and returns an empty list when the header
            // is absent.
            return result.response.headers(name);
        }
        return null;
    }

    @Override
    public HttpCall getRequest() {
        return this.request;
    }

    @Override
    public String getUrl() {
        return request.getUrl();
    }
}
