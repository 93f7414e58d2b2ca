/*
 * Loads each image url of the image check through the Glide-based loader and records, per url,
 * whether the download succeeded. run only starts the loads; results arrive later in
 * ImageLoadListener callbacks, which share one TestRecord and one AtomicInteger across all urls.
 * Each callback adds its item, increments the counter and hands both to the view model's
 * tryNotifyImageFinished. That method completes the check once the counter equals the number of
 * urls.
 */
package com.tencent.wecomic.networkcheck;

import android.graphics.Bitmap;

import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.imgloader.custom.ErrorInfo;
import com.tencent.wecomic.setting.testing.model.TestRecord;

import app.config.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class ImageTestRunnable implements Runnable {
    final List urls;
    final NetworkCheckViewModel viewModel;

    ImageTestRunnable(NetworkCheckViewModel viewModel, List urls) {
        this.viewModel = viewModel;
        this.urls = urls;
    }

    @Override
    public final void run() {
        TestRecord record = new TestRecord("--图片线路检测记录--");
        // Starts at 0 and is shared by every listener of this run, so it counts finished urls
        // across all loads.
        AtomicInteger current = new AtomicInteger();
        Iterator iterator = urls.iterator();

        while (iterator.hasNext()) {
            String url = (String) iterator.next();
            TestRecord.ImageItem imageRecord = new TestRecord.ImageItem(url);
            // The loop waits for no load; run returns as soon as every request is queued, and
            // results come back through the listener.
            GlideImageLoader.loadWithCallback(WeComicsApp.getInstance(), url, new ImageLoadListener(this, imageRecord, record, current));
        }
    }

    /**
     * One listener per url; it carries that url's ImageItem together with the run's shared record
     * and counter.
     */
    public final class ImageLoadListener extends GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener {
        final AtomicInteger counter;
        final TestRecord.ImageItem imageItem;
        final ImageTestRunnable runnable;

        final TestRecord record;

        ImageLoadListener(ImageTestRunnable runnable, TestRecord.ImageItem imageItem, TestRecord record, AtomicInteger counter) {
            this.runnable = runnable;
            this.imageItem = imageItem;
            this.record = record;
            this.counter = counter;
        }

        @Override
        public void onDownloadError(ErrorInfo error) {
            TestRecord.CheckItem item = imageItem;
            item.success = false;
            // A null error leaves msg null, but the item is still added and counted so the total
            // can be reached.
            item.msg = error != null ? error.toString() : null;
            Logger.log("===>", String.valueOf(imageItem));
            record.checkItems.add(imageItem);
            Logger.log("===>", "current=" + counter.incrementAndGet());
            // Passing the url count as total lets the view model tell when this callback is the
            // last one.
            runnable.viewModel.tryNotifyImageFinished(counter, runnable.urls.size(), record);
        }

        @Override
        public void onSuccess(Bitmap bitmap) {
            TestRecord.CheckItem item = imageItem;
            item.success = true;
            item.msg = "无异常";
            Logger.log("===>", String.valueOf(imageItem));
            record.checkItems.add(imageItem);
            Logger.log("===>", "current=" + counter.incrementAndGet());
            runnable.viewModel.tryNotifyImageFinished(counter, runnable.urls.size(), record);
            // The bitmap only proves the download worked, so it is recycled once the result is
            // recorded.
            if (bitmap != null) {
                bitmap.recycle();
            }

        }
    }
}
