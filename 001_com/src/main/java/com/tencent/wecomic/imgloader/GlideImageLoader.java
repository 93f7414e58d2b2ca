/*
 * Static helpers around Glide. Each load method first checks that the ImageView, Context or
 * Activity it gets is still usable, and returns without loading when it is not. It then sends a
 * Glide request either into an ImageView or into a target that hands the bitmap to a
 * GlideBitmapLoadingListener. loadWithCallback also registers that listener with ProgressManager
 * under the URI's string form. The cache-clearing methods check the calling thread and do nothing
 * on the wrong one.
 */
package com.tencent.wecomic.imgloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.wecomic.R;
import com.tencent.wecomic.imgloader.progress.ProgressManager;

public class GlideImageLoader {

    /**
     * Clears disk cache.
     * <p>
     * 调用此方法清理磁盘缓存时必须在子线程
     */
    public static void clearDiskCache(Context context) {
        // Called on the main thread, this returns without clearing anything and without raising an
        // error.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Glide.get(context).clearDiskCache();
        }
    }

    /**
     * Clears memory.
     * <p>
     * 调用此方法清理内存时必须在主线程
     */
    public static void clearMemory(Context context) {
        // Off the main thread nothing is cleared. On it, System.gc is requested after Glide drops
        // its in-memory caches.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Glide.get(context).clearMemory();
            System.gc();
        }
    }

    /**
     * Returns null for a missing view, or when the view's context is a FragmentActivity that is
     * already destroyed. Any other context is returned as is, including a finishing activity.
     */
    private static Context getValidContext(ImageView view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        if (context instanceof FragmentActivity) {
            if (((FragmentActivity) context).isDestroyed()) {
                return null;
            }
        }
        return context;
    }

    public static void preload(Context context, Object object) {
        if (context == null) {
            return;
        }
        // A null context is ignored; otherwise the result is loaded into Glide's caches without a
        // target.
        Glide.with(context).load(object).preload();
    }

    public static void load(ImageView view, Object uri) {
        // Defaults to animating the image in.
        load(view, uri, true);
    }

    public static void load(ImageView view, Object uri, boolean animate) {
        // With a null uri or an unusable context, no request is made and the view keeps whatever
        // it showed.
        if (getValidContext(view) == null || uri == null) {
            return;
        }

        RequestBuilder<Drawable> requestBuilder = Glide.with(getValidContext(view)).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        if (animate) {
            // The transition runs the fade_out animation resource when the image is set.
            requestBuilder.transition(GenericTransitionOptions.with(R.anim.fade_out)).into(view);
        } else {
            requestBuilder.into(view);
        }
    }

    /**
     * Only activities are checked for a finishing or destroyed state; other contexts pass through
     * unchanged.
     */
    private static Context getValidContext(Context context) {
        if (context instanceof Activity) {
            return getValidContext((Activity) context);
        }
        return context;
    }

    private static Activity getValidContext(Activity activity) {
        if (activity == null) {
            return null;
        }
        if (activity.isFinishing()) {
            return null;
        } else if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    public static void load(Activity activity, ImageView view, Object uri, boolean animate) {
        // Validity is judged from the activity, not from the view's own context, and the request
        // is bound to that activity.
        if (getValidContext(activity) == null || uri == null) {
            return;
        }
        RequestBuilder<Drawable> requestBuilder = Glide.with(getValidContext(activity)).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        if (animate) {
            requestBuilder.transition(GenericTransitionOptions.with(R.anim.fade_out)).into(view);
        } else {
            requestBuilder.into(view);
        }
    }

    public static void loadWithSource(ImageView view, String url, int defultRes, GlideBitmapLoadingListener listener) {
        // If the view's context is unusable, the listener gets onLoadFailed at once and nothing is
        // loaded.
        if (getValidContext(view) == null) {
            if (listener != null) {
                listener.onLoadFailed();
            }
            return;
        }
        // placeholder and error both use defultRes, which ImageViewTarget's default handling shows
        // while loading and on failure.
        Glide.with(getValidContext(view)).load(url)
                .placeholder(defultRes)
                .error(defultRes)
                .into(new ImageViewTarget<Drawable>(view) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (listener != null) {
                            listener.onLoadStarted(this);
                        }
                    }

                    @Override
                    protected void setResource(Drawable resource) {
                        if (resource != null && resource instanceof BitmapDrawable) {
                            if (listener != null) {
                                listener.onSuccess(((BitmapDrawable) resource).getBitmap());
                            }
                        }
                    }
                });
    }

    public static void loadWithCallback(Context context, Object uri, final GlideBitmapLoadingListener listener) {
        // The context is only validated here; the request itself is made with the original
        // context.
        if (uri == null || getValidContext(context) == null) {
            return;
        }
        // The listener is registered before the request starts, so progress events keyed by the
        // same URI string can find it.
        ProgressManager.getInstance().addResponseListener(uri.toString(), listener);
        Glide.with(context).load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                        if (listener != null && drawable instanceof BitmapDrawable) {
                            listener.onSuccess(((BitmapDrawable) drawable).getBitmap());
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable drawable) {

                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (listener != null) {
                            listener.onLoadStarted(this);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (listener != null) {
                            listener.onLoadFailed();
                        }
                    }
                });
    }

    /**
     * Unlike loadWithCallback, nothing is registered with ProgressManager and no disk cache
     * strategy is set.
     */
    public static void loadOnlyCacheWithCallback(Context context, Object uri, final GlideBitmapLoadingListener listener) {
        if (uri == null || getValidContext(context) == null) {
            return;
        }
        Glide.with(context).load(uri)
                .onlyRetrieveFromCache(true)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        if (listener != null && resource instanceof BitmapDrawable) {
                            listener.onSuccess(((BitmapDrawable) resource).getBitmap());
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (listener != null) {
                            listener.onLoadStarted(this);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (listener != null) {
                            listener.onLoadFailed();
                        }
                    }
                });
    }
}
