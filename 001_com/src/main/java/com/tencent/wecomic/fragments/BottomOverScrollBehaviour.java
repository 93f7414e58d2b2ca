/*
 * Moves a footer child through CoordinatorLayout nested-scroll callbacks, shifting it and the
 * scrolling target by the same pixel offsets so they stay stacked. onLayoutChild parks the child
 * with its top at the parent's height. onNestedScroll lifts both views by leftover positive scroll
 * until the child is fully shown, and onNestedPreScroll lowers them again on negative scroll.
 * onStopNestedScroll starts one ValueAnimator back to the parked position. The animating flag is
 * shared by these callbacks: while it is set, onNestedPreScroll swallows every scroll delta so
 * input does not fight the animation.
 */
package com.tencent.wecomic.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

// Keeps the child below the parent's bottom edge, pulls it up together with the target
// when the target over-scrolls past its end, and slides it back out when the scroll stops.
public class BottomOverScrollBehaviour extends CoordinatorLayout.Behavior<View> {
    /**
     * True from the start of animateSettle until onAnimationEnd; it blocks a second animator and
     * makes onNestedPreScroll consume all deltas.
     */
    private boolean animating;
    private boolean overScrollEnabled;
    /**
     * These ids filter which nested scrolls are accepted; 0 or below means no filter on that view.
     */
    private int firstChildId = -1;
    private int secondChildId = -1;
    /**
     * Child height captured on the first accepted scroll and not refreshed afterwards; while it is
     * 0, scrolls are refused.
     */
    private int cachedHeight;

    public BottomOverScrollBehaviour() {
        super();
        overScrollEnabled = true;
    }

    private void animateSettle(final CoordinatorLayout parent, final View child,
                               final View target) {
        // A call made while an animation is already running is ignored, so repeated stop events do
        // not stack animators.
        if (!animating) {
            animating = true;
            final int moveTo = parent.getHeight();
            final ValueAnimator animator = ValueAnimator.ofInt(child.getTop(), moveTo);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final Integer val = (Integer) animation.getAnimatedValue();
                    final int top = child.getTop();
                    // offsetTopAndBottom takes a delta, so subtracting the current top lands the
                    // child's top exactly on the animated value.
                    ViewCompat.offsetTopAndBottom(child, val.intValue() - top);
                    final int targetTop = target.getTop();
                    // Keeps the target's bottom edge on the child's top. For example, with an
                    // animated value of 1800, a target top of -300 and a height of 2000, the
                    // offset is 1800 + 300 - 2000 = 100, which moves the target's bottom from 1700
                    // to 1800.
                    ViewCompat.offsetTopAndBottom(target, val.intValue() - targetTop - target.getHeight());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
            });
            animator.start();
        }
    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final View child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes,
                                       final int type) {
        boolean start = false;
        // Each configured id must match; the result also needs the child to have a non-zero
        // height.
        if (firstChildId <= 0 || (firstChildId > 0 && firstChildId == target.getId())) {
            if (secondChildId <= 0 || (secondChildId > 0 && secondChildId == directTargetChild
                    .getId())) {
                if (cachedHeight <= 0) {
                    cachedHeight = child.getHeight();
                }
                // Returning false here means none of the other nested callbacks run for this
                // scroll.
                start = cachedHeight > 0;
            }
        }
        return start;
    }

    public void setSecondChildId(final int secondChildId) {
        // Values of 0 and below are reserved to mean no filter.
        if (secondChildId <= 0) {
            throw new IllegalArgumentException("Not a invalid id");
        }
        this.secondChildId = secondChildId;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        final int childWidth = child.getMeasuredWidth();
        final int childHeight = child.getMeasuredHeight();
        final int bottom = parent.getHeight();
        final ViewGroup.MarginLayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // The child is laid out wholly below the visible area, starting at the parent's bottom
        // edge; returning true skips CoordinatorLayout's default layout.
        child.layout(lp.getMarginStart(), bottom, lp.getMarginStart() + childWidth, bottom + childHeight);
        return true;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target,
                                  int dx, int dy, int[] consumed, int type) {
        if (animating) {
            // Claiming the whole delta stops the target from scrolling while the settle animation
            // moves it.
            consumed[0] = dx;
            consumed[1] = dy;
            return;
        }
        final int top = child.getTop();
        final int bottom = coordinatorLayout.getHeight();
        // Example: bottom 1920 and child top 1720 give room 200. A dy of -50 moves both views down
        // by 50 and consumes -50; a dy of -300 moves them down by only 200.
        if (top < bottom && dy < 0) {
            // scrolling down
            // find how much room we have to stretch
            final int room = bottom - top;
            // either stretch all the way, or only as much as needed to
            // consume all scroll
            final int stretch = -dy > room ? room : -dy;
            ViewCompat.offsetTopAndBottom(child, stretch);
            ViewCompat.offsetTopAndBottom(target, stretch);
            // tell the parent we consumed some scroll
            consumed[0] = 0;
            consumed[1] = -stretch;
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Type 0 is ViewCompat.TYPE_TOUCH, so leftover scroll from a non-touch fling does not pull
        // the child up.
        if (dyUnconsumed > 0 && type == 0 && overScrollEnabled) {
            // the target has reached its end and there is still
            // scroll left, pull the child up
            final int bottom = coordinatorLayout.getHeight();
            final int childHeight = child.getHeight();
            final int top = child.getTop();
            if (top > bottom - childHeight) {
                // full is the part of the child still hidden. With height 200, bottom 1920 and top
                // 1870, full is 150, so dyUnconsumed 40 lifts both views by 40 and dyUnconsumed
                // 400 lifts them by only 150.
                final int full = childHeight - (bottom - top);
                final int overScroll = dyUnconsumed > full ? -full : -dyUnconsumed;
                ViewCompat.offsetTopAndBottom(target, overScroll);
                ViewCompat.offsetTopAndBottom(child, overScroll);
            }
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target,
                                   int type) {
        // Settles whenever any part of the child is visible, returning it to its parked place
        // below the parent.
        if (child.getTop() < coordinatorLayout.getHeight() && overScrollEnabled) {
            // animate settle!
            animateSettle(coordinatorLayout, child, target);
        }
    }

    /**
     * When false, neither the pull-up nor the settle runs, but onNestedPreScroll still moves the
     * views down.
     */
    public void setOverScrollEnabled(boolean enabled) {
        overScrollEnabled = enabled;
    }
}
