/*
 * Holds the result of one request attempt, filled in directly by ConnectionRequest, and turns it
 * into a body or an outcome marker through readBody. readBody checks the failure flags in the
 * order timeout, certificate, network, then reads the stream. Progress callbacks are made when a
 * callback is given and the content length is positive. Whichever read path runs closes the
 * stream.
 */
package app.net.request;

import app.config.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 只提供http请求获取行为，不提供复用策略
 */
class HttpResponse implements Response2 {

    private boolean consumed;  //是否读取了Body
    private HttpCall request;

    boolean timedOut;
    boolean networkError;
    boolean certError;     // 是否为Cert错误
    long requestTime;      // 请求开始的时间(单位：ms)
    int statusCode;

    Exception exception; //发送请求时抛出的异常
    String url;
    int contentLength;
    InputStream stream;
    Map<String, List<String>> headers;

    HttpResponse(HttpCall request) {
        this.request = request;
    }

    @Override
    public boolean isFromCache() {
        return false;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    /**
     * Only the first call reads; later calls throw IllegalStateException. On success it returns
     * the raw body bytes while the callback receives a Success object; otherwise both get the same
     * outcome marker.
     */
    @Override
    public Object readBody(ResponseParser.ResultCallback callback) {
        if (consumed) {
            throw new IllegalStateException("The response has been consumed.");
        }

        consumed = true;

        if (timedOut) {
            Logger.i("BaseResponse", getUrl() + "---[TIMEOUT]");
            if (callback != null) {
                callback.onResult(ResponseParser.TIMEOUT);
            }
            return ResponseParser.TIMEOUT;
        } else if (certError) {
            if (callback != null) {
                callback.onResult(ResponseParser.CERT_ERROR);
            }
            return ResponseParser.CERT_ERROR;
        } else if (networkError) {
            if (callback != null) {
                callback.onResult(ResponseParser.NETWORK_ERROR);
            }
            return ResponseParser.NETWORK_ERROR;
        }

        byte[] bytes = null;
        InputStream ins = stream;
        int code = statusCode;
        int len = contentLength;
        // Without a callback or a positive content length the body is read in one go with no
        // progress reports.
        if (callback != null && len > 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024 * 4);
            try {
                // Progress is checked about every hundredth of the content length: with len 10000,
                // bufferUnit is 100, so after a 4096-byte read percent is 40. For len below 100,
                // bufferUnit is 0 and every read can report.
                int bufferUnit = len / 100;
                byte[] buf = new byte[1024 * 4];
                int lastPercent = 0;
                int bufStack = 0, r = ins.read(buf), totalBytesRead = 0;
                while (r > 0) {
                    bufStack += r;
                    totalBytesRead += r;
                    out.write(buf, 0, r);
                    r = ins.read(buf);

                    if (bufStack >= bufferUnit) {
                        // The percentage can go past 100 if the body is longer than
                        // Content-Length. The product is computed as a long so large bodies stay
                        // in range.
                        int percent = (int) (totalBytesRead * 100L / len);
                        bufStack = 0;
                        // Only changed percentages are reported, so repeated values are skipped.
                        if (percent != lastPercent) {
                            callback.onProgress(percent);
                            lastPercent = percent;
                        }
                    }
                }

                // Makes the final progress report 100 even when the last chunk did not cross a
                // reporting step.
                if (lastPercent != 100) {
                    callback.onProgress(100);
                }

                bytes = out.toByteArray();
            } catch (IOException e) {
                Logger.e("BaseResponse", getUrl() + "---[READ_IO_ERROR], msg = " + e.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            bytes = BodyReader.readStreamToBytes(ins);
        }

        // A read error leaves bytes null and gives FAILED; a status other than 200 also gives
        // FAILED even when a body was read.
        if (bytes == null) {
            Logger.w("BaseResponse", getUrl() + "---[bytes null], " + code);
            if (callback != null) {
                callback.onResult(ResponseParser.FAILED);
            }
            return ResponseParser.FAILED;
        } else if (code != 200) {
            Logger.w("BaseResponse", getUrl() + "---[code not 200], " + code);
            if (callback != null) {
                callback.onResult(ResponseParser.FAILED);
            }
            return ResponseParser.FAILED;
        } else {
            Logger.i("BaseResponse", getUrl() + "---length=" + bytes.length);
        }

        ResponseParser.Success result = new ResponseParser.Success();
        if (callback != null) {
            callback.onResult(result);
        }
        return bytes;
    }


    @Override
    public long getResponseTime() {
        long timeStamp = System.currentTimeMillis();
        return timeStamp;
    }

    @Override
    public boolean isCertError() {
        return certError;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public boolean isNetworkError() {
        return networkError;
    }

    @Override
    public HttpCall getRequest() {
        return request;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public long getRequestTime() {
        return requestTime;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * Returns null when no header map was captured.
     */
    @Override
    public List<String> getHeader(String key) {
        if (headers != null) {
            return headers.get(key);
        }
        return null;
    }
}
