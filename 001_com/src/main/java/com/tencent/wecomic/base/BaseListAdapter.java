package com.tencent.wecomic.base;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A paged list in the views of layout include_base_loading_data_list: the RecyclerView ibldl_list
 * plus the loading, error (tap to retry) and no-data layouts. Pages are numbered from 1 and loaded
 * with loadPage on a background thread (null = failed); the next page is loaded when the list is
 * scrolled to its end, until loadPage sets a non-zero page limit or returns no items. Header items
 * (type H) stand before the data items (type T) and footer items (type F) after them, each with its
 * own view type. While load-more is on, a last row (footerView, a PullToRefreshLoadingBar) shows
 * loading, tap-to-retry or the end of the list.
 * Subclasses give the layouts per view type, and inner holders (ItemViewHolder, HeaderViewHolder)
 * that find their views in initViews and fill them in bindData.
 */
public abstract class BaseListAdapter<H, T, F> {

    /**
     * Only STATE_LOADED lets scrolling load the next page. FAILED waits for retryLoad, and END
     * stops loading.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING_FIRST = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_LOADING_MORE = 4;
    public static final int STATE_END = 5;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the load-more row apart from data rows (0) and from header and footer types, so those
     * must not use this value.
     */
    private static final int FOOTER_TYPE = Integer.MIN_VALUE;

    /** The load-more footer row's view, once the list has made it. */
    protected View footerView;

    private final Fragment fragment;
    private final View rootView;
    private final RecyclerView recyclerView;
    private final View loadingLayout;
    private final View errorLayout;
    private final View noDataLayout;
    private final ArrayList<T> items = new ArrayList<>();
    private final ListAdapter adapter = new ListAdapter();
    private SparseIntArray layouts;
    private final ArrayList<H> headers = new ArrayList<>();
    private final ArrayList<Integer> headerTypes = new ArrayList<>();
    private final ArrayList<F> footers = new ArrayList<>();
    private final ArrayList<Integer> footerTypes = new ArrayList<>();
    private int pageSize = 20;
    /**
     * Advanced only after a successful load, so after a failure it still names the failed page.
     */
    private int nextPage = 1;
    private int pageLimit;
    private int state = STATE_IDLE;
    /**
     * Bumped by reload. Results of loads started under an older value are dropped when they
     * arrive.
     */
    private int loadGeneration;
    private boolean loadMoreEnabled;
    /**
     * Once the owner has called setLoadMoreEnabled, page results no longer turn load-more on by
     * themselves.
     */
    private boolean loadMoreSet;
    private boolean trackVisibleRange = true;
    private boolean loadedOnce;
    /**
     * Last range given to onVisibleRangeChanged. NO_POSITION until the first report.
     */
    private int firstVisible = RecyclerView.NO_POSITION;
    private int lastVisible = RecyclerView.NO_POSITION;

    public BaseListAdapter(Fragment fragment, View contentView) {
        this.fragment = fragment;
        this.rootView = contentView;
        recyclerView = contentView.findViewById(R.id.ibldl_list);
        loadingLayout = contentView.findViewById(R.id.ibldl_loading_layout);
        errorLayout = contentView.findViewById(R.id.ibldl_error_layout);
        noDataLayout = contentView.findViewById(R.id.ibldl_no_data_layout);
        View retry = contentView.findViewById(R.id.ibldl_error_touch_retry_text);
        if (retry != null) {
            retry.setOnClickListener(v -> retryLoad());
        }
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Every scroll rechecks the visible data range and whether the end of the list is
                // on screen.
                checkVisibleRange();
                checkLoadMore();
            }
        });
    }

    // ---- hooks ----

    /** Maps each view type to its item layout. */
    protected abstract void registerLayouts(SparseIntArray layouts);

    /** Runs in the background: the items of page (from 1), or null when loading failed. */
    protected abstract ArrayList<T> loadPage(int page, int pageSize);

    /** A new holder of the given view type: a HeaderViewHolder or FooterViewHolder for theirs. */
    protected abstract ViewHolder createViewHolder(int viewType);

    /** The view type at an adapter position: a header's or footer's own type, 0 for data. */
    protected int getItemViewType(int position) {
        int hc = headers.size();
        if (position < hc) {
            // Header types come from addHeaderItem. A header or footer added with type 0 gets the
            // data rows' layout and holder type.
            return headerTypes.get(position);
        }
        // Example: 2 headers and 10 items. Positions 2..11 are data (type 0), and position 12
        // takes footerTypes[0].
        return position < hc + items.size() ? 0 : footerTypes.get(position - hc - items.size());
    }

    protected LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(fragment.getContext());
    }

    /** Whether item carries id; findPosition uses it. */
    protected <ID> boolean matchesId(T item, ID id) {
        return false;
    }

    /** After every load: the number of items added, and whether the load succeeded. */
    protected void onDataChanged(int addedCount, boolean success) {
    }

    /** After every successful load: whether it was the first page, and whether no page follows. */
    protected void onLoadDone(boolean firstPage, boolean noMoreData) {
    }

    /** After a successful load that brought items. */
    protected void onPageLoaded(int page) {
    }

    /** After the first page came back empty. */
    protected void onNoData() {
    }

    /** The list's load state changed (STATE_*); shows the loading, error or no-data layout. */
    protected void onLoadStateChanged(int newState) {
        // Headers count as content, so a list with header rows never shows the full-screen
        // loading, error or no-data layouts.
        boolean empty = items.isEmpty() && headers.isEmpty();
        setVisible(loadingLayout, empty && newState == STATE_LOADING_FIRST);
        setVisible(errorLayout, empty && newState == STATE_FAILED);
        // No-data shows after an empty successful load, whether or not more pages were announced.
        setVisible(noDataLayout, empty && (newState == STATE_LOADED || newState == STATE_END));
    }

    /** The first and last data positions on screen changed (both inclusive). */
    protected void onVisibleRangeChanged(int first, int last) {
    }

    // ---- loading ----

    /** Loads the first page. */
    public void startLoading() {
        reload();
    }

    /** Drops the items and loads again from the first page. */
    public void reload() {
        // Makes any load still running stale, so its late result cannot overwrite this one. The
        // old items stay on screen until the first page replaces them.
        loadGeneration++;
        nextPage = 1;
        pageLimit = 0;
        loadPageAsync(true);
    }

    /** Loads the page that failed last time again. */
    public void retryLoad() {
        // Only a failed list retries. nextPage still names the failed page, and page 1 is loaded
        // again as a first page.
        if (state == STATE_FAILED) {
            loadPageAsync(nextPage == 1);
        }
    }

    public boolean hasLoadError() {
        return state == STATE_FAILED;
    }

    public boolean hasLoadedOnce() {
        return loadedOnce;
    }

    public int getLoadState() {
        return state;
    }

    /**
     * Called from loadPage: 0 when more pages follow, any other value on the last page. A list
     * whose owner never called setLoadMoreEnabled turns load-more on when a page says more follow.
     */
    public void setPageLimit(int limit) {
        // reload resets this to 0. onPageResult reads it after loadPage returns, so loadPage must
        // set it before returning.
        pageLimit = limit;
    }

    public void setPageSize(int size) {
        pageSize = size;
    }

    /** Whether scrolling to the end loads the next page. */
    public void setLoadMoreEnabled(boolean enabled) {
        // Footer presence is compared before and after, so the list hears only when the load-more
        // row appears or disappears.
        boolean had = hasFooter();
        loadMoreEnabled = enabled;
        loadMoreSet = true;
        footerChanged(had);
    }

    /** The load-more row comes and goes with the data: the list hears of it. */
    private void footerChanged(boolean had) {
        if (had != hasFooter()) {
            // The row count changed by one at the load-more position, so everything is refreshed
            // to keep RecyclerView's count in step.
            adapter.notifyDataSetChanged();
        }
    }

    public void setVisibleRangeTracking(boolean enabled) {
        trackVisibleRange = enabled;
    }

    private void setState(int newState) {
        state = newState;
        onLoadStateChanged(newState);
        updateFooter();
    }

    private boolean hasFooter() {
        // The load-more row exists only while load-more is on and at least one data item is
        // loaded.
        return loadMoreEnabled && !items.isEmpty();
    }

    private void updateFooter() {
        // footerView is null until the list makes the load-more row; binding that row calls this
        // again.
        if (!(footerView instanceof PullToRefreshLoadingBar)) {
            return;
        }
        PullToRefreshLoadingBar bar = (PullToRefreshLoadingBar) footerView;
        if (state == STATE_END) {
            bar.showNoMoreData();
        } else if (state == STATE_FAILED) {
            bar.showRetry();
        } else {
            bar.showLoading();
        }
    }

    private void loadPageAsync(final boolean first) {
        // Generation, page and size are taken on the main thread when the load starts, not when
        // the background work runs.
        final int generation = loadGeneration;
        final int page = nextPage;
        final int size = pageSize;
        // The state leaves STATE_LOADED before the load starts, so checkLoadMore cannot start a
        // second load of the same page.
        setState(first ? STATE_LOADING_FIRST : STATE_LOADING_MORE);
        ThreadPools.executor.execute(() -> {
            // Runs on ThreadPools.executor, off the main thread, so loadPage must not touch views.
            final ArrayList<T> result = loadPage(page, size);
            mainHandler.post(() -> {
                // Handled on the main thread. A reload in between changed loadGeneration, so this
                // result is dropped.
                if (generation == loadGeneration) {
                    onPageResult(first, page, result);
                }
            });
        });
    }

    private void onPageResult(boolean first, int page, ArrayList<T> result) {
        // A failure keeps the items and nextPage, so retryLoad asks for the same page again.
        if (result == null) {
            setState(STATE_FAILED);
            onDataChanged(0, false);
            return;
        }
        loadedOnce = true;
        // The end is known from pageLimit or from an empty page. The empty page also ends lists
        // whose loadPage never sets a limit.
        boolean noMore = pageLimit != 0 || result.isEmpty();
        if (!noMore && !loadMoreSet) {
            loadMoreEnabled = true;
        }
        if (first) {
            items.clear();
            items.addAll(result);
            // A first page, including the one after reload, replaces every data item, so the whole
            // list is refreshed.
            adapter.notifyDataSetChanged();
        } else {
            // New rows go after the headers and the existing data, before the footers. Example: 1
            // header, 20 items and a page of 20 insert rows 21..40.
            int start = getHeaderCount() + items.size();
            items.addAll(result);
            adapter.notifyItemRangeInserted(start, result.size());
        }
        nextPage = page + 1;
        // Set after the items change, so onLoadStateChanged judges emptiness on the new data.
        setState(noMore ? STATE_END : STATE_LOADED);
        onDataChanged(result.size(), true);
        onLoadDone(first, noMore);
        if (!result.isEmpty()) {
            onPageLoaded(page);
        } else if (first) {
            onNoData();
        }
        // Posted so the checks run after the new rows are laid out. A short page that leaves the
        // end on screen loads the next page at once.
        recyclerView.post(() -> {
            checkVisibleRange();
            checkLoadMore();
        });
    }

    private void checkLoadMore() {
        // Not while loading, after a failure (retry is by tap) or at the end.
        if (!loadMoreEnabled || state != STATE_LOADED) {
            return;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).findLastVisibleItemPosition() >= getItemCount() - 1) {
            loadPageAsync(false);
        }
    }

    private void checkVisibleRange() {
        int[] range = new int[2];
        // Reports only changes, so scrolling within the same rows calls nothing.
        if (!trackVisibleRange || !getVisibleRange(range)) {
            return;
        }
        if (range[0] != firstVisible || range[1] != lastVisible) {
            firstVisible = range[0];
            lastVisible = range[1];
            onVisibleRangeChanged(range[0], range[1]);
        }
    }

    /** Fills out with the first and last data positions on screen; false when none shows. */
    public boolean getVisibleRange(int[] out) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (!(lm instanceof LinearLayoutManager) || items.isEmpty()) {
            return false;
        }
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        // Adapter positions minus headers, clamped to the data. Example: 2 headers, 10 items, rows
        // 0..5 visible gives data 0..3.
        int first = Math.max(llm.findFirstVisibleItemPosition() - getHeaderCount(), 0);
        int last = Math.min(llm.findLastVisibleItemPosition() - getHeaderCount(), items.size() - 1);
        // An empty layout gives NO_POSITION, which the clamp above hides, so the raw last position
        // is checked. When only headers or only footers show, last < first.
        if (llm.findLastVisibleItemPosition() == RecyclerView.NO_POSITION || last < first) {
            return false;
        }
        out[0] = first;
        out[1] = last;
        return true;
    }

    // ---- data ----

    public View getRootView() {
        return rootView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Adds a row of viewType after the other header rows. */
    public void addHeaderItem(H item, int viewType) {
        headers.add(item);
        headerTypes.add(viewType);
        // Headers come first, so the new header's index is also its adapter position.
        adapter.notifyItemInserted(headers.size() - 1);
    }

    /** Adds a row of viewType after the data and the other footer rows. */
    public void addFooterItem(F item, int viewType) {
        footers.add(item);
        footerTypes.add(viewType);
        // After the add, getItemCount - 1 is the new footer's position, just before the load-more
        // row.
        adapter.notifyItemInserted(getItemCount() - 1);
    }

    public H getHeaderItem(int index) {
        return headers.get(index);
    }

    public F getFooterItem(int index) {
        return footers.get(index);
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public int getFooterCount() {
        return footers.size();
    }

    /** Header, data and footer rows (the load-more row not counted). */
    public int getItemCount() {
        return headers.size() + items.size() + footers.size();
    }

    public int getDataCount() {
        return items.size();
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public T getData(int index) {
        return getItem(index);
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public <ID> int findPosition(ID id) {
        for (int i = 0; i < items.size(); i++) {
            if (matchesId(items.get(i), id)) {
                return i;
            }
        }
        return -1;
    }

    public void setItem(int index, T item) {
        items.set(index, item);
        // A data index becomes an adapter position by adding the header count. Example: 2 headers,
        // index 0 is row 2.
        adapter.notifyItemChanged(index + getHeaderCount());
    }

    public void insertData(T item, int index) {
        boolean had = hasFooter();
        items.add(index, item);
        adapter.notifyItemInserted(index + getHeaderCount());
        // Inserting the first item can make the load-more row appear, and footerChanged then
        // refreshes the list.
        footerChanged(had);
    }

    public void removeData(int index) {
        boolean had = hasFooter();
        items.remove(index);
        adapter.notifyItemRemoved(index + getHeaderCount());
        footerChanged(had);
    }

    public void clearData() {
        // Paging state is kept, so the next load continues from nextPage.
        items.clear();
        adapter.notifyDataSetChanged();
    }

    /** Rebinds the row at an adapter position (headers included) with payload (bindPayloads). */
    public void notifyPayload(int position, Object payload) {
        // Takes an adapter position: add getHeaderCount to a data index.
        adapter.notifyItemChanged(position, payload);
    }

    public void notifyItemChanged(int position, Object payload) {
        adapter.notifyItemChanged(position, payload);
    }

    public void notifyAllItems(Object payload) {
        // Data rows only; headers and footers are not rebound.
        adapter.notifyItemRangeChanged(getHeaderCount(), items.size(), payload);
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    private static void setVisible(View view, boolean visible) {
        // A layout may lack one of the state views, and findViewById then gave null.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // ---- holders ----

    /** A row's views; made by createViewHolder, set up once in initViews. */
    public abstract class ViewHolder {
        public View itemView;
        RecyclerView.ViewHolder rvHolder;

        public void initViews(View itemView) {
        }

        /** Called when the row's view is attached to the list's window. */
        protected void onAttached() {
        }

        /** The row's adapter position, header included. */
        public int getPosition() {
            // NO_POSITION when the row is not in the adapter, e.g. while it is being removed.
            return rvHolder.getAdapterPosition();
        }

        /** The row's data index, or RecyclerView.NO_POSITION. */
        public int getItemPosition() {
            int pos = rvHolder.getAdapterPosition();
            // Header rows give negative values and footer rows values of getDataCount or more.
            // Example: 2 headers, adapter row 1 gives -1.
            return pos == RecyclerView.NO_POSITION ? pos : pos - getHeaderCount();
        }
    }

    /** A row that shows one value of type X (a data item, a header or a footer). */
    public abstract class TypedViewHolder<X> extends ViewHolder {
        /**
         * Section index of the last bind. The default bindPayloads rebinds with it.
         */
        int boundIndex;

        /** position: the index among the data items (or among the headers / footers). */
        protected void bindData(X item, int position, int dataCount) {
            bindData(item);
        }

        protected void bindData(X item) {
        }

        protected void bindPayloads(X item, int position, int dataCount, List<Object> payloads) {
            bindPayloads(item, payloads);
        }

        /** By default a payload rebinds the whole row. */
        protected void bindPayloads(X item, List<Object> payloads) {
            bindData(item, boundIndex, getDataCount());
        }
    }

    /** A data row. */
    public class ItemViewHolder extends TypedViewHolder<T> {
    }

    /** A header row. */
    public class HeaderViewHolder extends TypedViewHolder<H> {
    }

    /** A footer row. */
    public class FooterViewHolder extends TypedViewHolder<F> {
    }

    private static final class RowHolder extends RecyclerView.ViewHolder {
        final BaseListAdapter<?, ?, ?>.ViewHolder holder; // null for the footer row

        RowHolder(View view, BaseListAdapter<?, ?, ?>.ViewHolder holder) {
            super(view);
            this.holder = holder;
        }
    }

    private final class ListAdapter extends RecyclerView.Adapter<RowHolder> {

        @Override
        public int getItemCount() {
            // One more row for the load-more row, after the footers.
            return BaseListAdapter.this.getItemCount() + (hasFooter() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // The position right after the last footer is the load-more row. It exists only while
            // hasFooter holds.
            return position == BaseListAdapter.this.getItemCount() ? FOOTER_TYPE : BaseListAdapter.this.getItemViewType(position);
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == FOOTER_TYPE) {
                // Each new footer row replaces footerView, so updateFooter affects only the last
                // one made.
                footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.core_list_footer, parent, false);
                if (footerView instanceof PullToRefreshLoadingBar) {
                    ((PullToRefreshLoadingBar) footerView).setRetryInterface(bar -> retryLoad());
                }
                return new RowHolder(footerView, null);
            }
            // registerLayouts runs once, when the first non-footer row is created. An unregistered
            // view type gives layout 0, and inflating it fails.
            if (layouts == null) {
                layouts = new SparseIntArray();
                registerLayouts(layouts);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(layouts.get(viewType), parent, false);
            ViewHolder holder = BaseListAdapter.this.createViewHolder(viewType);
            RowHolder row = new RowHolder(view, holder);
            // Set before initViews, so initViews and later getPosition can use them.
            holder.itemView = view;
            holder.rvHolder = row;
            holder.initViews(view);
            return row;
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder row, int position) {
            onBindViewHolder(row, position, Collections.emptyList());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(@NonNull RowHolder row, int position, @NonNull List<Object> payloads) {
            if (row.holder == null) {
                // The load-more row has no subclass holder. Binding it only refreshes its loading,
                // retry or end look.
                updateFooter();
                return;
            }
            int hc = headers.size();
            Object value;
            int index;
            // index is relative to the row's own section: header, data or footer index.
            if (position < hc) {
                value = headers.get(position);
                index = position;
            } else if (position < hc + items.size()) {
                value = items.get(position - hc);
                index = position - hc;
            } else {
                value = footers.get(position - hc - items.size());
                index = position - hc - items.size();
            }
            // Holds only if createViewHolder returned a TypedViewHolder of the row's section.
            // Otherwise bindData gets a value of another type.
            TypedViewHolder<Object> holder = (TypedViewHolder<Object>) row.holder;
            holder.boundIndex = index;
            if (payloads.isEmpty()) {
                holder.bindData(value, index, items.size());
            } else {
                holder.bindPayloads(value, index, items.size(), payloads);
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RowHolder row) {
            if (row.holder != null) {
                row.holder.onAttached();
            }
        }
    }
}
