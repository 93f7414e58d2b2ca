/*
 * Carries the results of one successful image download so they can be posted to a Handler and then
 * passed unchanged to the interceptor's notifyDownloadCompleted, which delivers completion to the
 * listeners. Every field is final and set once in the constructor, so running the task later uses
 * exactly the values it was queued with.
 */
package com.tencent.wecomic.imgloader.progress;

import com.tencent.wecomic.imgloader.custom.ErrorInfo;

import okhttp3.Request;

import java.util.List;

public final class DownloadCompleteTask implements Runnable {
    private final ProgressManager.MyImageDecodeInterceptor interceptor;
    private final ErrorInfo info;
    private final List listeners;
    private final int progress;
    private final Request request;
    private final long startTime;
    private final String contentType;
    private final String requestKey;

    public DownloadCompleteTask(ProgressManager.MyImageDecodeInterceptor interceptor, ErrorInfo info, List listeners, int progress, Request request, long startTime, String contentType, String requestKey) {
        this.interceptor = interceptor;
        this.info = info;
        this.listeners = listeners;
        this.progress = progress;
        this.request = request;
        this.startTime = startTime;
        this.contentType = contentType;
        this.requestKey = requestKey;
    }

    @Override
    public final void run() {
        this.interceptor.notifyDownloadCompleted(this.info, this.listeners, this.progress, this.request, this.startTime, this.contentType, this.requestKey);
    }
}
