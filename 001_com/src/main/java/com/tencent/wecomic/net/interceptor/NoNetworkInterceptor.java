package com.tencent.wecomic.net.interceptor;

import android.widget.Toast;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.util2.AppUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 网络不可用拦截器
 * <p>
 */

public class NoNetworkInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // When offline, a short toast is shown and null is returned instead of a response, so the
        // request is never sent.
        if (AppUtils.isNetworkUnavailable(WeComicsApp.getInstance())) {
            Toast.makeText(WeComicsApp.getInstance(), R.string.unipay_network_error_5, Toast.LENGTH_SHORT).show();
            return null;
        }

        // Otherwise the request passes through unchanged.
        return chain.proceed(chain.request());
    }

}
