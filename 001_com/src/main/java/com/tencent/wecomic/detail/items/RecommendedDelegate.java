/*
 * Renders the recommended-comics footer for any List item, such as the comics list that the
 * chapter adapter appends as one element. The layout view is captured when a holder is created,
 * and data set through setData is registered on it at that moment. Each bind then passes the bound
 * list to setComics.
 */
package com.tencent.wecomic.detail.items;

import com.tencent.lib.multi.delegate.AdapterHelper;
import com.tencent.lib.multi.delegate.ItemDelegate;
import com.tencent.lib.multi.delegate.MultiViewHolder;
import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.view.RecommendedLayout;

import java.util.List;

public final class RecommendedDelegate extends ItemDelegate {
    /**
     * Must be set before the holder is created; later calls do not reach a layout that already
     * exists.
     */
    private Object data;
    private RecommendedLayout recommendedLayout;

    private final void bindRecommendedLayout() {
        RecommendedLayout recommendedLayout = this.recommendedLayout;
        if (recommendedLayout != null) {
            recommendedLayout.registerItemType(this.data, "recommend list");
        }
    }

    public boolean isForViewType(Object data, int position) {
        // Any List matches, whatever its element type.
        return data instanceof List;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public void onViewHolderCreated(MultiViewHolder holder, AdapterHelper helper) {
        this.recommendedLayout = (RecommendedLayout) holder.getView(R.id.layout_detail_comment_recommended);
        bindRecommendedLayout();
    }

    public void onBindViewHolder(MultiViewHolder holder, AdapterHelper helper, int position, List list) {
    }

    /**
     * Updates the layout saved at the most recent holder creation rather than the bound holder's
     * own view. If no layout was saved, the update is skipped.
     */
    public void onBindViewHolder(MultiViewHolder holder, AdapterHelper helper, int position) {
        if (helper.getData(position) instanceof List) {
            RecommendedLayout recommendedLayout = this.recommendedLayout;
            if (recommendedLayout != null) {
                recommendedLayout.setComics((List) helper.getData(position));
            }
        }
    }

    public int getItemType() {
        return 5;
    }

    public int getLayoutId() {
        return R.layout.comics_detail_page_footer_layout;
    }
}
