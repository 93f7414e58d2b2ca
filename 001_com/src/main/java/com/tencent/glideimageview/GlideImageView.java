package com.tencent.glideimageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * An ImageView that loads its picture from a URL through Glide.
 */
public class GlideImageView extends AppCompatImageView {

    public GlideImageView(Context context) {
        super(context);
    }

    public GlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlideImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Loads url into this view; the previous picture stays until the new one arrives. */
    public void load(String url) {
        // Glide.with(this) ties the request to the view's host lifecycle. A new load into this
        // view cancels one still running.
        Glide.with(this).load(url).into(this);
    }

    public void loadImage(String url) {
        load(url);
    }
}
