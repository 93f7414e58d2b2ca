/*
 * An image view that, until progress reaches 100, draws its own loading overlay instead of the
 * image: a sequence number above the centre, plus either an indeterminate drawable or a circular
 * ring with a percentage. progress doubles as a mode switch: -2 shows only the number, -1 the
 * indeterminate drawable, 0 to 99 the ring (with text from 1 up), and 100 or above hands drawing
 * back to ImageView. Sizes and colours come from the ProgressImageView styleable attributes, with
 * dp- and sp-based defaults, and each setter stores a value that later draws read.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import com.tencent.wecomic.R;

public class ProgressImageView extends AppCompatImageView {
    /**
     * Pixels per dp, used for the default sizes and for the number's vertical offset.
     */
    private float density;

    private Paint paint;

    //default value - 32dp
    private RectF progressRect;
    private float progressThickness;
    private int progressForegroundColor;
    private int progressBackgroundColor;

    /**
     * Defaults to -1 from the attributes, which selects the indeterminate mode.
     */
    private int progress;
    private int drawableWidth;
    private int drawableHeight;
    private Drawable indeterminateDrawable;
    private float progressTextSize;
    private int progressTextColor;

    private int seqNumberTextColor;
    private float seqNumberTextSize;
    private int seqNumber;

    public ProgressImageView(Context context) {
        this(context, null, 0);
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float textDensity = metrics.scaledDensity;
        density = metrics.density;

        final TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.ProgressImageView);
        // The indices are positions in R.styleable.ProgressImageView; the defaults are a 2dp ring
        // thickness and a 32dp ring size, converted to pixels.
        progressThickness = attributes.getDimension(5, Math.round(2 * density));
        float sid = attributes.getDimension(4, 32 * density);
        // Ring bounds start at the origin; onDraw translates the canvas to centre the ring.
        progressRect = new RectF(0, 0, sid, sid);

        //default 14sp
        progressTextSize = attributes.getDimension(7, 14 * textDensity);
        progressTextColor = attributes.getColor(6, Color.WHITE);

        progressBackgroundColor = attributes.getColor(2, Color.WHITE);
        progressForegroundColor = attributes.getColor(3, Color.BLACK);
        progress = attributes.getInteger(0, -1);

        indeterminateDrawable = attributes.getDrawable(1);

        seqNumberTextColor = attributes.getColor(8, Color.WHITE);
        seqNumberTextSize = attributes.getDimension(9, 28 * textDensity);

        attributes.recycle();

        if (indeterminateDrawable != null) {
            drawableWidth = indeterminateDrawable.getIntrinsicWidth();
            drawableHeight = indeterminateDrawable.getIntrinsicHeight();
            // Bounds sit at the origin at intrinsic size; onDraw centres the drawable by
            // translating the canvas.
            indeterminateDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        // CENTER alignment makes drawText at x = 0 centre the text horizontally once the canvas is
        // at mid-width.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At 100 or above, only ImageView's normal drawing of the image runs, with no overlay.
        if (progress >= 100) {
            super.onDraw(canvas);
            return;
        }

        final int w = getWidth();
        final int h = getHeight();
        // Nothing is drawn until the view has been laid out with a non-zero size.
        if (w == 0 || h == 0) {
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(seqNumberTextColor);
        paint.setTextSize(seqNumberTextSize);
        canvas.save();
        // The number's baseline sits 50dp above the centre; for example, h = 600 at density 3 puts
        // it at y = 150.
        canvas.translate(w >> 1, (h >> 1) - 50 * density);
        canvas.drawText(String.valueOf(seqNumber), 0, 0, paint);
        canvas.restore();

        if (progress == -2) {
            //only the sequence number is drawn in this state
            return;
        } else if (progress == -1) {
            if (indeterminateDrawable == null) {
                return;
            }

            canvas.save();
            // Shift binds looser than minus, so this is (w - drawableWidth) / 2, which centres the
            // drawable.
            canvas.translate(w - drawableWidth >> 1, h - drawableHeight >> 1);
            // The level cycles from 0 to 9990 once a second, within Drawable's 0 to 10000 level
            // range; for example, an uptime of 1234567 ms gives 567 and so level 5670.
            final int level = (int) (SystemClock.uptimeMillis() % 1000) * 10;
            final boolean changed = indeterminateDrawable.setLevel(level);
            indeterminateDrawable.draw(canvas);
            canvas.restore();

            // A redraw is requested only when setLevel returns true, which keeps the drawable
            // animating frame by frame.
            if (changed) {
                invalidate();
            }

            return;
        }

        if (progress > 0) {
            canvas.save();
            final String text = progress + "%";
            // Moves to the view centre and shifts the baseline by half of ascent plus descent, so
            // the glyphs sit around mid-height.
            canvas.translate(w >> 1, (h >> 1) - ((int) (paint.descent() + paint.ascent()) >> 1));

            paint.setTextSize(progressTextSize);
            paint.setColor(progressTextColor);
            canvas.drawText(text, 0, 0, paint);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressThickness);

        canvas.save();
        canvas.translate((w - (int) progressRect.width()) >> 1, (h - (int) progressRect.height()) >> 1);

        // Example: progress 25 gives angle 90. The foreground arc runs clockwise from 270, the
        // top, for 90 degrees; the background arc runs from 0 for the remaining 270 degrees, and
        // together they close the circle.
        final float angle = progress * 360f / 100f;
        paint.setColor(progressBackgroundColor);
        canvas.drawArc(progressRect, angle - 90, 360 - angle, false, paint);
        paint.setColor(progressForegroundColor);
        canvas.drawArc(progressRect, 270, angle, false, paint);
        canvas.restore();
    }

    public void setIndeterminateDrawable(Drawable drawable) {
        // Going from null to null is a no-op; clearing a drawable that was set still redraws.
        if (drawable == null && this.indeterminateDrawable == null) {
            return;
        }

        this.indeterminateDrawable = drawable;
        if (drawable != null) {
            drawableWidth = indeterminateDrawable.getIntrinsicWidth();
            drawableHeight = indeterminateDrawable.getIntrinsicHeight();
            indeterminateDrawable.setBounds(0, 0, drawableWidth, drawableHeight);
        }

        invalidate();
    }

    public void setProgress(int prog) {
        // Redraws only when the value changes.
        if (prog != this.progress) {
            this.progress = prog;
            invalidate();
        }
    }

    public void setProgressBackgroundColor(int backgroundColor) {
        progressBackgroundColor = backgroundColor;
        invalidate();
    }

    public void setProgressForegroundColor(int foregroundColor) {
        progressForegroundColor = foregroundColor;
        invalidate();
    }

    public void setProgressTextColor(int progressTextColor) {
        this.progressTextColor = progressTextColor;
    }

    public void setProgressTextSize(float progressTextSize) {
        this.progressTextSize = progressTextSize;
    }

    public void setProgressThickness(float progressThickness) {
        this.progressThickness = progressThickness;
        invalidate();
    }

    public void setProgressViewSize(int size) {
        // The ring keeps its origin at 0,0, so setting right and bottom makes it a square of the
        // given size.
        this.progressRect.right = this.progressRect.bottom = size;
        invalidate();
    }

    public void setSeqNumber(int seqNumber) {
        this.seqNumber = seqNumber;
    }

    public void setSeqNumberTextColor(int seqNumberTextColor) {
        this.seqNumberTextColor = seqNumberTextColor;
    }

    public void setSeqNumberTextSize(float seqNumberTextSize) {
        this.seqNumberTextSize = seqNumberTextSize;
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }
}
