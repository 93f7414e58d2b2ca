/*
 * Builds a variant of the new-comics module that uses a different item delegate and wider gaps
 * between items, keeping the parent's layout, listener and subscribe flow. The click handlers only
 * pass through to the parent and are declared again here with @Keep.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.feature.homepage.components.itemtype.BNewComicsItemType;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.util2.ScreenUtils;

import com.tencent.lib.multi.adapter.SimpleItemDelegate;

public class BNewComicsViewHolder extends ANewComicsViewHolder {
  
  public BNewComicsViewHolder(ViewGroup parent) {
    super(parent);
  }
  
  @Override
  protected RecyclerView.ItemDecoration getItemSpace() {
    return new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getLayoutManager() != null ? parent.getLayoutManager().getPosition(view) : 0;
        // The first item gets 18dp on its left and every later item gets 12dp instead of the
        // parent's 9dp; the last item keeps 18dp on its right.
        outRect.left = (position == 0) ? ScreenUtils.dpToPx(18.0F) : ScreenUtils.dpToPx(12.0F);
        outRect.right = (mAdapter.getItemCount() - 1 == position) ? ScreenUtils.dpToPx(18.0F) : 0;
      }
    };
  }
  
  @Override
  protected SimpleItemDelegate<HomePageDataInfo> getItemType() {
    return new BNewComicsItemType();
  }
  
  @Override
  @Keep
  protected void onClickChildItem(View view, HomePageDataInfo data, int position) {
    super.onClickChildItem(view, data, position);
  }
  
  @Override
  @Keep
  protected void onClickSubscribe(View view, HomePageDataInfo data, int position) {
    super.onClickSubscribe(view, data, position);
  }
}
