/*
 * Sets each item's offsets from its adapter position and the layout manager's orientation. The gap
 * goes before every item except the first, which gets firstSpace, and lastSpace goes after the
 * last item.
 */
package com.tencent.wecomic.custom.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of a linear list, in px, along its orientation: space between neighbours, firstSpace
 * before the first item and lastSpace after the last; sideSpace on both sides across it.
 */
public class SpaceItemDecoration2 extends RecyclerView.ItemDecoration {
    private final int space;
    private final int sideSpace;
    private final int firstSpace;
    private final int lastSpace;

    public SpaceItemDecoration2(int space, int sideSpace) {
        this(space, sideSpace, 0, 0);
    }

    public SpaceItemDecoration2(int space, int sideSpace, int firstSpace, int lastSpace) {
        this.space = space;
        this.sideSpace = sideSpace;
        this.firstSpace = firstSpace;
        this.lastSpace = lastSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            // A view that has no adapter position, such as one being removed, keeps the offsets
            // RecyclerView passed in.
            return;
        }
        int before = position == 0 ? firstSpace : space;
        // Example with 5 items: position 0 gets firstSpace before it, positions 1 to 4 get space
        // before them, and position 4 also gets lastSpace after it. A single item gets both
        // firstSpace and lastSpace.
        int after = position == state.getItemCount() - 1 ? lastSpace : 0;
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // Any layout manager other than a horizontal LinearLayoutManager, including a missing one,
        // gets the vertical layout of offsets.
        if (lm instanceof LinearLayoutManager && ((LinearLayoutManager) lm).getOrientation() == RecyclerView.HORIZONTAL) {
            outRect.set(before, sideSpace, after, sideSpace);
        } else {
            outRect.set(sideSpace, before, sideSpace, after);
        }
    }
}
