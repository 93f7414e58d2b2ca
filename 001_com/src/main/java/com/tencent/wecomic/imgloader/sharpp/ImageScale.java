package com.tencent.wecomic.imgloader.sharpp;

/**
 * The size a SharpP image is decoded to.
 */
public class ImageScale {
    public final int width;
    public final int height;

    /**
     * Sizes are stored as given; zero or negative values are not checked.
     */
    public ImageScale(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
