/*
 * Binds a module header from HeaderInfo: a title, a bottom padding from the data, and an action
 * button shown only when linkUrl is non-empty. The button label falls back to the see_all string
 * when buttonTitle is empty. A debounced click on it goes through onHeaderClicked, which either
 * refreshes a module or navigates, and then reports the button id.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.custom.ClickDebounceListener;
import com.tencent.wecomic.feature.homepage.data.bean.HeaderInfo;

public class CommonHeaderViewHolder extends BaseViewHolder<HeaderInfo> {
    private ViewGroup mRootLayout;
    private TextView mTitleView;
    private TextView mActionView;
    private Runnable mRunnable;

    public CommonHeaderViewHolder(Context context) {
        this(context, null);
    }

    public CommonHeaderViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.component_home_page_common_header);
    }

    /**
     * Built once per holder, but it reads getHomePageItemData() when it runs. After the holder is
     * recycled, a click therefore uses the data bound most recently, not the data present when the
     * runnable was made.
     */
    private Runnable getRunnable() {
        if (mRunnable == null) {
            mRunnable = () -> onHeaderClicked(getHomePageItemData().data);
        }
        return mRunnable;
    }

    @Override
    public void onBindView() {
        // Views are looked up again on every bind, not cached at construction.
        mRootLayout = itemView.findViewById(R.id.common_header_layout);
        mTitleView = itemView.findViewById(R.id.tv_title);
        mActionView = itemView.findViewById(R.id.tv_action);
        setUpHeaderPadding();
        mTitleView.setText(getHomePageItemData().data.title);
        if (!TextUtils.isEmpty(getHomePageItemData().data.linkUrl)) {
            mActionView.setVisibility(View.VISIBLE);
            mActionView.setText(
                    TextUtils.isEmpty(getHomePageItemData().data.buttonTitle) ?
                            itemView.getContext().getString(R.string.see_all) :
                            getHomePageItemData().data.buttonTitle
            );
            // A new debounce listener replaces the old one on each bind, wrapping the same cached
            // runnable.
            mActionView.setOnClickListener(new ClickDebounceListener(1000L,
                    getRunnable()));
        } else {
            // GONE removes the button from layout. Its earlier listener stays attached but cannot
            // be reached while hidden.
            mActionView.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the bottom padding and keeps the layout's left, top and right. Example: if the
     * data says 0 and the view has 16, the padding becomes 0. If they are equal, setPadding is
     * skipped.
     */
    private void setUpHeaderPadding() {
        if (getHomePageItemData().data.paddingBottom != mRootLayout.getPaddingBottom()) {
            mRootLayout.setPadding(mRootLayout.getPaddingLeft(), mRootLayout.getPaddingTop(),
                    mRootLayout.getPaddingRight(), getHomePageItemData().data.paddingBottom);
        }
    }

    /**
     * Gives the root MATCH_PARENT width (-1) and WRAP_CONTENT height (-2) when it has no params.
     * It is not called from onBindView.
     */
    @Deprecated
    private void setUpRootLayout() {
        if (mRootLayout.getLayoutParams() == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -2);
            mRootLayout.setLayoutParams(layoutParams);
        }
    }
}
