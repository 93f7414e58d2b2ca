/*
 * Builds a RecyclerView nested in a scrolling parent that keeps the parent from intercepting
 * touches by default. It lets the parent intercept only once a drag runs more than 110 px,
 * measured from the touch-down point, against its own scroll axis. The start point is saved on
 * touch-down and compared on each move. A layout manager must be set before touches arrive, since
 * every dispatch queries it.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import app.config.Logger;

public class SingleDirectRecyclerView extends RecyclerView {

    /**
     * Touch-down coordinates in whole pixels; every move is measured against these, not against
     * the previous move.
     */
    private int mStartX;
    private int mStartY;

    public SingleDirectRecyclerView(Context context) {
        super(context);
    }

    public SingleDirectRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleDirectRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Hands the gesture back to the parent when it clearly runs across this list's scroll direction.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
        final boolean canScrollVertical = getLayoutManager().canScrollVertically();
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = (int) ev.getX();
                mStartY = (int) ev.getY();
                // Blocking interception at touch-down means the gesture always starts inside this
                // list.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                final int endX = (int) ev.getX();
                final int endY = (int) ev.getY();
                final int disX = Math.abs(endX - mStartX);
                final int disY = Math.abs(endY - mStartY);
                // For a vertical list, a move from (100, 100) to (250, 130) gives disX 150 and
                // disY 30; 150 beats both 30 and 110, so the parent may intercept. A horizontal
                // list needs disY to beat disX and 110 instead.
                if ((canScrollVertical && disX > disY && disX > 110) || (canScrollHorizontally && disY > disX && disY > 110)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    Logger.log("-----", " " + canScrollVertical + canScrollHorizontally);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                // Up, cancel and other actions block interception again, so the next gesture
                // starts from the same default.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
        }
        // The event is always passed on to RecyclerView, so this list keeps scrolling while the
        // parent decides whether to intercept.
        return super.dispatchTouchEvent(ev);
    }

}
