package com.tencent.wecomic.imgloader.sharpp;

import android.graphics.Bitmap;

/**
 * Callbacks a decoder implements to supply a target Bitmap of a given size and config, and a scale
 * for requested dimensions.
 */
public interface SharpPDecoderListener {
    Bitmap createBitmap(int width, int height, Bitmap.Config config);
    ImageScale getImageScale(int widthOptions, int heightOptions);
}
