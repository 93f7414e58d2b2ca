/*
 * Read side of a finished request: metadata getters plus readBody, which yields either the body or
 * an outcome marker.
 */
package app.net.request;

import java.util.List;
import java.util.Map;

public interface Response2 {
    long getRequestTime();

    String getUrl();

    HttpCall getRequest();

    Exception getException();

    boolean isCertError();

    boolean isFromCache();

    long getResponseTime();

    List<String> getHeader(String key);

    boolean isNetworkError();

    Map<String, List<String>> getHeaders();

    int getStatusCode();

    /**
     * 这个方法在外部只能被调用一次
     */
    Object readBody(ResponseParser.ResultCallback callback);
}
