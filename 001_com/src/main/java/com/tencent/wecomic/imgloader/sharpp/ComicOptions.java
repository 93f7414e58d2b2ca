package com.tencent.wecomic.imgloader.sharpp;

import android.os.Handler;

import com.bumptech.glide.load.i_2;

import java.lang.ref.WeakReference;

/**
 * Option keys that pass per-request data through the Glide options map.
 */
public final class ComicOptions {
    public static final i_2<String> MODEL_ID = i_2.a("com.bumptech.glide.request.RequestOptions.ModelID");
    public static final i_2<WeakReference<Handler>> PROGRESS_HANDLER = i_2.a("com.bumptech.glide.request.RequestOptions.ProgressHandler");
    public static final i_2<ComicGlideException> EXCEPTION = i_2.a("com.bumptech.glide.request.RequestOptions.Exception");

    /**
     * Each call builds a new key from the same string, so lookups rely on key equality rather than
     * identity.
     */
    public static i_2<DecodeEvent> getDecodeEventOption() {
        return i_2.a("com.bumptech.glide.request.RequestOptions.DecodeEvent");
    }
}
