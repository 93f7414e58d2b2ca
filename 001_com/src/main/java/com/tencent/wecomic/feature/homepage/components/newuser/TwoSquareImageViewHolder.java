/*
 * Shows up to two comics side by side as square covers in one row, and reuses the child item
 * layouts across binds. onBindView looks up the root layout and fills slot 0, then fills slot 1 if
 * a second comic exists. Each slot goes through addComicItemLayout, which creates the child on
 * first use. It then hands the child to setUpComicItemLayout for the click handler, margin, size
 * and content. Click and exposure reports add the slot index to the row's originalIndex, so the
 * two comics count as consecutive positions.
 */
package com.tencent.wecomic.feature.homepage.components.newuser;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.feature.homepage.components.HomePageComicItemLayout;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.util2.FragmentLauncher;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

public class TwoSquareImageViewHolder extends BaseViewHolder<List<Comic>> {
    /**
     * Assigned at the start of onBindView. addComicItemLayout and the slot-hiding branch read it,
     * so it must be looked up before either runs.
     */
    LinearLayout mRootLayout;
    /**
     * Side length in pixels of each square cover, computed once in the constructor from the screen
     * width.
     */
    int mComicItemLayoutSize;

    /**
     * If no child exists at index, a new one is appended. Slots must therefore be filled in
     * increasing order for getChildAt(index) to match the slot. Visibility is restored because an
     * earlier bind may have hidden slot 1.
     */
    protected void addComicItemLayout(int index, final int startMargin, int textPadding, boolean upBgVisible, boolean hasDescription) {
        HomePageComicItemLayout comicItemLayout = (HomePageComicItemLayout) mRootLayout.getChildAt(index);
        if (comicItemLayout == null) {
            comicItemLayout = new HomePageComicItemLayout(itemView.getContext());
            mRootLayout.addView(comicItemLayout);
        }
        comicItemLayout.setVisibility(View.VISIBLE);
        setUpComicItemLayout(comicItemLayout, mNewUserItemData.data.get(index), index, startMargin, textPadding, upBgVisible, hasDescription);
    }

    protected void setUpComicItemLayout(final HomePageComicItemLayout comicItemLayout, final Comic comic, final int index, int startMargin, int textPadding, boolean upBgVisible, boolean hasDescription) {
        // A null entry returns early, so the slot keeps whatever content and listener it had from
        // its previous bind.
        if (comic == null) {
            return;
        }
        comicItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report position is the row index plus the slot. For example, originalIndex 6
                // reports 6 for the left comic and 7 for the right one.
                reportComicClickEvent(String.valueOf(comic.id), mNewUserItemData.originalIndex + index);
                Bundle bundle = new Bundle();
                bundle.putParcelable("_item", ComicCard.fromComic(comic));
                FragmentLauncher.startFragmentWithArgs(comicItemLayout.getContext(), ComicDetailFragment.class,
                        bundle);
            }
        });
        ViewClickCoolDownSet.setClickCoolDown(comicItemLayout);
        // Margin, size and content are reapplied on every bind because the same child view is
        // reused for different comics.
        setUpMarginStart(comicItemLayout, startMargin);
        // Width and height both take mComicItemLayoutSize, which keeps the cover square.
        comicItemLayout.refreshImageViewSize(mComicItemLayoutSize, mComicItemLayoutSize);
        comicItemLayout.setTitle(comic.title);
        comicItemLayout.setDescription(comic.getDescription());
        comicItemLayout.setImage(comic.squareCoverUrl);
        comicItemLayout.setTextPadding(textPadding);
        comicItemLayout.setUpBackground(upBgVisible);
        comicItemLayout.setTitleLines(hasDescription);
    }

    protected void setUpMarginStart(View view, int startMargin) {
        // Only leftMargin is written. The params are LinearLayout ones because the children live
        // in mRootLayout.
        LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) view.getLayoutParams();
        plp.leftMargin = startMargin;
        view.setLayoutParams(plp);
    }

    public TwoSquareImageViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.item_two_square_image);
        // Half of the screen width left after removing 50 dp. For example, on a 1080 px screen
        // where 50 dp is 150 px, each cover is (1080 - 150) / 2 = 465 px.
        mComicItemLayoutSize = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(50.0F)) / 2;
    }

    @Override
    public void onBindView() {
        mRootLayout = itemView.findViewById(R.id.root_layout);
        // Slot 0 gets an 18 dp start margin and slot 1 gets 14 dp. Both slots use 12 dp text
        // padding, with the upper background shown and hasDescription false.
        addComicItemLayout(0, ScreenUtils.dpToPx(18.0F), ScreenUtils.dpToPx(12.0F),
                true, false);
        // A second slot is filled only when a second comic exists; with one comic, an earlier
        // child view at index 1 is hidden.
        if (mNewUserItemData.data.size() > 1) {
            addComicItemLayout(1, ScreenUtils.dpToPx(14.0F),
                    ScreenUtils.dpToPx(12.0F), true, false);
        } else if (mRootLayout.getChildAt(1) != null) {
            mRootLayout.getChildAt(1).setVisibility(View.GONE);
        }
    }

    @Override
    public void reportExposedData() {
        // One flag covers both comics, so they are reported together, once. get(0) requires the
        // list to be non-empty.
        if (mNewUserItemData.hasReported == false) {
            mNewUserItemData.hasReported = true;
            reportExposedItem(String.valueOf(mNewUserItemData.data.get(0).id), mNewUserItemData.originalIndex);
            if (mNewUserItemData.data.size() > 1) {
                reportExposedItem(String.valueOf(mNewUserItemData.data.get(1).id), mNewUserItemData.originalIndex + 1);
            }
        }
    }
}
