/*
 * Abstract request base that holds the builder configuration and produces the canonical string
 * GetRequest hashes into its signature header. Only names listed in commonHeaders take part in
 * that string, so any other header is left out of the signature.
 */
package app.net.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

abstract class BaseRequest implements HttpCall {
    protected RequestBuilder config;

    private final static HashSet<String> commonHeaders = new HashSet<>(32);
    static {
        commonHeaders.add("User-Agent");
        commonHeaders.add("Resolution");
        commonHeaders.add("Version");
        commonHeaders.add("Device-Model");
        commonHeaders.add("System-Version");
        commonHeaders.add("System-Name");
        commonHeaders.add("Terminal");
        commonHeaders.add("Stream-Type");
        commonHeaders.add("Channel");
        commonHeaders.add("Accept-Language");
        commonHeaders.add("Network");
        commonHeaders.add("Access-Token");
        commonHeaders.add("Device-Id");
        commonHeaders.add("Time-Zone");
        commonHeaders.add("key");
        commonHeaders.add("body");
    }

    /**
     * Sorts keys in case-sensitive natural order, keeps the allowed ones and joins them as
     * key=value with "&", dropping the trailing "&"; e.g. {Version=1, X=y, key=k} gives
     * "Version=1&key=k". A null value is written as "null".
     */
    protected final String buildSignedParams(HashMap<String, ?> params) {
        Set<String> keySet = params.keySet();
        int keyCount = keySet.size();
        ArrayList<String> keys = new ArrayList<>(keyCount);
        keys.addAll(keySet);
        Collections.sort(keys);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyCount; i++) {
            String key = keys.get(i);
            Object value = params.get(key);
            if (commonHeaders.contains(key)) {
                sb.append(key);
                sb.append("=");
                sb.append(value);
                sb.append("&");
            }
        }
        int len = sb.length();
        if (len > 0) {
            sb.setLength(len - 1);
        }

        return sb.toString();
    }

    BaseRequest(RequestBuilder config) {
        this.config = config;
    }

    public RequestBuilder getConfig() {
        return config;
    }
}
