/*
 * Spaces grid items evenly. Each column gets a share of `spacing` on its left and right, so the
 * gap between any two neighbouring columns adds up to one `spacing`, and rows are separated by top
 * or bottom insets.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Number of columns; the item's column is its adapter position modulo this.
     */
    private int spanCount;
    private int spacing;
    /**
     * When true, the outer left and right edges get full spacing, the first row gets a top inset,
     * and every item gets a bottom inset. When false, outer edges get none and only rows after the
     * first get a top inset.
     */
    private boolean includeEdge;

    /**
     * 设置横向格子间距
     * @param spanCount 列数
     * @param spacing 间距
     * @param includeEdge 设置第一行是否设置顶部间距
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // With spanCount 3 and spacing 30: column 0 gets left 30 and right 10, column 1 gets
            // 20 and 20, column 2 gets 10 and 30. Neighbouring gaps are 10+20 and 20+10, both 30.
            // Integer division may round when spacing doesn't divide by spanCount.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // With spanCount 3 and spacing 30: column 0 gets left 0 and right 20, column 1 gets 10
            // and 10, column 2 gets 20 and 0. Neighbouring gaps are again 30 each.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - ((column + 1) * spacing / spanCount);
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }

}
