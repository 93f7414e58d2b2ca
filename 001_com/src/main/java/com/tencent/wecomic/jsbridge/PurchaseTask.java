/*
 * Carries everything needed to start one payment and later answer the page; its fields are
 * package-private so PurchaseResultCallback can reach them. PurchaseAction posts it to the
 * WebView, so run starts MidasPayManager.pay2 on the UI thread with the host activity, the product
 * map and a callback bound to this task.
 */
package com.tencent.wecomic.jsbridge;

import android.webkit.WebView;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.jsbridge.NavigationHandler.RouteHandler.ResultCallback;
import com.tencent.wecomic.thirdparty.MidasPayManager;

import java.util.HashMap;

class PurchaseTask implements Runnable {

    final int port;
    final BaseFragment fragment;
    final WebView view;
    final HashMap params;
    final PurchaseAction action;
    final ResultCallback callback;

    PurchaseTask(PurchaseAction action, BaseFragment fragment,
                         HashMap params, WebView view, int port, ResultCallback callback) {
        this.fragment = fragment;
        this.params = params;
        this.view = view;
        this.port = port;
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void run() {
        MidasPayManager payManager = MidasPayManager.getInstance(fragment.getHostActivity());
        payManager.pay2(fragment.getHostActivity(), params, new PurchaseResultCallback(this));
    }
}
