/*
 * Shows the signed-in user's coin spending history as a paged list inside a parent records screen.
 * onCreate works out the row spacing, and onFindViews builds the adapter, gives every row that
 * spacing and starts the first load. For each page index the adapter's loadPage fetches a page of
 * orders over HTTP, parses the JSON and sets the page limit from the server's hasNextPage flag.
 * Each row's title comes from the order's own description, a batch-purchase format or a
 * single-chapter format. After each data change the parent CoinsRecordsFragment is told that tab
 * index 1 is ready.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.comic.data.OrderListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.util2.AppUtils;

import java.util.ArrayList;

public class CoinsConsumeFragment extends BaseFragment {

    private int paddingTop;
    private int paddingLeft;
    private int paddingRight;

    @Override
    protected int getLayoutResource() {
        return R.layout.include_base_loading_data_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Top spacing is the 2dp dimension, and each side gets twice the 8dp dimension, so rows
        // are inset more at the sides than between each other.
        paddingTop = getDimension(R.dimen.dimen_2dp);
        paddingLeft = getDimension(R.dimen.dimen_8dp) * 2;
        paddingRight = getDimension(R.dimen.dimen_8dp) * 2;
    }

    @Override
    protected void onFindViews(View mainView) {
        CoinsConsumeList list = new CoinsConsumeList(this, mainView);
        list.getRecyclerView().addItemDecoration(
                new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        // The bottom offset is zero, so the gap between two rows is just the next
                        // row's top offset; the first row also gets the top offset.
                        outRect.set(paddingLeft, paddingTop, paddingRight, 0);
                    }
                }
        );
        list.startLoading();
    }

    private void notifyParentLoaded(CoinsConsumeList list, boolean succeeded) {
        // A failed load still marks the tab ready when earlier pages already put rows in the list;
        // the parent is left waiting only when the load failed and the list is empty.
        if (succeeded || list.getItemCount() > 0) {
            Fragment parent = getParentFragment();
            if (parent instanceof CoinsRecordsFragment) {
                CoinsRecordsFragment fragment = (CoinsRecordsFragment) parent;
                fragment.onTabReady(1); // 通知父 Fragment 第2个 Tab 已经加载完毕
            }
        }
    }

    class CoinsConsumeList extends BaseListAdapter<Void, OrderListResponse.OrderItem, Void> {

        CoinsConsumeList(Fragment fragment, View base) {
            super(fragment, base);
        }

        @Override
        protected void onDataChanged(int addedCount, boolean succeeded) {
            // The count of added rows is not used; only success and the current item count decide
            // whether the parent is notified.
            notifyParentLoaded(this, succeeded);
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            // Only one view type, 0, is registered, and createViewHolder ignores viewType, so
            // every row uses this layout.
            layouts.put(0, R.layout.item_coins_consume);
        }

        private class CoinsConsumeItemHolder extends BaseListAdapter<Void, OrderListResponse.OrderItem, Void>.ItemViewHolder {

            private TextView nameView;
            private TextView timeView;
            private TextView countView;

            @Override
            protected void bindData(OrderListResponse.OrderItem item, int position, int reqId) {
                // A non-empty consumeDesc always wins; otherwise type 2 fills the batch format
                // with chapterCount, and any other type uses seqNo, e.g. type 1 with seqNo 12
                // shows the single-purchase title for chapter number 12.
                if (!TextUtils.isEmpty(item.consumeDesc)) {
                    nameView.setText(item.consumeDesc);

                } else if (item.type == 2) {
                    nameView.setText(getStringSafe(R.string.fmt_purchase_batch_title,
                            item.chapterCount,
                            item.comicTitle
                    ));
                } else {
                    nameView.setText(getStringSafe(R.string.fmt_purchase_title,
                            item.seqNo,
                            item.comicTitle
                    ));
                }
                timeView.setText(AppUtils.formatDateTime(item.createTime));
                // The cost is formatted by AppUtils first, and the result is put into the
                // spent-coins string.
                countView.setText(getStringSafe(R.string.fmt_spent_coins, AppUtils.formatNumber(item.costCount)));
            }

            @Override
            public void initViews(View rootView) {
                nameView = rootView.findViewById(R.id.tv_transaction_name);
                timeView = rootView.findViewById(R.id.tv_transaction_time);
                countView = rootView.findViewById(R.id.tv_transaction_count);
                // The item layout is made clickable, but no click listener is attached to it here.
                rootView.findViewById(R.id.v_fg_item_layout).setClickable(true);
            }
        }

        @Override
        protected BaseListAdapter<Void, OrderListResponse.OrderItem, Void>.ViewHolder createViewHolder(int viewType) {
            return new CoinsConsumeItemHolder();
        }

        @Override
        protected ArrayList<OrderListResponse.OrderItem> loadPage(int pageIndex, int pageSize) {
            WeComicsApp app = WeComicsApp.getInstance();
            // With no signed-in user an empty list is returned and no request is sent.
            if (app.getCurrentUser() == null) {
                return new ArrayList<>();
            }

            RequestBuilder builder = new RequestBuilder();
            // The page index goes straight into the path, e.g. pageIndex 3 requests
            // ".../getOrderList/page/3".
            builder.setUrl("v1/Pay/android/getOrderList/page/" + pageIndex);
            builder.setHeaders(CommonHeaders.getInstance());
            HttpCall call = builder.build();

            Object result = new ResponseParser(call.execute2()).parse();
            if (result instanceof String) {
                String responseString = (String) result;
                if (Logger.DEBUG) {
                    logI("Resp(v1/Pay/android/getOrderList) = " + responseString);
                }
                OrderListResponse response = ServerResponse.fromJson2(responseString, OrderListResponse.class);
                // Only errorCode 2 is taken as a usable page; a non-String parse result,
                // unparsable JSON or any other code falls through to the null return.
                if (response != null && response.errorCode == 2) {

                    if (response.hasNextPage) {
                        setPageLimit(0);  // 0 表示继续
                    } else {
                        setPageLimit(Integer.MAX_VALUE);  // MAX_VALUE 表示停止
                    }
                    return response.orders;
                }
            }
            return null;
        }
    }
}
