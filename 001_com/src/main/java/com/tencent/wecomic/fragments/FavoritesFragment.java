/*
 * Lists the user's favourite comics in rows backed by one shared items list, loaded on a
 * background task. reload() resets the paging state and bumps generation, and loadPage fetches one
 * page: the server list for a signed-in user, or the local list for a guest. onPostResult with
 * code 1 appends the rows and updates the header and paging flags. Edit mode is toggled by the
 * manage button and driven by the parent LibraryFragment through EditablePage. onEditEnd removes
 * the selected ids, and onPostResult with code 2 broadcasts the removals and reloads.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.SimpleTaskFragment;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ReadHistoryResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comicdetail.ComicDetailFragment;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.preset.CollectionPresetModel;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.FireMarkManager;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The favourites tab of the library: the server's favourite comics of the signed-in user, page by
 * page, or the locally kept (preset and chosen) comics of a guest. In edit mode rows are selected
 * and removed from the favourites.
 */
public class FavoritesFragment extends BaseFragment implements View.OnClickListener,
        LibraryFragment.EditablePage {

    /**
     * Rows in display order. The adapter, the selection counts and the removal all index into this
     * list, so every change to it is followed by notifyDataSetChanged.
     */
    private final ArrayList<FavoriteItem> items = new ArrayList<>();
    private final FavoritesAdapter adapter = new FavoritesAdapter();
    private View headerView;
    private TextView countText;
    private TextView manageButton;
    private View pagingBar;
    private boolean editMode;
    /**
     * Count shown in the header; 0 hides the header.
     */
    private int totalCount;
    /**
     * Page to request on the next scroll. hasMore becomes true only for a signed-in user whose
     * last page reported a next page. loading stops a second request from starting while one is
     * pending.
     */
    private int nextPage = 1;
    private boolean hasMore;
    private boolean loading;
    /** Counts reloads; a page that arrives after a newer reload began is dropped. */
    private int generation;

    /**
     * updated comes from the response's flag list at the same index. selected only matters in edit
     * mode and is cleared on every switch.
     */
    static class FavoriteItem {
        ComicListResponse2.ComicInfo comic;
        boolean updated;
        boolean selected;
    }

    /**
     * Carries the page number back with its response so onPostResult can set nextPage and decide
     * whether to toast. A null response means the load failed.
     */
    static class FavoritesPage {
        int page;
        ReadHistoryResponse response;
    }

    // 100/102 (login, user change) and 101 (logout) reload the list; 2 is a favourite added or
    // removed anywhere in the app.
    private final EventManager.Watcher favoritesWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... params) {
            // reload() itself does nothing while the view is not attached.
            reload();
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.f_library_favorites;
    }

    @Override
    public String getPageName() {
        return "LibraryPage";
    }

    @Override
    protected void onFindViews(View view) {
        headerView = view.findViewById(R.id.abl_lib_favorites);
        countText = headerView.findViewById(R.id.tv_lib_favorites_count);
        manageButton = headerView.findViewById(R.id.tv_manage);
        manageButton.setOnClickListener(this);
        pagingBar = view.findViewById(R.id.pb_fav_paging);
        RecyclerView list = view.findViewById(R.id.favorite_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mBaseActivity);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The next page is asked for once the last row comes into view.
                if (hasMore && !loading && layoutManager.findLastVisibleItemPosition() >= items.size() - 1) {
                    // loadPage sets loading before the request starts, so further scroll callbacks
                    // don't ask for the same page again.
                    loadPage(nextPage);
                }
            }
        });
        // The first page is requested as soon as the views have been found.
        reload();
    }

    @Override
    protected void onRegisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.register(2, favoritesWatcher);
        eventManager.register(100, favoritesWatcher);
        eventManager.register(101, favoritesWatcher);
        eventManager.register(102, favoritesWatcher);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(2, favoritesWatcher);
        eventManager.unregister(100, favoritesWatcher);
        eventManager.unregister(101, favoritesWatcher);
        eventManager.unregister(102, favoritesWatcher);
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        if (!visible) {
            // Hiding the page ends edit mode the same way a back press does, so the parent's edit
            // options are not left showing.
            onNavBackRequested();
        }
    }

    private void reload() {
        if (!mViewAttached) {
            return;
        }
        items.clear();
        // Bumping generation before loadPage makes any page still in flight fail the generation
        // check and be dropped.
        generation++;
        totalCount = 0;
        nextPage = 1;
        hasMore = false;
        // Clearing the rows and setting totalCount to 0 first leaves the list empty and the header
        // hidden while page 1 loads.
        adapter.notifyDataSetChanged();
        updateHeader();
        loadPage(1);
    }

    /**
     * Guests get the whole local list at once; a signed-in user gets the server list page by page.
     */
    private void loadPage(final int page) {
        // Example: page 2 is in flight under generation 3 when a favourite event calls reload,
        // which makes it 4. Page 2's result is then dropped, and only page 1 of generation 4 is
        // shown.
        final int loadGeneration = generation;
        loading = true;
        // The paging bar shows only for later pages; the first page has no progress indicator
        // here.
        pagingBar.setVisibility(page > 1 ? View.VISIBLE : View.GONE);
        // A page of the Library pager has no tag of its own, so the result comes back through the
        // task's listener rather than the tag-based BackgroundTaskFragment callback.
        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                FavoritesPage result = new FavoritesPage();
                result.page = page;
                // A guest gets the whole local list whatever page was asked for. Since hasMore
                // stays false for guests, only page 1 is ever requested.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    result.response = FireMarkManager.getInstance().getCollectComicsResp();
                    return result;
                }
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Comic/collection/getList/page/" + page);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall call = builder.build();
                Object resp = new ResponseParser(call.execute2()).parse();
                if (resp instanceof String) {
                    ReadHistoryResponse response = ServerResponse.fromJson2((String) resp, ReadHistoryResponse.class);
                    // Only errorCode 2 counts as success here, as in the removal. Any other reply
                    // leaves result.response null, which onPostResult treats as a failure.
                    if (response != null && response.errorCode == 2) {
                        result.response = response;
                    }
                }
                return result;
            }
        });
        task.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int index, String bodyType, Object result) {
                if (loadGeneration == generation) {
                    onPostResult(1, tag, result);
                }
            }
        });
        task.execBackgroundTask4(this, null, 1);
    }

    @Override
    protected void onPostResult(int requestCode, String requestSource, Object data) {
        if (requestCode == 1) {
            // loading is cleared before the response is checked, and hasMore is left unchanged on
            // failure. Scrolling to the end again therefore retries the same nextPage.
            loading = false;
            pagingBar.setVisibility(View.GONE);
            FavoritesPage result = (FavoritesPage) data;
            ReadHistoryResponse response = result.response;
            if (response == null || response.comics == null) {
                // A guest's first page with no local list stays silent; later pages and signed-in
                // users get the network toast.
                if (result.page > 1 || WeComicsApp.getInstance().getCurrentUser() != null) {
                    showToast(R.string.network_down);
                }
                return;
            }
            int n = response.comics.size();
            for (int i = 0; i < n; i++) {
                FavoriteItem item = new FavoriteItem();
                item.comic = response.comics.get(i);
                // A missing or shorter flag list counts as not updated. With 3 comics and flags
                // [true], only the first row is marked.
                item.updated = response.updatedFlags != null && i < response.updatedFlags.size()
                        && response.updatedFlags.get(i);
                items.add(item);
            }
            boolean guest = WeComicsApp.getInstance().getCurrentUser() == null;
            // A guest always gets hasMore false, because the whole local list arrives at once.
            hasMore = !guest && response.hasNextPage;
            nextPage = result.page + 1;
            // For a signed-in user the header shows the server count, but never fewer than the
            // rows loaded: a count of 0 with 12 rows shows 12.
            totalCount = guest ? items.size() : Math.max(response.count, items.size());
            adapter.notifyDataSetChanged();
            updateHeader();
        } else if (requestCode == 2) {
            if (Boolean.TRUE.equals(data)) {
                // Other pages hear of each removed favourite; this page reloads once itself.
                favoritesWatcher.setEnabled(false);
                for (FavoriteItem item : items) {
                    if (item.selected) {
                        // Sends event 2 with the id and false for each removed comic. This loop
                        // must run before setEditMode, which clears every selected flag.
                        WeComicsApp.getInstance().getNetClient().sendEvent(2, item.comic.comicId, false);
                    }
                }
                favoritesWatcher.setEnabled(true);
                showToast(R.string.remove_from_fav_suc);
                // Leaving edit mode first hides the parent's options. The refetch in reload() then
                // drops the removed rows without editing items here.
                setEditMode(false);
                reload();
            } else {
                showToast(R.string.operation_failed);
            }
        }
    }

    private void updateHeader() {
        if (!mViewAttached) {
            return;
        }
        if (totalCount == 0) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            countText.setText(getStringSafe(R.string.fmt_comic_count, totalCount));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_manage) {
            // On an empty list the manage button can only leave edit mode, never enter it.
            if (!items.isEmpty() || editMode) {
                setEditMode(!editMode);
            }
        }
    }

    private void setEditMode(boolean edit) {
        if (editMode == edit) {
            return;
        }
        editMode = edit;
        // Selections are cleared in both directions, so entering edit mode starts at 0 selected,
        // matching updateSelectionUi(0, ...) below.
        for (FavoriteItem item : items) {
            item.selected = false;
        }
        adapter.notifyDataSetChanged();
        manageButton.setText(edit ? R.string.cancel : R.string.manage);
        // If there is no parent fragment, the edit options and selection UI are not updated.
        LibraryFragment parent = (LibraryFragment) getParentFragment();
        if (parent != null) {
            if (edit) {
                parent.showEditOptions();
                parent.updateSelectionUi(0, items.size());
            } else {
                parent.hideEditOptions();
            }
        }
    }

    private void notifySelection() {
        // Recounts the selected rows on each change instead of keeping a running counter, so
        // clears and reloads can't leave a stale count.
        int selected = 0;
        for (FavoriteItem item : items) {
            if (item.selected) {
                selected++;
            }
        }
        LibraryFragment parent = (LibraryFragment) getParentFragment();
        if (parent != null) {
            parent.updateSelectionUi(selected, items.size());
        }
    }

    @Override
    public void onEditStart() {
        // Selects every row, or clears them all when every row is already selected.
        boolean all = true;
        for (FavoriteItem item : items) {
            // all ends true only if every row is selected. Example: with 3 rows and 2 selected,
            // all is false and all three become selected; calling again clears them. On an empty
            // list nothing changes.
            all &= item.selected;
        }
        for (FavoriteItem item : items) {
            item.selected = !all;
        }
        adapter.notifyDataSetChanged();
        notifySelection();
    }

    @Override
    public void onEditEnd() {
        // The ids are copied out of items before the task starts, so the background body reads
        // only this list.
        final ArrayList<Long> ids = new ArrayList<>();
        for (FavoriteItem item : items) {
            if (item.selected) {
                ids.add(item.comic.comicId);
            }
        }
        if (ids.isEmpty()) {
            // With nothing selected, no request is made and edit mode stays on.
            return;
        }
        SimpleTaskFragment task = new SimpleTaskFragment();
        task.addTask(new SimpleTaskFragment.SimpleTaskBody() {
            @Override
            public Object run() {
                // A guest's favourites are local: they are dropped from the kept list.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    // Records the ids as deleted and reloads the presets, so the next local list
                    // read by loadPage leaves them out.
                    CollectionPresetModel.addDeleted(ids);
                    FireMarkManager.getInstance().reloadPresets();
                    return Boolean.TRUE;
                }
                long[] idArray = new long[ids.size()];
                for (int i = 0; i < idArray.length; i++) {
                    idArray[i] = ids.get(i);
                }
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v1/Comic/collection/del");
                builder.setMethod("POST");
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> params = new HashMap<>();
                // The ids go to the server as a JSON array under comic_id_list.
                params.put("comic_id_list", AppUtils.toJsonArray(idArray));
                builder.setParams(params);
                Object resp = new ResponseParser(builder.build().execute2()).parse();
                if (resp instanceof String) {
                    ServerResponse response = ServerResponse.fromJson2((String) resp, ServerResponse.class);
                    return response != null && response.errorCode == 2;
                }
                return Boolean.FALSE;
            }
        });
        task.setResultListener(new SimpleTaskFragment.ResultListener() {
            @Override
            public void onTaskResult(String tag, int index, String bodyType, Object result) {
                // Unlike the page load, this result has no generation check.
                onPostResult(2, tag, result);
            }
        });
        task.execBackgroundTask4(this, null, 2);
    }

    @Override
    public void onNavBackRequested() {
        if (editMode) {
            setEditMode(false);
        }
    }

    @Override
    public boolean isRootPage() {
        return true;
    }

    private class FavoritesAdapter extends RecyclerView.Adapter<FavoriteHolder> {
        @Override
        public FavoriteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FavoriteHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_favorite, parent, false));
        }

        @Override
        public void onBindViewHolder(FavoriteHolder holder, int position) {
            FavoriteItem item = items.get(position);
            ComicListResponse2.ComicInfo comic = item.comic;
            // Clears the old image first, so a recycled row does not show the previous comic's
            // cover while the new one loads.
            holder.cover.setImageDrawable(null);
            GlideImageLoader.load(holder.cover, comic.squareCoverUrl);
            holder.name.setText(comic.title);
            holder.updateInfo.setText(getStringSafe(R.string.fmt_chapter_updated_to, comic.latedSeqno));
            // The update text's selected state carries the row's updated flag.
            holder.updateInfo.setSelected(item.updated);
            holder.fire.setVisibility(FireMarkManager.getInstance().needShowFire(comic.comicId)
                    ? View.VISIBLE : View.GONE);
            holder.checker.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // The checker state is rebound from item.selected, so recycled rows show the right
            // mark.
            holder.checker.setSelected(item.selected);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class FavoriteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView cover;
        final ImageView fire;
        final ImageView checker;
        final TextView name;
        final TextView updateInfo;

        FavoriteHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.iv_icon);
            fire = view.findViewById(R.id.image_fiery_favorite);
            checker = view.findViewById(R.id.iv_lib_fav_checker);
            name = view.findViewById(R.id.tv_name);
            updateInfo = view.findViewById(R.id.tv_update_info);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition();
            // A tap arriving while the adapter position is unknown, such as right after
            // notifyDataSetChanged, is ignored.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            FavoriteItem item = items.get(pos);
            if (editMode) {
                item.selected = !item.selected;
                // In edit mode a tap flips only this row's checker, without rebinding it, then
                // reports the new count to the parent.
                checker.setSelected(item.selected);
                notifySelection();
                return;
            }
            // Records the fire mark as shown for this comic, then opens its detail page with the
            // comic passed as a ComicCard.
            FireMarkManager.getInstance().markFireShown(item.comic.comicId);
            Bundle args = new Bundle();
            args.putParcelable("_item", ComicCard.fromComic(item.comic));
            com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(),
                    ComicDetailFragment.class, args);
        }
    }
}
