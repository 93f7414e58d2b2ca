package com.tencent.wecomic.imgloader.sharpp;

import android.graphics.Bitmap;

import com.bumptech.glide.c_2;
import com.bumptech.glide.load.j_2;
import com.bumptech.glide.load.p.a0.b;
import com.bumptech.glide.load.p.a0.e_2;
import com.bumptech.glide.load.p.v;
import com.bumptech.glide.load.r.d.n;
import com.bumptech.glide.load.r.d.z;

import java.io.InputStream;

/**
 * Tries SharpP first. It returns null for other formats or on failure, so Glide can move on to
 * another decoder.
 */
public class SharpPStreamBitmapDecoder extends z implements SharpPDecoderListener {
    private e_2 mBitmapPool;
    private c_2 mGlide;

    public SharpPStreamBitmapDecoder(c_2 glide, n downsampler, e_2 bitmapPool, b byteArrayPool) {
        super(downsampler, byteArrayPool);
        mGlide = glide;
        mBitmapPool = bitmapPool;
    }


    @Override
    public boolean handles(InputStream stream, j_2 options) {
        return super.handles(stream, options);
    }

    @Override
    public Bitmap createBitmap(int widthOptions, int heightOptions, Bitmap.Config config) {
        return mGlide.d().b(widthOptions, heightOptions, config);
    }

    @Override
    public ImageScale getImageScale(int widthOptions, int heightOptions) {
        return new ImageScale(widthOptions, heightOptions);
    }

    @Override
    public v<Bitmap> decode(InputStream stream, int width, int height, j_2 options) {
        long startTime = System.currentTimeMillis();
        DecodeEvent decodeEvent = options.a(ComicOptions.getDecodeEventOption());
        mGlide.d();
        try {
            // parseIsSharpP rewinds the stream itself, so the SharpP path starts from the first
            // byte.
            if (SharpPImageHeaderParser.parseIsSharpP(stream)) {
                Bitmap bitmap = SharpPHelper.parseSharpp(stream, this, options);
                if (bitmap != null) {
                    // Wraps the bitmap so Glide can return it to the pool when it is released.
                    return com.bumptech.glide.load.r.d.e_2.a(bitmap, mBitmapPool);
                }
            } else {
                // This rewinds again before returning null, leaving the stream at its start.
                stream.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The duration is recorded on every exit path, including failures and non-SharpP
            // input.
            long endTime = System.currentTimeMillis();
            if (decodeEvent != null) {
                decodeEvent.setDuration(endTime - startTime);
            }
        }
        return null;
    }
}
