package com.tencent.wecomic.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The reader's page list, which can be pinch-zoomed. The zoom factor and the horizontal pan offset
 * are read by the layout manager, which measures the pages at the zoomed width and shifts them by
 * the offset. A single tap is reported to the zoom gesture listener.
 */
public class ZoomRecyclerView extends RecyclerView {

    public interface ZoomGestureListener {
        void onSingleTap();
    }

    /**
     * Zoom stays between 1x and 3x. At 1x the pages are not panned.
     */
    private static final float MAX_ZOOM = 3.0F;

    private float zoomFactor = 1.0F;
    private float offsetX;
    private boolean scaleEnabled;
    private ZoomGestureListener zoomGestureListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public ZoomRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float oldZoom = zoomFactor;
                // Example: zoom 2.8 times a scale factor of 1.2 is 3.36, which is clamped to 3.
                zoomFactor = Math.max(1.0F, Math.min(MAX_ZOOM, zoomFactor * detector.getScaleFactor()));
                // The point under the fingers stays in place while the pages grow or shrink.
                float focusX = detector.getFocusX();
                // Example: width 1000, zoom 1 to 2, focus 500, offset 0 gives an offset of -500.
                // The content point that was at 500 is still at 500.
                offsetX = focusX - (focusX - offsetX) * (zoomFactor / oldZoom);
                clampOffset();
                // Lets the layout manager measure the pages again at the new zoom and offset.
                requestLayout();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (zoomGestureListener != null) {
                    zoomGestureListener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Vertical movement is the list's own scroll; only the sideways part pans the
                // zoomed pages.
                if (zoomFactor > 1.0F) {
                    float old = offsetX;
                    // distanceX is positive when the finger moves left; subtracting it moves the
                    // pages with the finger.
                    offsetX -= distanceX;
                    clampOffset();
                    // Children move by the change of the rounded offset, so they match
                    // getOffsetXInt without a relayout.
                    int delta = Math.round(offsetX) - Math.round(old);
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).offsetLeftAndRight(delta);
                    }
                }
                return false;
            }
        });
    }

    private void clampOffset() {
        // The offset stays between width*(1-zoom) and 0, so the zoomed pages always cover the
        // view. Example: width 1000 at zoom 3 gives -2000..0.
        float minOffset = getWidth() - getWidth() * zoomFactor;
        offsetX = Math.max(minOffset, Math.min(0.0F, offsetX));
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public int getOffsetXInt() {
        return Math.round(offsetX);
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setZoomGestureListener(ZoomGestureListener listener) {
        this.zoomGestureListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A second finger takes the gesture over from the pages, so a pinch always zooms.
        if (scaleEnabled && e.getPointerCount() > 1) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Taps and sideways pans are detected whether or not scaling is enabled.
        gestureDetector.onTouchEvent(e);
        if (scaleEnabled) {
            scaleDetector.onTouchEvent(e);
            // While a pinch is in progress the list does not scroll.
            if (scaleDetector.isInProgress()) {
                return true;
            }
        }
        return super.onTouchEvent(e);
    }
}
