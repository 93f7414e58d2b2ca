/*
 * Glide application module that sizes Glide's caches and swaps in its network and decoding
 * components. applyOptions sets the memory, array-pool and disk cache limits. registerComponents
 * routes URL loads through an OkHttp client built with ProgressManager, and puts a SharpP bitmap
 * decoder and file and stream components ahead of Glide's defaults.
 */
package com.tencent.wecomic.imgloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.FileLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.module.AppGlideModule;
import com.tencent.wecomic.imgloader.progress.ProgressManager;
import com.tencent.wecomic.imgloader.sharpp.SharpPStreamBitmapDecoder;
import com.tencent.wecomic.imgloader.utils.CacheUtils;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class GlideConfiguration extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Disk cache budget in bytes from CacheUtils. The cache directory is resolved through the
        // lambda only when Glide builds the disk cache.
        long cacheSize = CacheUtils.getSizeInBytes(context);

        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .build();

        int bitmapPoolSize = calculator.getBitmapPoolSize();
        int arrayPoolSize = calculator.getArrayPoolSizeInBytes();

        // Both limits are 1.2 times Glide's computed sizes, and the memory cache is sized from the
        // bitmap pool figure. For example, a 10,000,000-byte bitmap pool yields a 12,000,000-byte
        // memory cache.
        builder.setMemoryCache(new LruResourceCache((int) (1.2 * bitmapPoolSize)));
        builder.setArrayPool(new LruArrayPool((int) (1.2 * arrayPoolSize)));
        builder.setDiskCache(new DiskLruCacheFactory(() -> CacheUtils.getImageCacheDir(context), (int) cacheSize));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // With manifest parsing off, Glide ignores modules declared in AndroidManifest.
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        ProgressManager progressManager = ProgressManager.getInstance();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The builder passes through ProgressManager before build; this is the same singleton that
        // GlideImageLoader.loadWithCallback registers listeners on.
        OkHttpClient client = progressManager
                .with(builder)
                .build();

        // replace drops Glide's default GlideUrl-to-InputStream loaders, so network image fetches
        // go through this client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
        List<ImageHeaderParser> imageHeaderParsers = registry.getImageHeaderParsers();
        // A separate Downsampler is built from the registry's header parsers and Glide's pools for
        // the SharpP decoder to use.
        Downsampler newDownsampler = new Downsampler(imageHeaderParsers, context.getResources().getDisplayMetrics(), glide.getBitmapPool(), glide.getArrayPool());

        registry.register(new InputStreamRewinder.Factory(glide.getArrayPool()));
        // prepend places these components ahead of Glide's defaults for the same types, so files
        // load as streams and InputStream-to-Bitmap decoding tries the SharpP decoder first.
        registry.prepend(File.class, InputStream.class, new FileLoader.StreamFactory());
        registry.prepend("Bitmap", InputStream.class, Bitmap.class,
                new SharpPStreamBitmapDecoder(glide, newDownsampler, glide.getBitmapPool(), glide.getArrayPool()));
        registry.prepend(InputStream.class, new StreamEncoder(glide.getArrayPool()));
    }
}
