/*
 * Couples a bottom child to a NestedScrollView sibling. The first nested scroll records the
 * sibling's content and viewport heights and both views' starting translations, and later
 * callbacks shift both views' translationY together. Leftover scroll at the end of the content
 * pushes both views upward, reverse scroll pulls them back no further than the target's recorded
 * translation, and stopping animates them back. The measurements are taken once and kept for the
 * behavior's lifetime.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.widget.NestedScrollView;

import app.config.Logger;

/**
 * Moves the attached child together with its {@link NestedScrollView} sibling during nested
 * scrolls, and animates both back to their initial translation when the scroll stops.
 */
public class ComicsDetailsBottomBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Height of the sibling's first child; minus viewportHeight, it gives the sibling's total
     * scroll range.
     */
    private int contentHeight;
    private int viewportHeight;
    private int minVisibleHeight;

    /**
     * Rest translations captured on the first scroll, which the stop animations return to:
     * expanded is the child's, collapsed is the target's.
     */
    private float expandedTranslationY;
    private float collapsedTranslationY;

    /**
     * Set once the heights and rest translations are captured, and never cleared afterwards.
     */
    private boolean scrollMeasured;

    /**
     * Attached to the sibling on the first scroll; its callback ignores every event.
     */
    private NestedScrollView.OnScrollChangeListener scrollChangeListener
            = new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            //do nothing
        }
    };

    public ComicsDetailsBottomBehavior() {
        super();
    }

    public ComicsDetailsBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes, int type) {
        // Every nested scroll here must come from a NestedScrollView; any other direct target
        // child throws instead of being ignored.
        if (!(directTargetChild instanceof NestedScrollView)) {
            throw new RuntimeException("Check up your xml, child attached with ComicsDetailsBottomBehavior should have a NestedScrollView sibling before");
        }

        if (!scrollMeasured) {
            NestedScrollView scrollSibling = (NestedScrollView) directTargetChild;
            scrollSibling.setOnScrollChangeListener(scrollChangeListener);

            contentHeight = scrollSibling.getChildAt(0).getHeight();
            viewportHeight = scrollSibling.getHeight();
            scrollMeasured = true;
            expandedTranslationY = child.getTranslationY();
            collapsedTranslationY = target.getTranslationY();
        }

        return true;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
        float trans = target.getTranslationY();
        if (trans < collapsedTranslationY && dy < 0) {
            // Clamps dy so the target never moves past its rest translation. For example, with
            // collapsed 0 and trans -120, a dy of -50 stays -50, while a dy of -200 becomes -120
            // and returns the target exactly to 0.
            int dyAvailable = Math.round(trans - collapsedTranslationY);
            dy = dyAvailable >= dy ? dyAvailable : dy;

            consumed[0] = 0;
            consumed[1] = dy;
            target.setTranslationY(target.getTranslationY() - dy);
            child.setTranslationY(child.getTranslationY() - dy);
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Negative leftover returns early; zero and positive leftover continue.
        if (dyUnconsumed < 0) {
            return;
        }

        Logger.log("ComicsDetailsBottomBehavior", "onNestedScroll");
        Logger.log("ComicsDetailsBottomBehavior", "dxCon, dyCon, dxUn, dyUn " +
                dxConsumed + ", " + dyConsumed + ", " + dxUnconsumed + ", " + dyUnconsumed);

        // Example: content 3000, viewport 1800 and scrollY 1200 give 0, so the sibling is at its
        // end and any leftover moves both views up by that amount.
        int dy = computeScrollRemaining(target);
        if (dy == 0) {
            if (dyUnconsumed != 0) {
                child.setTranslationY(child.getTranslationY() - dyUnconsumed);
                target.setTranslationY(target.getTranslationY() - dyUnconsumed);
            }
        } else if (dy < minVisibleHeight) {
            child.setTranslationY(child.getHeight() - minVisibleHeight + dy);
        }
    }

    private int computeScrollRemaining(View target) {
        NestedScrollView scrollSibling = (NestedScrollView) target;

        // Distance still left to scroll before the end of the content; 0 means the sibling is at
        // its end.
        int remaining = contentHeight - viewportHeight - scrollSibling.getScrollY();
        Logger.log("ComicsDetailsBottomBehavior", "Available scroll y = " + remaining);
        return remaining;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int type) {
        // The child animates back to its rest translation only when the sibling is at its end; the
        // target animates back whenever it has moved.
        if (computeScrollRemaining(target) == 0) {
            ViewPropertyAnimatorCompat child2 = ViewCompat.animate(child);
            child2.translationY(expandedTranslationY);
            child2.start();
        }

        if (target.getTranslationY() != collapsedTranslationY) {
            ViewPropertyAnimatorCompat target2 = ViewCompat.animate(target);
            target2.translationY(collapsedTranslationY);
            target2.start();
        }
    }
}
