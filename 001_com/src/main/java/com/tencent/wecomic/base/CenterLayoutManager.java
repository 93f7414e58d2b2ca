/*
 * Linear layout manager whose smooth scrolls end with the target item centered in the RecyclerView
 * instead of just brought into view.
 */
package com.tencent.wecomic.base;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {

    private static class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) {
            super(context);
        }

        // Offset that moves the view's center onto the box's center.
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // The result is the box center minus the view center. Example: with a box from 0 to
            // 1000 and a view from 100 to 300, 500 − 200 gives 300. Integer halves truncate, and
            // snapPreference is ignored.
            return (boxStart + ((boxEnd - boxStart) / 2)) - (((viewEnd - viewStart) / 2) + viewStart);
        }
    }

    public CenterLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is made for each call, because a smooth scroller targets one position and
        // cannot be reused once started.
        CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        centerSmoothScroller.setTargetPosition(position);
        startSmoothScroll(centerSmoothScroller);
    }
}
