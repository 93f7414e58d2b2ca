/*
 * Horizontal row that shows the first three comics of a list as square HomePageComicItemLayout
 * cells. The constructor sizes the cells, then adds the three items in order, each with a left
 * margin and a click handler. Clicks are reported through OnComicItemClickListener with the item
 * index shifted by indexOffset.
 */
package com.tencent.wecomic.read.recommend;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.feature.homepage.components.HomePageComicItemLayout;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

public class ComicRowLayout extends LinearLayout {
    public interface OnComicItemClickListener {
        void onComicItemClick(ComicListResponse2.ComicInfo info, int position);
    }

    private int itemSize;
    private int itemPadding;

    private OnComicItemClickListener listener;

    private int indexOffset;

    public ComicRowLayout(Context context, List<ComicListResponse2.ComicInfo> comics, OnComicItemClickListener listener, int offset) {
        super(context);
        this.setOrientation(HORIZONTAL);
        this.indexOffset = offset;
        // Each side is a third of the width left after 56 dp: with a 1080 px width and dpToPx(56)
        // giving 168 px, (1080 - 168) / 3 = 304 px.
        itemSize = (ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(56.0F)) / 3;
        itemPadding = ScreenUtils.dpToPx(10.0F);
        this.listener = listener;
        addComicItems(comics);
    }

    public void setOnComicItemClickListener(OnComicItemClickListener listener) {
        this.listener = listener;
    }

    private void addComicItems(List<ComicListResponse2.ComicInfo> comics) {
        // The list must hold at least three entries, or get throws; the first cell gets the 16 dp
        // margin and the others 12 dp.
        addComicItem(comics.get(0), 0, ScreenUtils.dpToPx(16.0F));
        addComicItem(comics.get(1), 1, ScreenUtils.dpToPx(12.0F));
        addComicItem(comics.get(2), 2, ScreenUtils.dpToPx(12.0F));
    }

    private void addComicItem(ComicListResponse2.ComicInfo comic, final int index, int margin) {
        HomePageComicItemLayout item = new HomePageComicItemLayout(getContext());
        item.refreshImageViewSize(itemSize, itemSize);
        item.setTitle(comic.title);
        item.setDescription(comic.artistNames != null && comic.artistNames.size() > 0 ? comic.artistNames.get(0) : "");
        item.setImage(comic.squareCoverUrl);
        item.setTextPadding(itemPadding);
        item.setUpBackground(true);
        item.setTitleLines(false);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is read at click time, so setOnComicItemClickListener also affects
                // built items; with offset 3, the third item reports position 5.
                if (listener != null) {
                    listener.onComicItemClick(comic, index + indexOffset);
                }
            }
        });
        addView(item);
        applyItemMargin(item, margin);
    }

    private void applyItemMargin(HomePageComicItemLayout item, int margin) {
        // This reads the row's own params, which are null while the constructor runs on a new
        // view, so the item then gets WRAP_CONTENT params with the margin.
        LayoutParams params = (LayoutParams) this.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = margin;
            item.setLayoutParams(params);
        }
    }
}
