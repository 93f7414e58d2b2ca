/*
 * Calls loadUrl with the builder's text when run, so callers can post a script load to the
 * WebView's thread.
 */
package com.tencent.wecomic.jsbridge;

import android.webkit.WebView;

final class LoadUrlRunnable implements Runnable {

    final WebView webView;
    final StringBuilder builder;

    @Override
    public final void run() {
        webView.loadUrl(builder.toString());
    }

    LoadUrlRunnable(WebView webView, StringBuilder builder) {
        this.webView = webView;
        this.builder = builder;
    }
}
