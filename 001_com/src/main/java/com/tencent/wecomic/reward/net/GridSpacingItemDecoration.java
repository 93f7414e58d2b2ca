/*
 * RecyclerView grid decoration that puts a top gap above every row except the first. It also
 * splits the horizontal spacing between columns so that neighbouring items end up
 * horizontalSpacing apart.
 */
package com.tencent.wecomic.reward.net;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * 网格列表的间距
 */
public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Marks a grid with no span count. Horizontal offsets are skipped only if a caller passes
     * Integer.MAX_VALUE as spanCount.
     */
    private final int unsetSpanCount;

    private final int topSpacing;
    private final int horizontalSpacing;
    private final int spanCount;

    public GridSpacingItemDecoration(int horizontalSpacing, int topSpacing, int spanCount) {
        this.horizontalSpacing = horizontalSpacing;
        this.topSpacing = topSpacing;
        this.spanCount = spanCount;

        this.unsetSpanCount = Integer.MAX_VALUE;
    }

    public final boolean isFirstRow(int position) {
        return position < spanCount;
    }

    public final boolean isLastRow(int position, int itemCount) {
        // True for the last spanCount positions; for example, with spanCount 3 and 10 items,
        // positions 7, 8 and 9 count as the last row.
        return itemCount - position <= spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                  RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");


        outRect.top = topSpacing;
        int position = parent.getChildLayoutPosition(view);
        // getChildCount counts the children currently laid out, while the last-item check below
        // uses the adapter's item count.
        int itemCount = parent.getChildCount();


        if (isFirstRow(position)) {
            outRect.top = 0;
        }
        // Bottom is only ever set to 0 here, never to a gap.
        if (isLastRow(position, itemCount)) {
            outRect.bottom = 0;
        }

        if (this.spanCount != unsetSpanCount) {
            // 按列平分水平间距
            float spacingSpace = 1.0F * horizontalSpacing * (spanCount - 1) / spanCount;
            outRect.left = (int) (position % spanCount * (horizontalSpacing - spacingSpace));
            outRect.right = (int) (spacingSpace - position % spanCount * (horizontalSpacing - spacingSpace));

            RecyclerView.Adapter adapter = parent.getAdapter();
            int lastIndex = adapter != null ? adapter.getItemCount() : 0;
            --lastIndex;
            // The adapter's final item gets no right offset; with no adapter, lastIndex is -1 and
            // no position matches.
            if (position == lastIndex) {
                outRect.right = 0;
            }
        }
    }
}
