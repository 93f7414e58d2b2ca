/*
 * Drives a pull-to-refresh header from a CoordinatorLayout's nested scrolling. While collapsed,
 * the view that carries this behaviour sits one header height above the top, with the scrolling
 * sibling directly beneath it. Downward overscroll moves both views down together, upward
 * pre-scroll takes back the exposed part of the header, and releasing the touch either animates
 * the header fully open and asks for a refresh or animates it closed. The views and sizes are
 * captured in onStartNestedScroll, which must run before the other callbacks read them, and the
 * state and exposed header height go to the optional listener.
 */
package com.tencent.wecomic.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import app.config.Logger;

public class TopPullToRefreshBehaviour extends CoordinatorLayout.Behavior<View> {

    private View contentView;
    private View pullView;

    private boolean enabled = true;
    // 1 收起, 2 下拉中, 3 刷新中, 4 刷新结束
    private int state = 1;
    /**
     * Cap on the scrolling view's top during a touch pull; it comes from refreshConfig.second or
     * else twice refreshHeight, and is fixed once set because it is only computed while not
     * positive.
     */
    private int maxOffset;
    /**
     * Distance the header travels between fully hidden and fully shown; the first nested scroll
     * sets it from refreshConfig.first or the header's height.
     */
    private int refreshHeight;
    private boolean refreshing;
    /**
     * True while an open or close animation runs; pre-scroll then swallows all motion, and a
     * second animation of the same kind does not start.
     */
    private boolean expanding, collapsing;
    private PullRefreshState refreshListener;

    private IntPair refreshConfig;

    /**
     * Returns whether a refresh is running after the call; a listener may refuse a new one through
     * canRefresh, and with no listener one always starts.
     */
    private boolean requestRefresh() {
        Logger.debug("TopP2RBehavior", "setIsRefreshing()");
        if (!refreshing) {
            if (refreshListener != null) {
                refreshing = refreshListener.canRefresh();
            } else {
                refreshing = true;
            }

        } else {
            Logger.info("TopP2RBehavior", "Is already refreshing, skip");
        }

        return refreshing;
    }

    public void refreshDone() {
        Logger.debug("TopP2RBehavior", "setRefreshDone()");
        // Sets state 4 first, then either animates the header closed, which ends in state 1, or
        // goes straight to state 1 when the header is already fully hidden.
        if (refreshing) {
            refreshing = false;
            setState(4);
            if (contentView.getTop() > -refreshHeight) {
                animateCollapse(contentView, pullView);
            } else {
                setState(1);
            }
        } else {
            Logger.info("TopP2RBehavior", "Currently not refreshing, skip");
        }
    }

    public int getRefreshHeight() {
        return refreshHeight;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        this.contentView = child;
        this.pullView = directTargetChild;
        // refreshHeight is resolved only while not positive, so the first nested scroll with a
        // usable size fixes it; a zero height refuses the scroll.
        if (refreshHeight <= 0) {
            // refreshConfig 可以动态设定一些参数
            if (refreshConfig != null && refreshConfig.first > 0) {
                refreshHeight = refreshConfig.first;
            } else {
                refreshHeight = child.getHeight();
            }
        }
        if (refreshHeight <= 0) {
            return false;
        }
        if (maxOffset <= 0) {
            if (refreshConfig != null && refreshConfig.second > 0) {
                maxOffset = refreshConfig.second;
            } else {
                maxOffset = refreshHeight * 2;
            }
        }
        return enabled;
    }

    public void setRefreshListener(PullRefreshState refreshListener) {
        this.refreshListener = refreshListener;
    }

    private void setState(int newState) {
        if (newState != this.state && Logger.debugEnabled) {
            Logger.debug("TopP2RBehavior", "onStateChanged() => " + PullRefreshState.stateName(newState));
        }
        this.state = newState;
        if (refreshListener != null) {
            refreshListener.setState(newState);
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        Logger.debug("TopP2RBehavior", "onLayoutChild(), child = " + child);
        int height = child.getMeasuredHeight();
        // When collapsed, the header is laid out wholly above the parent's top. Otherwise it keeps
        // its current top, so a relayout during a pull or refresh does not snap it back. Returning
        // true stops the parent from laying the header out itself.
        if (state == 1) {
            child.layout(0, -height, parent.getWidth(), 0);
            if (refreshListener != null) {
                refreshListener.dispatchState(0);
            }
        } else {
            final int top = contentView.getTop();
            child.layout(0, top, parent.getWidth(), top + height);
        }
        return true;
    }

    private void animateExpand(final View content, final View pull) {
        if (!expanding) {
            expanding = true;
            // Animates the header top to 0 and keeps the scrolling view refreshHeight below it;
            // each frame applies offsets as differences from the current tops.
            ValueAnimator top0 = ValueAnimator.ofInt(content.getTop(), 0);
            top0.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int top = (int) animation.getAnimatedValue();
                    ViewCompat.offsetTopAndBottom(content, top - content.getTop());
                    ViewCompat.offsetTopAndBottom(pull, top - pull.getTop() + refreshHeight);
                    if (refreshListener != null) {
                        refreshListener.dispatchState(top + refreshHeight);
                    }
                }
            });
            top0.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    expanding = false;
                    if (requestRefresh()) {
                        setState(3);
                    } else {
                        animateCollapse(content, pull);
                    }
                }
            });
            top0.start();
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
        // During an animation all scroll is swallowed, so neither the list nor the header moves
        // under it.
        if (expanding || collapsing) {
            consumed[0] = dx;
            consumed[1] = dy;
            return;
        }
        final int childTop = child.getTop();
        // Acts only while some of the header is exposed, and tearChild is that exposed height.
        // With refreshHeight 100 and a header top of -40 it is 60, so a dy of 80 consumes 60,
        // hides the header fully and leaves 20 for the scrolling view, while a dy of 30 is
        // consumed whole.
        if (childTop > -refreshHeight) {
            if (!refreshing) {
                // Type 0 is a touch scroll, so a fling never moves the state to pulling.
                if (type == 0) {
                    setState(2);
                }
            }
            if (dy > 0) {
                int tearChild = refreshHeight + childTop;
                if (dy <= tearChild) {
                    consumed[0] = dx;
                    consumed[1] = dy;
                    ViewCompat.offsetTopAndBottom(pullView, -consumed[1]);
                    ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                    if (refreshListener != null) {
                        refreshListener.dispatchState(child.getTop() + refreshHeight);
                    }
                } else {
                    consumed[0] = dx;
                    consumed[1] = tearChild;
                    ViewCompat.offsetTopAndBottom(pullView, -consumed[1]);
                    ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                    if (refreshListener != null) {
                        refreshListener.dispatchState(child.getTop() + refreshHeight);
                    }
                }
            }
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // A negative unconsumed dy means the scrolling view is already at its top and the user is
        // pulling down.
        if (dyUnconsumed < 0) {
            if (type == ViewCompat.TYPE_TOUCH) {
                // 头部完全露出后，下拉位移减半
                int delta = child.getTop() < 0 ? -dyUnconsumed : -dyUnconsumed / 2;
                if (pullView.getTop() + delta > maxOffset) {
                    delta = maxOffset - pullView.getTop();
                }
                if (delta > 0) {
                    ViewCompat.offsetTopAndBottom(pullView, delta);
                    ViewCompat.offsetTopAndBottom(child, delta);
                    if (refreshListener != null) {
                        refreshListener.dispatchState(child.getTop() + refreshHeight);
                    }
                }
            } else if (type == ViewCompat.TYPE_NON_TOUCH) {
                // A fling reveals the header only while refreshing, and only until the scrolling
                // view's top reaches refreshHeight, that is, until the header is fully shown at
                // top 0.
                if (refreshing) {
                    int delta = -dyUnconsumed;
                    if (pullView.getTop() + delta > refreshHeight) {
                        delta = refreshHeight - pullView.getTop();
                    }
                    if (delta > 0) {
                        ViewCompat.offsetTopAndBottom(pullView, delta);
                        ViewCompat.offsetTopAndBottom(child, delta);
                        if (refreshListener != null) {
                            refreshListener.dispatchState(child.getTop() + refreshHeight);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int type) {
        if (type == ViewCompat.TYPE_TOUCH) {
            // On release, a header pulled past fully open snaps back to top 0 and starts a
            // refresh. One that is partly shown closes unless a refresh is running, and one at
            // exactly 0 or fully hidden is left alone.
            final int top = child.getTop();
            if (top > 0) {
                animateExpand(contentView, pullView);
            } else if (top == 0) {
                //do nothing
            } else if (top > -refreshHeight) {
                if (!refreshing) {
                    animateCollapse(contentView, pullView);
                }
            }
        }
    }

    private void animateCollapse(final View content, final View pull) {
        if (!collapsing) {
            collapsing = true;
            // Moves the header top to -refreshHeight while keeping the scrolling view
            // refreshHeight below it, so that view ends at top 0; state 1 is set when the
            // animation ends.
            ValueAnimator top0 = ValueAnimator.ofInt(content.getTop(), -refreshHeight);
            top0.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final int top = (int) animation.getAnimatedValue();
                    ViewCompat.offsetTopAndBottom(content, top - content.getTop());
                    ViewCompat.offsetTopAndBottom(pull, top - pull.getTop() + refreshHeight);
                    if (refreshListener != null) {
                        refreshListener.dispatchState(top + refreshHeight);
                    }
                }
            });
            top0.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    collapsing = false;
                    setState(1);
                }
            });
            top0.start();
        }
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes, int type) {
    }

}
