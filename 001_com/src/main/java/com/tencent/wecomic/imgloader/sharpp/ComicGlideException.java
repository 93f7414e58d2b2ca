/*
 * Describes a failed image load for one URL by an error type, a status code and an optional
 * wrapped GlideException, and turns them into a "(type_status)" code followed by the wrapped
 * message. It is a plain value holder, not a Throwable. Equality and hashing go by URL, so records
 * for the same URL match in hash-based collections.
 */
package com.tencent.wecomic.imgloader.sharpp;

import android.text.TextUtils;

import com.bumptech.glide.load.engine.GlideException;

@SuppressWarnings("WeakerAccess")
public final class ComicGlideException {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_HTTP_EXCEPTION = 1;
    public static final int TYPE_SHARPP_EXCEPTION = 2;

    private static final long serialVersionUID = 1;
    private final String url;
    private GlideException glideException;
    /**
     * Starts as TYPE_UNKNOWN, so isShowException stays false until setExceptionType is given
     * TYPE_HTTP_EXCEPTION or TYPE_SHARPP_EXCEPTION.
     */
    private int exceptionType = TYPE_UNKNOWN;
    /**
     * Defaults to 0, so a fresh instance prints "(-1_0)".
     */
    private int statusCode;

    public ComicGlideException(String url) {
        this.url = url;
    }

    public ComicGlideException(String url, String message) {
        this.glideException = new GlideException(message);
        this.url = url;
    }

    public void setGlideException(GlideException glideException) {
        this.glideException = glideException;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setExceptionType(int exceptionType) {
        this.exceptionType = exceptionType;
    }

    public boolean isShowException(){
        return exceptionType == TYPE_HTTP_EXCEPTION || exceptionType == TYPE_SHARPP_EXCEPTION;
    }

    /**
     * @return 错误 code：(exceptionType_statusCode)
     */
    @Override
    public String toString() {
        return "(" + exceptionType + "_" + statusCode + ")";
    }

    @Override
    public boolean equals(Object o) {
        // exceptions for the same url are considered equal
        if (o instanceof ComicGlideException &&
                TextUtils.equals(url, ((ComicGlideException) o).url)) {
            return true;
        }
        // URLs differ, or o is another type: falls back to identity.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null or empty URL falls back to the identity hash.
        if (!TextUtils.isEmpty(url)) {
            return url.hashCode();
        }
        return super.hashCode();
    }

    public String getMessage(){
        // Only the error code is returned if it was built with the url-only constructor and
        // setGlideException was never called.
        if (glideException == null) {
            return toString();
        }
        // No separator is added: type 1, status 404 and message "timeout" give "(1_404)timeout".
        return toString() + glideException.getMessage();
    }
}
