/*
 * Callbacks for one image request. ProgressManager keeps at most one listener per getRequestId
 * value for a URL, and calls onDownloadCompleted or onDownloadError on the main thread.
 */
package com.tencent.wecomic.imgloader.progress;

import com.bumptech.glide.request.target.Target;
import com.tencent.wecomic.imgloader.custom.ErrorInfo;

public interface ProgressListener {

    /**
     * begin load
     */
    void onLoadStarted(Target<?> viewTarget);

    /**
     * show loading progress
     */
    void onDownloadProgress(int percentage,int bytescount);

    /**
     * download error
     */
    void onDownloadError(ErrorInfo info);

    /**
     * download complete
     */
    void onDownloadCompleted(String url,long costtime,String contentType);

    /**
     * 是否被其他任务加入缓存
     */
    boolean isResource();

    /**
     * 获取图片请求的id
     */
    int getRequestId();
}
