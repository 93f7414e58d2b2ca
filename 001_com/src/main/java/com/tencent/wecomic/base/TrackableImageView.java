/*
 * Image view that carries a tracking string so it can be identified in logs. toString returns the
 * string inside TI[...]: setTrackInfo("x") gives "TI[x]", and no info gives "TI[null]". The attach
 * and detach overrides only call super.
 */
package com.tencent.wecomic.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TrackableImageView extends AppCompatImageView {
    private String trackInfo;

    public TrackableImageView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setTrackInfo(String trackInfo) {
        this.trackInfo = trackInfo;
    }

    @Override
    public String toString() {
        return "TI[" + this.trackInfo + "]";
    }

    public TrackableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
