package com.tencent.wecomic.ranking.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import h.h0.c.l_2;

/**
 * Coordinator behavior for a toolbar that depends on any RelativeLayout sibling; the other
 * overrides only check their arguments for null and then keep the base behavior.
 */
public final class ToolBarBehavior extends CoordinatorLayout.Behavior<View> {
    public ToolBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean A(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target,
                                     int axes, int type) {
        // Each argument must be non-null, or the check throws before the base class decides
        // whether to take part in the nested scroll.
        l_2.e(coordinatorLayout, "coordinatorLayout");
        l_2.e(child, "child");
        l_2.e(directTargetChild, "directTargetChild");
        l_2.e(target, "target");
        return super.A(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public boolean e(CoordinatorLayout parent, View child, View dependency) {
        l_2.e(parent, "parent");
        l_2.e(child, "child");
        l_2.e(dependency, "dependency");
        // Only the view's type is checked, so every RelativeLayout in the same CoordinatorLayout
        // becomes a dependency of this child.
        return dependency instanceof RelativeLayout;
    }

    @Override
    public boolean h(CoordinatorLayout parent, View child, View dependency) {
        l_2.e(parent, "parent");
        l_2.e(child, "child");
        l_2.e(dependency, "dependency");
        // The base result is returned unchanged, so the child is never reported as moved when a
        // dependency changes.
        return super.h(parent, child, dependency);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target,
                                   int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                   int type, int[] consumed) {
        l_2.e(coordinatorLayout, "coordinatorLayout");
        l_2.e(child, "child");
        l_2.e(target, "target");
        // The consumed array is required here too, even though the call passes straight through to
        // the base class.
        l_2.e(consumed, "consumed");
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
    }
}
