/*
 * Vertical section that inflates a grid RecyclerView of recommended comics and reports analytics
 * for them. setComics fills a MultiAdapter whose only item type, RecommendedItemAdapter, binds the
 * title, authors, cover and a badge chosen by the comic's overtInfo type. Exposure is driven by an
 * outer scroll view: bindScrollExposure makes every scroll change call reportVisibleItems.
 * reportVisibleItems works out which grid positions are on screen and sends one OnView event for
 * each comic id not yet in exposedComicIds. That set persists across scrolls and setComics calls
 * until clearExposedIds empties it, so each comic is reported once per clear.
 */
package com.tencent.wecomic.detail.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.glideimageview.GlideImageView;
import com.tencent.lib.multi.MultiAdapter;
import com.tencent.lib.multi.MultiRecyclerView;
import com.tencent.lib.multi.core.ItemData;
import com.tencent.lib.multi.core.ItemType;
import com.tencent.lib.multi.core.LayoutBuilder;
import com.tencent.lib.multi.core.MultiViewHolder;
import com.tencent.wecomic.R;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RecommendedLayout extends LinearLayoutCompat {

    private MultiAdapter<Comic> comicAdapter;
    private RecommendedItemAdapter itemAdapterType;

    public final MultiRecyclerView recyclerView;
    /**
     * Ids already sent as OnView events; reportVisibleItems checks and fills it, and
     * clearExposedIds is the only place it is emptied.
     */
    private HashSet<Long> exposedComicIds;

    public RecommendedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.itemAdapterType = new RecommendedItemAdapter();
        this.exposedComicIds = new HashSet<>();

        // Orientation is set before inflation so the inflated children stack vertically.
        super.setOrientation(VERTICAL);

        // inflate attaches the layout to this view, so the RecyclerView lookup must come after it.
        inflate(context, R.layout.details_might_like_layout, this);
        this.recyclerView = this.findViewById(R.id.rv_detail_might_like_list);

        // Grid of 3 spans with 16dp spacing converted to pixels. reportVisibleItems later casts
        // the layout manager to GridLayoutManager and reads this span count, so the list must keep
        // a grid layout manager.
        LayoutBuilder helper = this.recyclerView.gridLayout(3);
        helper.setContext(context);
        helper.setSpacing(getDimenPx(R.dimen.dimen_16dp), false);
        helper.build();

        // With nested scrolling off, scrolling is handled by the enclosing scroll view, which is
        // why exposure is driven by that outer view's scroll events.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        final MultiAdapter<Comic> adapter = new MultiAdapter<>();
        this.comicAdapter = adapter;
        adapter.addItemType(itemAdapterType);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Module-level OnPageMod event. Here mod_id carries the session id and recommend_type is
     * added; a comic id of 0 sends nothing.
     */
    public static void reportRecommendModule(
            long comicId, String sessionId, String recommendType) {
        if (comicId == 0) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "ComicDetailPage");
        params.put("mod_id", sessionId);
        params.put("mod_name", "comment_recommends");
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));

        params.put("recommend_type", recommendType);
        BeaconWrapper.reportEvent("OnPageMod", params);
    }

    /**
     * getDimension returns a float pixel value and the cast truncates it, so 42.75 becomes 42.
     */
    private int getDimenPx(int redId) {
        return (int) getResources().getDimension(redId);
    }

    public void setComics(List<Comic> comics) {
        if (comics != null) {
            this.comicAdapter.setDatas(comics);
        }
    }

    public void clearExposedIds() {
        exposedComicIds.clear();
    }

    /**
     * Configures the single item type with the host, the binding id and the type name
     * RecommendItemType.
     */
    public void registerItemType(Object data, String viewHolderBindingId) {

        itemAdapterType.configure(data, viewHolderBindingId,
                "RecommendItemType", true, false, false, false);
    }

    /**
     * Item type for one recommended comic cell; onBindItem fills the views by hand from the Comic.
     */
    public static class RecommendedItemAdapter extends ItemType<Comic> {

        @Override
        public int getLayoutId() {
            return R.layout.item_detail_recomentdation_layout;
        }

        @Override
        public void onBind(MultiViewHolder viewHolder, ItemData<Comic> data) {
            super.defaultBind(viewHolder, data);
        }

        /**
         * Null items are skipped. Types 3 and 6 show only the new/update badge and hide
         * extraOther; other types hide newUp. Unknown types change
         * nothing.
         */
        @Override
        public void onBindItem(MultiViewHolder viewHolder, ItemData<Comic> data, int position) {
            final Comic item = data.get(position);
            if (item == null) {
                return;
            }
            Resources res = viewHolder.itemView.getResources();

            TextView comicName = (TextView) viewHolder.getView(R.id.tv_detail_recomment_comic_name);
            TextView authorNames = (TextView) viewHolder.getView(R.id.tv_detail_recomment_comic_authors);
            TextView newUp = (TextView) viewHolder.getView(R.id.tv_detail_recomment_new_up);
            TextView extraOther = (TextView) viewHolder.getView(R.id.tv_detail_recommend_extra_other);
            GlideImageView cover = (GlideImageView) viewHolder.getView(R.id.iv_detail_recomment_cover_image);

            comicName.setText(item.title);
            authorNames.setText(item.getArtistNameText());

            cover.loadImage(item.verticalCoverUrl);

            switch (item.overtInfo.type) {
                case 1:
                    // Compound drawables need explicit bounds, so the icon is sized to its
                    // intrinsic dimensions before setCompoundDrawables.
                    Drawable freeDrawable = res.getDrawable(R.drawable.ic_time_white_9dp);
                    freeDrawable.setBounds(0, 0, freeDrawable.getIntrinsicWidth(),
                            freeDrawable.getIntrinsicHeight());
                    extraOther.setVisibility(View.VISIBLE);
                    extraOther.setCompoundDrawables(freeDrawable, null, null, null);
                    extraOther.setText(R.string.comic_extra_free);
                    newUp.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    Drawable discountDrawable = res.getDrawable(R.drawable.ic_time_white_9dp);
                    discountDrawable.setBounds(0, 0, discountDrawable.getIntrinsicWidth(),
                            discountDrawable.getIntrinsicHeight());
                    extraOther.setVisibility(View.VISIBLE);
                    extraOther.setCompoundDrawables(discountDrawable, null, null, null);
                    // The discount value is passed into the string resource as a format argument,
                    // so the text depends on that resource's format.
                    extraOther.setText(res.getString(R.string.fmt_comic_extra_discount,
                            item.overtInfo.discount));
                    newUp.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    extraOther.setVisibility(View.INVISIBLE);
                    newUp.setVisibility(View.VISIBLE);
                    newUp.setText(R.string.comic_extra_new);
                    break;
                case 4:
                    extraOther.setVisibility(View.VISIBLE);
                    // Types 4 and 5 clear the icon, because a recycled row may still hold the
                    // clock icon from a comic of type 1 or 2.
                    extraOther.setCompoundDrawables(null, null, null, null);
                    extraOther.setText(res.getString(R.string.fmt_comic_extra_crazy_update,
                            item.overtInfo.updateCount));
                    newUp.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    extraOther.setVisibility(View.VISIBLE);
                    extraOther.setCompoundDrawables(null, null, null, null);
                    extraOther.setText(R.string.comic_extra_more_update_to_come);
                    newUp.setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    extraOther.setVisibility(View.INVISIBLE);
                    newUp.setVisibility(View.VISIBLE);
                    newUp.setText(R.string.comic_extra_update);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends one OnView event for a comic, skipped when either id is 0. item_seq is 1-based, so
     * adapter position 4 is sent as 5, and the session id fills both mod_id and session_id.
     */
    private void reportItemExposure(
            long comicId, long contextComicId, String sessionId, String recommendType,
            int position) {

        if (comicId == 0 || contextComicId == 0) {
            return;
        }

        String contextComicIdStr = String.valueOf(contextComicId);
        String comicIdStr = String.valueOf(comicId);

        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "ComicDetailPage");
        params.put("context_type", "comic");
        params.put("context_id", contextComicIdStr);
        params.put("mod_name", "chapter_recommends");
        params.put("mod_id", sessionId);
        params.put("item_type", "comic");
        params.put("item_id", comicIdStr);
        params.put("item_seq", String.valueOf(position + 1));
        params.put("session_id", sessionId);
        params.put("recommend_type", recommendType);

        BeaconWrapper.reportEvent("OnView", params);
    }

    /**
     * Reports recommended items as they scroll into view inside the given scroll view.
     */
    public final void bindScrollExposure(
            NestedScrollView scrollView, long contextComicId, int visibleBottom, String sessionId,
            String recommendType) {

        // setOnScrollChangeListener keeps a single listener, so this replaces any earlier one on
        // the scroll view. force is false here, so a partly visible last row is held back.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> reportVisibleItems(contextComicId,
                        visibleBottom, sessionId, recommendType, false));
    }

    /**
     * visibleBottom is compared with getLocationInWindow results, so it must be a y coordinate in
     * the window; a contextComicId or visibleBottom of 0 reports nothing. With force true the
     * last-row check is skipped and every position from first to last is reported.
     */
    public void reportVisibleItems(long contextComicId, int visibleBottom, String sessionId, String recommendType, boolean force) {
        if (contextComicId == 0 || visibleBottom == 0) {
            return;
        }
        GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        MultiAdapter<Comic> adapter = (MultiAdapter<Comic>) recyclerView.getAdapter();

        if (gridLayoutManager == null || adapter == null) {
            return;
        }

        int first = gridLayoutManager.findFirstVisibleItemPosition();
        int last = gridLayoutManager.findLastVisibleItemPosition();

        // findFirstVisibleItemPosition returns -1 when no item is laid out, and then there is
        // nothing to report.
        if (first == -1) {
            return;
        }

        {
            // If the first item's vertical midpoint lies below visibleBottom, no event is sent.
            // For example, a top of 900 and a height of 300 give 1050, so with visibleBottom at
            // 1000 the method returns.
            int[] location = new int[2];
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(first);

            if (holder == null) {
                return;
            }

            holder.itemView.getLocationInWindow(location);
            if (location[1] + holder.itemView.getHeight() / 2 > visibleBottom) {
                return;
            }
        }

        if (!force) {
            // When the last item's midpoint lies below visibleBottom, that row is dropped by
            // stepping back one span count. For example, first 0, last 5 and 3 spans give a new
            // last of 2, so only positions 0 to 2 are reported; Math.max keeps last from falling
            // below first.
            int[] location = new int[2];
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(last);

            if (holder == null) {
                return;
            }

            holder.itemView.getLocationInWindow(location);
            if (location[1] + holder.itemView.getHeight() / 2 > visibleBottom) {
                last = Math.max(first, last - gridLayoutManager.getSpanCount());
            }
        }

        // Each position whose comic id is not yet in exposedComicIds is reported and its id
        // recorded, so later scrolls skip it.
        for (int i = first; i <= last; i++) {
            Comic info = adapter.getItem(i);
            if (!exposedComicIds.contains(info.id)) {
                reportItemExposure(info.id, contextComicId, sessionId, recommendType, i);
                exposedComicIds.add(info.id);
            }
        }
    }



}
