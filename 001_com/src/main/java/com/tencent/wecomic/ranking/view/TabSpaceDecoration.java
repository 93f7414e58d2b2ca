/*
 * Gives every item the same fixed inset on each side, in pixels, whatever its position. Edge items
 * therefore get the same inset as inner ones, and neighbours are separated by bottom plus top; for
 * example, top 4 and bottom 4 give an 8 px gap. VerticalTabLayout.setTabSpace adds one of these on
 * each call.
 */
package com.tencent.wecomic.ranking.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class TabSpaceDecoration extends RecyclerView.ItemDecoration {
    final int left;
    final int top;
    final int right;
    final int bottom;

    TabSpaceDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        outRect.left = this.left;
        outRect.top = this.top;
        outRect.right = this.right;
        outRect.bottom = this.bottom;
    }
}
