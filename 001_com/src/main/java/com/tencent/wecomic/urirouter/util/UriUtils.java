/*
 * Helpers for building the scheme-and-host prefix that handlers match on, and for adding query
 * parameters without replacing existing ones.
 */
package com.tencent.wecomic.urirouter.util;

import android.net.Uri;
import android.text.TextUtils;

import app.config.Logger;

import java.util.Map;

public class UriUtils {

    /**
     * 转小写，避免大小写影响路由
     *
     * @param scheme scheme
     * @return 小写scheme
     */
    public static String toLowerScheme(String scheme) {
        return TextUtils.isEmpty(scheme) ? scheme : scheme.toLowerCase();
    }

    /**
     * 构建协议前缀
     *
     * @param scheme scheme
     * @param host   host
     * @return prefix
     */
    public static String buildPrefix(String scheme, String host) {
        return emptyIfNull(toLowerScheme(scheme)) + "://" + emptyIfNull(host);
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    public static String prefixOf(Uri uri) {
        return uri == null ? null : buildPrefix(uri.getScheme(), uri.getHost());
    }

    /**
     * 添加params到uri，但不会覆盖原有同名参数
     *
     * @param uri    原uri
     * @param params 参数
     * @return 新的uri
     */
    public static Uri appendParams(Uri uri, Map<String, String> params) {
        if (uri == null || params == null || params.isEmpty()) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
        try {
            for (String key : params.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                if (uri.getQueryParameter(key) == null) {
                    builder.appendQueryParameter(key, params.get(key));
                }
            }
            return builder.build();
        } catch (Exception e) {
            // getQueryParameter throws on non-hierarchical URIs such as mailto:, and any exception
            // lands here; the input uri is then returned unchanged, with none of the parameters
            // added.
            Logger.warn("UriRouter", "appendParams() failed: " + e);
            return uri;
        }
    }
}
