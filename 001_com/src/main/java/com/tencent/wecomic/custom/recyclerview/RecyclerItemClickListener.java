/*
 * Turns the raw touches a RecyclerView sees into item taps and long presses. onInterceptTouchEvent
 * feeds every event to a GestureDetector without consuming it. The detector's callbacks find the
 * child view under the touch point and pass its ViewHolder to the subclass. Touches that land
 * between items report nothing.
 */
package com.tencent.wecomic.custom.recyclerview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the items of a RecyclerView with the tapped item's holder.
 */
public abstract class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private final RecyclerView recyclerView;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RecyclerView.ViewHolder holder = findHolder(e);
                if (holder != null) {
                    onItemClick(holder);
                }
                // Reports the tap as handled only when it landed on an item.
                return holder != null;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                RecyclerView.ViewHolder holder = findHolder(e);
                if (holder != null) {
                    onLongClick(holder);
                }
            }
        });
    }

    private RecyclerView.ViewHolder findHolder(MotionEvent e) {
        // The event's coordinates are in the RecyclerView's own frame, which is what
        // findChildViewUnder compares against the children's bounds.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        return child == null ? null : recyclerView.getChildViewHolder(child);
    }

    public abstract void onItemClick(RecyclerView.ViewHolder vh);

    public abstract void onLongClick(RecyclerView.ViewHolder vh);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false leaves every event to the RecyclerView and its item views, so scrolling
        // and the items' own click handling keep working. The detector only watches, and
        // onTouchEvent is never called for this listener.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
