/*
 * Acts as a Glide stream decoder that accepts SharpP data only. decode checks the "SHARPP" magic
 * and decodes through SharpPHelper. It wraps the bitmap in a BitmapResource tied to the bitmap
 * pool and stores the elapsed time in the request's DecodeEvent. Non-SharpP streams are rewound
 * and yield null; they are not passed to the inherited decode. The listener callbacks take bitmaps
 * from Glide's pool and build scales directly from the requested size.
 */
package com.tencent.wecomic.imgloader.sharpp;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

import java.io.InputStream;

public class SharpPStreamBitmapDecoder extends StreamBitmapDecoder implements SharpPDecoderListener {
    private BitmapPool mBitmapPool;
    private Glide mGlide;

    public SharpPStreamBitmapDecoder(Glide glide, Downsampler downsampler, BitmapPool bitmapPool, ArrayPool byteArrayPool) {
        super(downsampler, byteArrayPool);
        mGlide = glide;
        mBitmapPool = bitmapPool;
    }


    @Override
    public boolean handles(InputStream stream, Options options) {
        return super.handles(stream, options);
    }

    @Override
    public Bitmap createBitmap(int widthOptions, int heightOptions, Bitmap.Config config) {
        // getDirty may return a recycled bitmap with stale pixels, so the caller must overwrite
        // every pixel.
        return mGlide.getBitmapPool().getDirty(widthOptions, heightOptions, config);
    }

    @Override
    public ImageScale getImageScale(int widthOptions, int heightOptions) {
        return new ImageScale(widthOptions, heightOptions);
    }

    @Override
    public Resource<Bitmap> decode(InputStream stream, int width, int height, Options options) {
        long startTime = System.currentTimeMillis();
        DecodeEvent decodeEvent = options.get(ComicOptions.getDecodeEventOption());
        mGlide.getBitmapPool();
        try {
            // parseIsSharpP leaves the stream back at its start, so parseSharpp reads the header
            // and body from the first byte.
            if (SharpPImageHeaderParser.parseIsSharpP(stream)) {
                Bitmap bitmap = SharpPHelper.parseSharpp(stream, this, options);
                if (bitmap != null) {
                    // When Glide recycles the resource, the bitmap goes back to mBitmapPool.
                    return BitmapResource.obtain(bitmap, mBitmapPool);
                }
            } else {
                // Rewinds to the mark parseIsSharpP set, then falls through to return null.
                stream.reset();
            }
        } catch (Exception e) {
            // Any failure is swallowed and reported as a null resource.
            e.printStackTrace();
        } finally {
            long endTime = System.currentTimeMillis();
            if (decodeEvent != null) {
                // Runs on every exit, including returns, so a decode from 1000 ms to 1045 ms
                // records 45.
                decodeEvent.setDuration(endTime - startTime);
            }
        }
        return null;
    }
}
