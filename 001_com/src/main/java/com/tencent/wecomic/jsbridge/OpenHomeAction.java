/*
 * Route handler that returns to the main activity, clearing activities above it, and reports false
 * to any callback given.
 */
package com.tencent.wecomic.jsbridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.base.BaseFragment;

public class OpenHomeAction extends NavigationHandler.RouteHandler {
    @Override
    public void execute(BaseFragment fragment, WebView view, Uri data, String jsonParams, ResultCallback callback) {
        Intent intent = new Intent(fragment.requireActivity(), MainActivity.class);
        // Activity 未销毁前, 将仅启动一个实例
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fragment.startActivity(intent);
        if (callback != null) {
            callback.onResult(false);
        }
    }
}
