/*
 * Draws a banner's page indicator as a row of parallelograms, one per page, using the sizes and
 * colours in the BaseIndicator config. onMeasure sizes the view to fit every bar and gap, and
 * onDraw walks the same row from left to right, so the two must agree on widths and spacing. With
 * one page or none, both return right after the super call and nothing is drawn.
 */
package com.tencent.wecomic.custom.banner.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

import com.youth.banner.indicator.BaseIndicator;

/**
 * Banner indicator drawn as a row of slanted bars (parallelograms), the current page's bar in the
 * selected colour and width.
 */
public class PrismaticIndicator extends BaseIndicator {
    private final Path path = new Path();

    public PrismaticIndicator(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = config.getIndicatorSize();
        if (count <= 1) {
            return;
        }
        // Only one bar is selected, so the selected width is counted once. For example, 4 pages
        // with normal width 10, space 6 and selected width 20 give 3*(10+6)+20 = 68 px.
        int width = (count - 1) * (config.getNormalWidth() + config.getIndicatorSpace()) + config.getSelectedWidth();
        setMeasuredDimension(width, config.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = config.getIndicatorSize();
        if (count <= 1) {
            return;
        }
        int height = config.getHeight();
        // Each bar leans by half its height. The top edge starts slant in from the left and the
        // bottom edge ends slant short of the right, so a bar of width w still spans exactly w px
        // from left.
        float slant = height / 2f;
        float left = 0;
        for (int i = 0; i < count; i++) {
            boolean selected = i == config.getCurrentPosition();
            int width = selected ? config.getSelectedWidth() : config.getNormalWidth();
            mPaint.setColor(selected ? config.getSelectedColor() : config.getNormalColor());
            // The one shared path is cleared for each bar; without the reset, earlier outlines
            // would be filled again in this bar's colour.
            path.reset();
            path.moveTo(left + slant, 0);
            path.lineTo(left + width, 0);
            path.lineTo(left + width - slant, height);
            path.lineTo(left, height);
            path.close();
            canvas.drawPath(path, mPaint);
            // Advances by this bar's own width, so bars after the selected one shift right by the
            // selected-minus-normal difference, matching the width measured in onMeasure.
            left += width + config.getIndicatorSpace();
        }
    }
}
