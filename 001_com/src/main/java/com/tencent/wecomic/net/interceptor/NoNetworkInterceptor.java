package com.tencent.wecomic.net.interceptor;

import android.os.Handler;
import android.os.Looper;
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
        // When offline, a short toast is shown on the main thread and the call fails with an
        // IOException, so the request is never sent.
        if (AppUtils.isNetworkUnavailable(WeComicsApp.getInstance())) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(WeComicsApp.getInstance(), R.string.unipay_network_error_5, Toast.LENGTH_SHORT).show());
            throw new IOException("No network");
        }

        // Otherwise the request passes through unchanged.
        return chain.proceed(chain.request());
    }

}
