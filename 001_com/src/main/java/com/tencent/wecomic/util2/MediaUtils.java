/*
 * Helpers for bitmaps and views: JPEG encoding, top and left margin changes for four common layout
 * param types, a square image sized from another view, and saving an image from a URL to the
 * gallery. Saving asks for storage permission on Android 6 and later and loads the bitmap through
 * GlideImageLoader. It then writes the bitmap as a PNG into an h5_pic cache folder, named by the
 * MD5 of the URL. Only when that file is new is it added to the gallery: through insertImage
 * before Android 10, or through a MediaStore insert after the scan on later versions. The view
 * helpers return at once when called off the main thread.
 */
package com.tencent.wecomic.util2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import app.config.IoUtils;
import app.config.Logger;

import com.tencent.wecomic.R;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.imgloader.GlideImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaUtils {
    /**
     * Gives null when the bitmap is null or compress reports failure; otherwise gives quality-100
     * JPEG bytes.
     */
    public static byte[] compressToJpeg(Bitmap bitmap) {
        byte[] data = null;
        ByteArrayOutputStream baos = null;
        if (bitmap != null) {
            try {
                baos = new ByteArrayOutputStream();
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
                    data = baos.toByteArray();
                }
            } finally {
                if (baos != null)
                    try {
                        baos.close();
                    } catch (IOException e) {
                        Logger.error(MediaUtils.class
                                .getName(), e.getMessage());
                    }
            }
        }
        return data;
    }

    public static void setTopMargin(View view, int topMargin) {
        // Off the main thread the call is silently ignored, because views may only be changed on
        // the thread that owns them.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            return;
        }
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Only these four param types get the margin. Any other type is set back on the view
        // unchanged.
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) layoutParams).topMargin = topMargin;
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).topMargin = topMargin;
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).topMargin = topMargin;
        } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).topMargin = topMargin;
        }
        // Setting the params back requests a new layout, so the new margin takes effect.
        view.setLayoutParams(layoutParams);
    }

    /**
     * An empty URL hides target. Otherwise target becomes a square 1.428 times the width of
     * position's params; for example, a width of 100 px gives a 142 by 142 px target.
     */
    public static void loadSquareImage(ImageView position, String singleUrl, ImageView target) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            return;
        }
        if (TextUtils.isEmpty(singleUrl)) {
            target.setVisibility(View.GONE);
            return;
        }
        target.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams containerLp = position.getLayoutParams();
        int targetWidth = (int) (containerLp.width * 1.428f);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        targetParams.width = targetWidth;
        targetParams.height = targetWidth;
        // Both views are centred only when position is in a FrameLayout. target's params are then
        // cast the same way, so target is expected to be in a FrameLayout too.
        if (containerLp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams)containerLp).gravity = android.view.Gravity.CENTER;
            ((FrameLayout.LayoutParams)targetParams).gravity = android.view.Gravity.CENTER;
        }
        position.setLayoutParams(containerLp);
        target.setLayoutParams(targetParams);
        GlideImageLoader.load(target, singleUrl, false);
    }

    /**
     * On Android 6 and later, context must be a FragmentActivity because RxPermissions is built
     * from it. The image is loaded only when the permission is granted, and a denial does nothing.
     */
    @SuppressLint("CheckResult")
    public static void saveImage(Context context, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new RxPermissions((FragmentActivity) context).request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}).subscribe((Consumer<Boolean>) granted -> {
                if (granted) loadForSave(context, url);
            });
        } else {
            // Below Android 6 the permission is granted at install time, so loading starts at
            // once.
            loadForSave(context, url);
        }
    }

    private static void loadForSave(Context context, String url) {
        // The listener keeps context and url so that onSuccess can name the cache file after the
        // URL.
        CacheSaveListener listener = new CacheSaveListener(context, url);
        GlideImageLoader.loadWithCallback(context, url, listener);
    }

    public static void setLeftMargin(View view, int leftMargin) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            return;
        }
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            ((ConstraintLayout.LayoutParams) layoutParams).leftMargin = leftMargin;
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).leftMargin = leftMargin;
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).leftMargin = leftMargin;
        } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) layoutParams).leftMargin = leftMargin;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Gets the loaded bitmap, writes it to the cache folder and starts the gallery steps. Load
     * failures go only to the parent listener.
     */
    static final class CacheSaveListener extends GlideBitmapLoadingListener.SimpleGlideBitmapLoadingListener {

        final Context context;
        final String url;

        CacheSaveListener(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onLoadFailed() {
            super.onLoadFailed();
        }

        @Override
        public void onSuccess(Bitmap bitmap) {
            String h5PicCacheFolder = context.getCacheDir().getPath() + "/h5_pic/";  //data/data/packagename/cache/h5_pic/
            File cacheDir = new File(context.getCacheDir(), "h5_pic");
            // mkdir creates only this last folder, which is enough because the app cache folder
            // already exists.
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            // One URL always maps to one file name. A second save of the same URL overwrites the
            // file and skips the gallery copy.
            String fileName = IoUtils.md5(url);
            String absFilePath = h5PicCacheFolder + fileName; //data/data/packagename/cache/h5_pic/fileName

            File file = new File(cacheDir, fileName);
            // Checked before writing, because the write below creates the file.
            boolean isExistCache = file.exists();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                Logger.error(MediaUtils.class.getName(), e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.error(MediaUtils.class.getName(), e.getMessage());
                    }
                }
            }

            // Before Android 10 the copy into the gallery is made here. From Android 10 it is made
            // after the scan.
            if (!isExistCache && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                try {
                    MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
                } catch (Exception e) {
                    Logger.error(MediaUtils.class.getName(), e.getMessage());
                }
            }

            // When the scan finishes, a toast is shown and, for a first save on Android 10 and
            // later only, the file is copied into the gallery.
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getAbsolutePath()}, new String[]{"image/png"},
                    new GalleryScanListener(this, fileName, context, isExistCache, file));
            // absFilePath names the same file as file, so this asks for a scan of that path a
            // second time.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + absFilePath)));
        }

        /**
         * Carries the file, its name, its context and whether it existed before the save into the
         * runnable posted after the scan.
         */
        class GalleryScanListener implements MediaScannerConnection.OnScanCompletedListener {

            final String fileName;
            final boolean isExistCache;
            final File file;
            final Context context;

            GalleryScanListener(CacheSaveListener listener, String fileName, Context context, boolean isExistCache, File file) {
                this.fileName = fileName;
                this.context = context;
                this.isExistCache = isExistCache;
                this.file = file;
            }

            /**
             * Inserts a new image entry under DCIM/Camera, a relative path available from Android
             * 10, and writes the bitmap to it as a PNG. Nothing is written when the insert returns
             * null. After a write the bitmap is recycled, so callers must not use it again.
             */
            public void saveToGallery(Context context, Bitmap bitmap) {
                ContentValues newImageDetails = new ContentValues();
                newImageDetails.put(MediaStore.Images.Media.DESCRIPTION, "This is an image");
                newImageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, "Image.png");
                newImageDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                newImageDetails.put(MediaStore.Images.Media.TITLE, fileName);
                newImageDetails.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
                Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver contentRes = context.getContentResolver();
                Uri insertedImageUri = contentRes.insert(collection, newImageDetails);
                OutputStream insertedImageStream = null;
                if (insertedImageUri != null) {
                    try {
                        insertedImageStream = contentRes.openOutputStream(insertedImageUri);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, insertedImageStream);
                    } catch (Throwable e) {
                        Logger.error(MediaUtils.class.getName(), e.getMessage());
                    } finally {
                        if (insertedImageStream != null) {
                            try {
                                insertedImageStream.close();
                            } catch (IOException e) {
                                Logger.error(MediaUtils.class.getName(), e.getMessage());
                            }
                        }
                        if (null != bitmap && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // The scan callback may arrive off the main thread, so the work is posted to the
                // main looper before a toast is shown.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new GalleryToastRunnable(this));
            }

            class GalleryToastRunnable implements Runnable {

                final GalleryScanListener listener;
                GalleryToastRunnable(GalleryScanListener listener) {
                    this.listener = listener;
                }

                @Override
                public void run() {
                    // Shown after every scan, even for a repeat save, because only the gallery
                    // copy checks isExistCache.
                    Toast.makeText(listener.context, context.getResources().getString(R.string.save_img_to_gallery), Toast.LENGTH_SHORT).show();
                    // Decodes the cached PNG again for the copy. Any decode or insert error is
                    // ignored.
                    if (!listener.isExistCache && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(listener.file.getAbsolutePath());
                            listener.saveToGallery(listener.context, bitmap);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
    }
}
