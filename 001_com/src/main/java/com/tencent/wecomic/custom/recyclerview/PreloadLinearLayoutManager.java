/*
 * A LinearLayoutManager that uses preloadExtraSpace as extra layout space while its RecyclerView,
 * captured on attach, is scrolling.
 */
package com.tencent.wecomic.custom.recyclerview;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PreloadLinearLayoutManager extends LinearLayoutManager {
    private int preloadExtraSpace;
    private RecyclerView recyclerView;

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Falls back to the default when unattached (recyclerView null), when idle, or when
        // preloadExtraSpace is 0.
        int extra = preloadExtraSpace != 0 && (recyclerView != null)
                    && recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                ? preloadExtraSpace
                : super.getExtraLayoutSpace(state);

        app.config.Logger.b("PreloadLinearLayoutManager", "getExtraLayoutSpace: extra=" + extra);
        return extra;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    /**
     * super(null) picks LinearLayoutManager's Context constructor, which gives a vertical,
     * non-reversed layout.
     */
    protected PreloadLinearLayoutManager() {
        super(null);
    }

}
