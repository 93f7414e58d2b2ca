/*
 * Shows the error row for a ChapterItemType of type 3 and wires its retry button. The row binds no
 * data.
 */
package com.tencent.wecomic.detail.items;

import android.view.View;

import com.tencent.lib.multi.delegate.AdapterHelper;
import com.tencent.lib.multi.delegate.ItemDelegate;
import com.tencent.lib.multi.delegate.MultiViewHolder;
import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.bean.ChapterItemType;

public final class ErrorDelegate extends ItemDelegate<Object> {

    public boolean isForViewType(Object data, int position) {
        return data instanceof ChapterItemType && ((ChapterItemType) data).getType() == 3;
    }

    public void onViewHolderCreated(MultiViewHolder holder, AdapterHelper<Object> helper) {
        // Registered once per holder, so taps on the retry view are reported through the
        // child-click handling with that view's id.
        registerItemChildClickListener(R.id.tv_home_error_retry, holder, helper);
    }

    public void onBindViewHolder(MultiViewHolder holder, AdapterHelper<Object> helper, int position) {
    }

    /**
     * Same value as the type checked in isForViewType.
     */
    public int getItemType() {
        return 3;
    }

    public final void setOnRetryClickListener(View.OnClickListener listener) {
    }

    public static final class Companion {

        private Companion() {
        }
    }

    public int getLayoutId() {
        return R.layout.item_home_error;
    }
}
