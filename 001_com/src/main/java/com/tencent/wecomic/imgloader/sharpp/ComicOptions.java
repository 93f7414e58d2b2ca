/*
 * Declares memory-only Glide option keys through which a request hands a model id, a weakly held
 * progress Handler, a ComicGlideException record and a DecodeEvent to the decoders, without
 * changing the disk cache key.
 */
package com.tencent.wecomic.imgloader.sharpp;

import android.os.Handler;

import com.bumptech.glide.load.Option;

import java.lang.ref.WeakReference;

public final class ComicOptions {
    public static final Option<String> MODEL_ID = Option.memory("com.bumptech.glide.request.RequestOptions.ModelID");
    public static final Option<WeakReference<Handler>> PROGRESS_HANDLER = Option.memory("com.bumptech.glide.request.RequestOptions.ProgressHandler");
    public static final Option<ComicGlideException> EXCEPTION = Option.memory("com.bumptech.glide.request.RequestOptions.Exception");

    /**
     * Each call builds a new Option, but Glide matches options by key, so lookups still find the
     * stored DecodeEvent.
     */
    public static Option<DecodeEvent> getDecodeEventOption() {
        return Option.memory("com.bumptech.glide.request.RequestOptions.DecodeEvent");
    }
}
