/*
 * RecyclerView for a comic's chapter section, backed by a ChapterListAdapter with five item
 * delegates: chapter rows, an empty state, retry, see-all and a RecommendedDelegate. Callers fill
 * it with real chapters through setChapters, or replace everything with a single marker row
 * through showLoading or showRetry. Click callbacks are wired onto the delegate instances kept in
 * fields. registerItemTypes passes the host object and binding id into those delegates and applies
 * their settings. reportChapterModule is static and sends a module analytics event without needing
 * an instance.
 */
package com.tencent.wecomic.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.lib.multi.MultiRecyclerView;
import com.tencent.lib.multi.core.OnItemClickListener;
import com.tencent.wecomic.detail.chapters.ChapterListAdapter;
import com.tencent.wecomic.detail.items.ChapterItemDelegate;
import com.tencent.wecomic.detail.items.EmptyChaptersDelegate;
import com.tencent.wecomic.detail.items.ErrorDelegate;
import com.tencent.wecomic.detail.items.RecommendedDelegate;
import com.tencent.wecomic.detail.items.SeeAllDelegate;
import com.tencent.wecomic.detail.bean.Chapter;
import com.tencent.wecomic.detail.bean.ChapterItemType;
import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.thirdparty.BeaconWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChapterListView extends MultiRecyclerView {

    /**
     * Callback fired by notifyListChanged with the adapter's expanded state.
     */
    public interface OnListChangedListener {
        void onListChanged(boolean toExpand);
    }

    private final ErrorDelegate retryItem;
    private final ChapterItemDelegate chapterItem;
    private final SeeAllDelegate seeAllItem;
    private final RecommendedDelegate loadFailedItem;

    private OnListChangedListener listChangedListener;
    private ChapterListAdapter chapterAdapter;

    public ChapterListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        retryItem = new ErrorDelegate();
        chapterItem = new ChapterItemDelegate();
        seeAllItem = new SeeAllDelegate();
        loadFailedItem = new RecommendedDelegate();

        // Builds a linear layout manager for this list through the MultiRecyclerView builder.
        linearLayout().build();

        final ChapterListAdapter adapter = new ChapterListAdapter();
        this.chapterAdapter = adapter;
        adapter.onAttachedToRecyclerView(this);

        // Delegates are added in this order, and the same instances are kept in fields so that
        // later listener and registerItemTypes calls reach the ones the adapter actually uses.
        adapter.addItemType(chapterItem);
        adapter.addItemType(new EmptyChaptersDelegate());
        adapter.addItemType(retryItem);
        adapter.addItemType(seeAllItem);
        adapter.addItemType(loadFailedItem);

        this.setAdapter(adapter);
    }

    /**
     * Sends one OnPageMod analytics event for the chapters module, using the comic id as both item
     * id and context id; an id of 0 sends nothing.
     */
    public static void reportChapterModule(long comicId) {
        if (comicId == 0) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "ComicDetailPage");
        params.put("mod_id", "10030002");
        params.put("mod_name", "chapters");
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        BeaconWrapper.reportEvent("OnPageMod", params);
    }

    public void clearChapters() {
        chapterAdapter.setChapters(new ArrayList<Chapter>());
    }

    /**
     * The adapter is collapsed first, so the listener receives isExpanded() as read after that
     * collapse.
     */
    public void notifyListChanged() {
        chapterAdapter.collapse();

        if (listChangedListener != null) {
            listChangedListener.onListChanged(chapterAdapter.isExpanded());
        }
    }

    public boolean hasChapters() {
        return chapterAdapter.isReversed();
    }

    /**
     * Replaces all rows with one ChapterItemType built from code 0, going through setChapterItems
     * instead of setChapters; showRetry does the same with code 3.
     */
    public void showLoading() {
        List chapters = new ArrayList<>(1);
        chapters.add(new ChapterItemType(0));
        chapterAdapter.setChapterItems(chapters);
    }

    public void showRetry() {
        List chapters = new ArrayList<>(1);
        chapters.add(new ChapterItemType(3));
        chapterAdapter.setChapterItems(chapters);
    }

    public void addPlaceholder() {
        List<Chapter> chapters = new ArrayList<>(1);
        Chapter item = new Chapter(4);

        chapters.add(item);
    }

    public ChapterListAdapter getChapterAdapter() {
        return chapterAdapter;
    }

    /**
     * A null list is ignored and leaves the current rows in place; clearChapters is the way to
     * empty the list.
     */
    public void setChapters(List<Chapter> chapterItems) {
        if (chapterItems != null) {
            chapterAdapter.setChapters(chapterItems);
        }
    }

    /**
     * Null is ignored here too, so the adapter keeps its previous comics.
     */
    public void setComicData(List<Comic> comics) {
        if (comics != null) {
            chapterAdapter.setComics(comics);
        }
    }

    public void setLastReaderSeqNo(int seqNo) {
        chapterAdapter.setLastReaderSeqNo(seqNo);
    }

    /**
     * The listener is given only to the chapter delegate, so taps on other row types do not reach
     * it.
     */
    public void setOnClickChapterItemListener(OnItemClickListener<Chapter> listener) {
        chapterItem.onDataChanged(listener);
    }

    /**
     * Retry taps arrive through the ErrorDelegate's own listener.
     */
    public void setOnClickRetryListener(View.OnClickListener listener) {
        retryItem.setOnRetryClickListener(listener);
    }

    public void setOnListChangedListener(OnListChangedListener listener) {
        listChangedListener = listener;
    }

    /**
     * The chapter, retry and see-all delegates each get the same host and tag, their own item type
     * name and a click mode, then apply(). Chapter and see-all enable item clicks while retry
     * enables child clicks. The RecommendedDelegate only receives the data object through setData.
     */
    public void registerItemTypes(Object data, String viewHolderBindingId) {

        chapterItem.setHost(data);
        chapterItem.setTag(viewHolderBindingId);
        chapterItem.setItemTypeName("ChapterInfoItemType");
        chapterItem.setItemClickEnabled(true);
        chapterItem.apply();

        retryItem.setHost(data);
        retryItem.setTag(viewHolderBindingId);
        retryItem.setItemTypeName("LoadFailedItemType");
        retryItem.setChildClickEnabled(true);
        retryItem.apply();

        seeAllItem.setHost(data);
        seeAllItem.setTag(viewHolderBindingId);
        seeAllItem.setItemTypeName("ChapterSeeAllItemType");
        seeAllItem.setItemClickEnabled(true);
        seeAllItem.apply();

        loadFailedItem.setData(data);
    }
}
