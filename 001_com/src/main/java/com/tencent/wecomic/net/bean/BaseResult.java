/*
 * Holds a response envelope made of an integer error code, a message and a typed data payload. It
 * also offers a helper that reads the first value of a named header from a Retrofit response.
 */
package com.tencent.wecomic.net.bean;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.List;

import retrofit2.Response;

@Keep
public class BaseResult<T> {

    public int error_code;
    public String msg;
    public T data;

    /**
     * Returns null when the response is missing, the key is empty, or the header is absent.
     */
    public String getHeader(Response<?> response, String key) {
        if (response != null && !TextUtils.isEmpty(key)) {
            List<String> list = response.headers().values(key);
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    public boolean isSuccessful() {
        // Success means error_code is exactly 2, so an unset field, which is 0 by default, counts
        // as a failure.
        return error_code == 2;
    }

    @Override
    public String toString() {
        return "BaseResult{" +
                "error_code=" + error_code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

}
