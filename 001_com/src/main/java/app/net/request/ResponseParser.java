package app.net.request;

import android.text.TextUtils;
import android.util.Base64;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

/**
 * Reads one Response2 and turns it into the decoded JSON text of the reply, or into one of the
 * error markers below when no usable body came back. The server sends a body of 6 characters plus
 * the value of its "base64-key" header, then Base64(JSON); that prefix is stripped and the rest
 * decoded, as RequestResponseInterceptor does for the Retrofit calls. Every parsed response is
 * reported to the one callback set by setCallback.
 */
public class ResponseParser {

    /** The connection failed: no host, refused, reset, or any other I/O error. */
    public static final Object NETWORK_ERROR = new Marker("NETWORK_ERROR");
    /** The request timed out. */
    public static final Object TIMEOUT = new Marker("TIMEOUT");
    /** The server's certificate path did not validate. */
    public static final Object CERT_ERROR = new Marker("CERT_ERROR");
    /** The server answered, but not with a readable 2xx body. */
    public static final Object FAILED = new Marker("FAILED");

    public static final Object ERROR_IO = NETWORK_ERROR;
    public static final Object IO_ERROR = NETWORK_ERROR;
    public static final Object NET_ERROR = NETWORK_ERROR;
    public static final Object ERROR_TIMEOUT = TIMEOUT;
    public static final Object SSL_ERROR = CERT_ERROR;
    public static final Object ERROR_SERVER = FAILED;
    /** What readBody gives back before a body was read. */
    public static final Object EMPTY = new Marker("EMPTY");

    /** Told of the outcome and the download progress of Response2.readBody. */
    public interface ResultCallback {
        void onResult(Object result);

        void onProgress(int percent);
    }

    /** Passed to ResultCallback.onResult when the body was read. */
    public static class Success {
    }

    /** Told of every response that a ResponseParser reads (statistics and error reports). */
    public interface ResponseCallback {
        /**
         * @param responding true when a body came back, which is then given decoded in body
         */
        void onResponse(boolean responding, Response2 response, String body);

        void onDecodeError(HashMap<String, String> params);
    }

    /**
     * Volatile, and read into a local before use, so a concurrent setCallback(null) cannot clear
     * it between the check and the call.
     */
    private static volatile ResponseCallback callback;

    public static void setCallback(ResponseCallback cb) {
        callback = cb;
    }

    private final Response2 response;
    private boolean prepared;
    private Object result;

    public ResponseParser(Response2 response) {
        this.response = response;
    }

    /** Reads and decodes the body; parse() and getResult() call it when it has not run. */
    public void prepare() {
        // Runs once per parser: later parse() calls return the stored result and report nothing
        // again.
        if (prepared) {
            return;
        }
        prepared = true;
        Object body = response.readBody(null);
        // Error markers from readBody pass through; EMPTY means no body was read and is classified
        // below.
        if (body instanceof Marker && body != EMPTY) {
            result = body;
        } else if (!(body instanceof byte[]) || response.isNetworkError()) {
            result = errorOf(response);
        } else {
            result = decode((byte[]) body);
        }
        ResponseCallback cb = callback;
        if (cb != null) {
            // Only a decoded String counts as a body; every marker reports false.
            cb.onResponse(result instanceof String, response, result instanceof String ? (String) result : null);
        }
    }

    /** The decoded JSON text (a String), or one of the error markers. */
    public Object parse() {
        prepare();
        return result;
    }

    public Object getResult() {
        return parse();
    }

    public boolean isFromCache() {
        return response.isFromCache();
    }

    private static Object errorOf(Response2 response) {
        // A certificate failure wins over a timeout, and both over the status check.
        if (response.isCertError()) {
            return CERT_ERROR;
        }
        Exception e = response.getException();
        if (e instanceof SocketTimeoutException) {
            return TIMEOUT;
        }
        // A status code means the server answered, only not with a 2xx.
        return response.getStatusCode() > 0 ? FAILED : NETWORK_ERROR;
    }

    private Object decode(byte[] bytes) {
        // Read in the platform charset, which is UTF-8 on Android.
        String raw = new String(bytes);
        List<String> keys = response.getHeader("base64-key");
        String key = keys != null && !keys.isEmpty() ? keys.get(0) : null;
        // E.g. a base64-key of "abcd" skips 6 + 4 = 10 characters; no key skips 6.
        int skip = 6 + (TextUtils.isEmpty(key) ? 0 : key.length());
        try {
            // Text shorter than the prefix is decoded whole instead of cut.
            return new String(Base64.decode(raw.length() >= skip ? raw.substring(skip) : raw, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            ResponseCallback cb = callback;
            if (cb != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("key", key);
                params.put("url", response.getUrl());
                params.put("responseData", raw);
                cb.onDecodeError(params);
            }
            return FAILED;
        }
    }

    /**
     * Markers are compared by identity; the name serves only toString.
     */
    private static final class Marker {
        private final String name;

        Marker(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
