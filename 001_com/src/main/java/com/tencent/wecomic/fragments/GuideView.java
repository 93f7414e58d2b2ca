/*
 * Draws a dimming overlay over the whole view and cuts see-through holes in it, including a
 * highlight rectangle with a dashed white border padded out around it. The overlay colour comes in
 * through setBackgroundColor and is painted in onDraw. Holes are cut with a CLEAR transfer mode,
 * drawn into the hardware layer set during paint setup.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.wecomic.R;

public class GuideView extends View {
    private RectF highlightRect;

    private RectF circleRect;

    private Paint clearPaint;
    private int overlayColor;

    private Paint borderPaint;
    private RectF borderRect;

    private int highlightPadding;

    public GuideView(Context context) {
        super(context);
        initPaints(context);
    }

    private void initPaints(Context context) {
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Drawing into an offscreen layer means CLEAR erases only this view's pixels, exposing
        // whatever is drawn behind the view.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        Resources res = context.getResources();
        highlightPadding = res.getDimensionPixelSize(R.dimen.dimen_6dp);
        int borderWidth = res.getDimensionPixelSize(R.dimen.dimen_2dp);
        int dashWidth = res.getDimensionPixelSize(R.dimen.dimen_8dp);
        int dashGap = res.getDimensionPixelSize(R.dimen.dimen_4dp);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(borderWidth);

        // The intervals {dashWidth, dashGap} repeat along the stroke, starting at phase 0.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{dashWidth, dashGap}, 0));

        highlightPadding = context.getResources().getDimensionPixelSize(R.dimen.dimen_4dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // overlayColor stays 0, fully transparent, until setBackgroundColor is called.
        canvas.drawColor(overlayColor);

        if (circleRect != null) {
            canvas.drawArc(circleRect, 0, 360, true, clearPaint);
        }

        if (highlightRect != null) {
            canvas.drawRect(highlightRect, clearPaint);
            // borderRect is always assigned together with highlightRect, so it is non-null here.
            canvas.drawRect(borderRect, borderPaint);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        overlayColor = color;
        invalidate();
    }

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    public void setHighlightRect(int left, int top, int right, int bottom) {
        highlightRect = new RectF(left, top, right, bottom);

        // The border sits highlightPadding pixels outside the hole on every side. For example,
        // hole (100, 200, 300, 260) with a padding of 4 gives border (96, 196, 304, 264).
        borderRect = new RectF(highlightRect.left - highlightPadding, highlightRect.top - highlightPadding,
                highlightRect.right + highlightPadding, highlightRect.bottom + highlightPadding);

        invalidate();
    }
}
