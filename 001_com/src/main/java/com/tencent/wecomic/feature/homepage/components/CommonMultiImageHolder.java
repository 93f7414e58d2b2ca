/*
 * Base for modules that show a row of HomePageComicItemLayout children in one LinearLayout, filled
 * from a list of HomePageDataInfo. A subclass sets the image width and height and then calls
 * addComicItemLayout for each index. That call reuses the child at that index or appends a new
 * one, then fills it from the matching list entry. Click and exposure positions are offset by the
 * module's startIndex, so item_seq counts across split modules.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.wecomic.R;
import com.tencent.wecomic.custom.ClickDebounceListener;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ViewInfo;

import java.util.List;

public abstract class CommonMultiImageHolder extends BaseViewHolder<List<HomePageDataInfo>> {
    protected LinearLayout mRootLayout;
    /**
     * Image size applied to every child through refreshImageViewSize. It stays 0 until a subclass
     * sets it, and it must be set before addComicItemLayout.
     */
    protected int mComicItemLayoutWidth;
    protected int mComicItemLayoutHeight;

    public CommonMultiImageHolder(Context context) {
        this(context, null);
    }

    public CommonMultiImageHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.component_home_page_multi_image_holder);
    }

    @Override
    public void onBindView() {
        // Only finds the container. Subclasses call super and then add their children.
        mRootLayout = itemView.findViewById(R.id.root_layout);
    }

    /**
     * The cast requires the view's params to be LinearLayout.LayoutParams, so the view must
     * already sit in a LinearLayout. setLayoutParams applies the new margins.
     */
    protected void setUpMargin(View view, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        viewLayoutParams.leftMargin = leftMargin;
        viewLayoutParams.topMargin = topMargin;
        viewLayoutParams.rightMargin = rightMargin;
        viewLayoutParams.bottomMargin = bottomMargin;
        view.setLayoutParams(viewLayoutParams);
    }

    protected void setUpMarginStart(View view, int leftMargin) {
        LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        viewLayoutParams.leftMargin = leftMargin;
        view.setLayoutParams(viewLayoutParams);
    }

    /**
     * Shortcut with no text padding, no background and isFourVersion false.
     */
    protected void addComicItemLayout(int childIndex, int leftMargin) {
        addComicItemLayout(childIndex, leftMargin, 0, false, false);
    }

    protected void addComicItemLayout(int childIndex, int leftMargin, int padding,
                                      boolean hasBackground, boolean isFourVersion) {
        // getChildAt returns null past the last child, and addView appends at the end. Indices
        // must be filled in order: with 2 children, index 2 is appended as child 2.
        HomePageComicItemLayout comicItemLayout = (HomePageComicItemLayout) mRootLayout.getChildAt(childIndex);
        if (comicItemLayout == null) {
            comicItemLayout = new HomePageComicItemLayout(itemView.getContext());
            mRootLayout.addView(comicItemLayout);
        }
        setUpComicItemLayout(comicItemLayout, getHomePageDataInfo(childIndex), childIndex, leftMargin,
                padding, hasBackground, isFourVersion);
    }

    protected void setUpComicItemLayout(HomePageComicItemLayout comicItemLayout,
                                        HomePageDataInfo homePageDataInfo,
                                        int childIndex, int leftMargin, int padding,
                                        boolean hasBackground, boolean isFourVersion) {
        // An index past the data leaves the child as it was, with no new listener or content.
        if (homePageDataInfo == null) {
            return;
        }

        HomePageDataInfo homePageDataInfoTemp = homePageDataInfo;
        comicItemLayout.setOnClickListener(
                new ClickDebounceListener(1000L,
                        getOnClickedRunnable(homePageDataInfoTemp, childIndex + getHomePageItemData().startIndex))
        );
        setUpMarginStart(comicItemLayout, leftMargin);
        comicItemLayout.refreshImageViewSize(mComicItemLayoutWidth, mComicItemLayoutHeight);
        // A missing viewInfo passes null to each text and image setter.
        comicItemLayout.setTitle(homePageDataInfo.viewInfo != null ? homePageDataInfo.viewInfo.title : null);
        comicItemLayout.setDescription(homePageDataInfo.viewInfo != null ? homePageDataInfo.viewInfo.getSubTitle() : null);
        comicItemLayout.setExtraInfo(homePageDataInfo.viewInfo != null ? homePageDataInfo.viewInfo.mOperationInfo : null);
        comicItemLayout.setImage(homePageDataInfo.viewInfo != null ? homePageDataInfo.viewInfo.imageUrl : null);
        comicItemLayout.setTextPadding(padding);
        comicItemLayout.setUpBackground(hasBackground);
        comicItemLayout.setTitleLines(isFourVersion);
    }

    /**
     * Returns null for any index that isPositionValid rejects.
     */
    protected HomePageDataInfo getHomePageDataInfo(int index) {
        return isPositionValid(index) ?
                (HomePageDataInfo) getHomePageItemData().data.get(index) : null;
    }

    /**
     * Example: with a 3-item list, 0 to 2 are valid, and -1 and 3 are not.
     */
    protected boolean isPositionValid(int position) {
        return position >= 0 && getHomePageItemData().data != null
                && getHomePageItemData().data.size() > position;
    }

    @Override
    public void reportExposedData() {
        // Must run before the loop, because it re-arms the flags that reportHomePageDataInfo
        // checks. Without it, items already reported would send nothing.
        super.reportExposedData();
        // The loop stops at the first invalid position, so null data reports nothing.
        for (int i = 0; isPositionValid(i); i++) {
            HomePageDataInfo homePageDataInfo = getHomePageItemData().data.get(i);
            reportHomePageDataInfo(homePageDataInfo, getHomePageItemData().startIndex + i);
        }
    }
}
