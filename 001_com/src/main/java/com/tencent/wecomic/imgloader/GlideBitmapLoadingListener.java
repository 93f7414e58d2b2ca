/*
 * Callback for bitmap loads that adds success and failure hooks to the download-progress callbacks
 * of ProgressListener, with a no-op base class so callers override only what they need.
 */
package com.tencent.wecomic.imgloader;

import android.graphics.Bitmap;

import com.bumptech.glide.request.target.Target;
import com.tencent.wecomic.imgloader.custom.ErrorInfo;
import com.tencent.wecomic.imgloader.progress.ProgressListener;

public interface GlideBitmapLoadingListener extends ProgressListener {
    void onSuccess(Bitmap bitmap);
    void onLoadFailed();

    /**
     * Every method does nothing, isResource returns false and getRequestId returns 0.
     * ModuleFragment, for example, overrides only onSuccess and getRequestId.
     */
    class SimpleGlideBitmapLoadingListener implements GlideBitmapLoadingListener {

        @Override
        public void onSuccess(Bitmap bitmap) {

        }

        @Override
        public void onLoadFailed() {

        }

        @Override
        public boolean isResource() {
            return false;
        }

        @Override
        public void onDownloadProgress(int currentBytes, int totalBytes) {

        }

        @Override
        public void onDownloadError(ErrorInfo errorInfo) {

        }

        @Override
        public void onDownloadCompleted(String url, long contentLength, String filePath) {

        }

        @Override
        public int getRequestId() {
            return 0;
        }

        @Override
        public void onLoadStarted(Target<?> drawable) {

        }
    }
}
