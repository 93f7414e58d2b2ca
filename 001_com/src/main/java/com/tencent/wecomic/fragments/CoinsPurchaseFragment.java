/*
 * Shows the signed-in user's coin purchase history as a paged list inside the records screen.
 * onFindViews builds a PurchaseList adapter over the shared loading-list layout, adds per-row
 * insets and starts loading. Each page is fetched synchronously by loadPage from an HTTP endpoint
 * keyed by page number. Rows are bound by PurchaseItemHolder. After every data change,
 * onDataChanged calls notifyParentTab, which tells a hosting CoinsRecordsFragment that tab 0 is
 * ready so it can report exposure.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.comic.data.PurchaseRecordResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;

public class CoinsPurchaseFragment extends BaseFragment {
    private int topPadding;
    private int leftPadding;
    private int rightPadding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Insets are read once here, before onFindViews uses them in the item decoration; the side
        // insets are twice the 8dp dimension.
        topPadding = getDimension(R.dimen.dimen_2dp);
        leftPadding = getDimension(R.dimen.dimen_8dp) * 2;
        rightPadding = getDimension(R.dimen.dimen_8dp) * 2;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.include_base_loading_data_list;
    }

    @Override
    protected void onFindViews(View root) {
        PurchaseList purchaseList = new PurchaseList(this, root);
        purchaseList.getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every row gets the same top and side insets and no bottom inset, so the gap
                // between two rows comes only from the top inset of the lower row.
                outRect.set(leftPadding, topPadding, rightPadding, 0);
            }
        });
        // Loading starts only after the decoration is attached, so the first rows are already laid
        // out with their insets.
        purchaseList.startLoading();
    }

    private void notifyParentTab(PurchaseList p, boolean force) {
        // The tab is ready after a successful load, or when rows from earlier pages are shown.
        if (force || p.getDataCount() > 0) {
            Fragment parent = getParentFragment();
            // Any other parent, or none, is ignored, so the fragment also works outside the
            // records screen; the tab index is fixed at 0 because this list is the first page
            // there.
            if (parent instanceof CoinsRecordsFragment) {
                ((CoinsRecordsFragment) parent).onTabReady(0);
            }
        }
    }

    class PurchaseList extends BaseListAdapter<Void, PurchaseRecordResponse.PurchaseRecord, Void> {
        PurchaseList(Fragment fragment, View container) {
            super(fragment, container);
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            layouts.put(0, R.layout.item_coins_purchase);
        }

        @Override
        protected ArrayList<PurchaseRecordResponse.PurchaseRecord> loadPage(int page, int pageSize) {
            // With no signed-in user, an empty list is returned and no request is made.
            if (WeComicsApp.getInstance().getCurrentUser() == null) {
                return new ArrayList<>();
            }
            RequestBuilder requestBuilder = new RequestBuilder();
            // The page number goes into the URL path; pageSize is not sent.
            requestBuilder.setUrl("v1/Pay/coinsbuy/getList/page/" + page);
            requestBuilder.setHeaders(CommonHeaders.getInstance());
            HttpCall httpCall = requestBuilder.build();

            ResponseParser responseParser = new ResponseParser(httpCall.execute2());
            Object response = responseParser.parse();
            // If the parser yields anything other than a String body, the method skips to the
            // final null return.
            if (response instanceof String) {
                String responseStr = (String) response;
                if (Logger.debugEnabled) {
                    CoinsPurchaseFragment.this.logI("Resp(v1/Pay/coinsbuy/getList) = " + responseStr);
                }
                PurchaseRecordResponse rec = ServerResponse.fromJson2(responseStr, PurchaseRecordResponse.class);
                // Only a parsed body with errorCode 2 is taken as data; a body that fails to parse
                // or carries any other code also ends in the null return.
                if (rec != null && rec.errorCode == 2) {
                    // The page limit is updated on every successful page, before the records are
                    // handed back to the adapter.
                    if (rec.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }
                    return rec.records;
                }
            }
            return null;
        }

        @Override
        protected ViewHolder createViewHolder(int viewType) {
            return new PurchaseItemHolder();
        }

        @Override
        protected void onDataChanged(int addedCount, boolean success) {
            // The load's success flag is passed as force, so a failed page still marks the tab
            // ready when rows from earlier pages exist.
            notifyParentTab(PurchaseList.this, success);
        }

        private class PurchaseItemHolder extends ItemViewHolder {
            private TextView nameView;
            private TextView timeView;
            private TextView countView;

            @Override
            protected void bindData(PurchaseRecordResponse.PurchaseRecord item, int position, int viewType) {
                // microPrice holds millionths of the currency unit, so 1990000 becomes 1.99 before
                // formatting.
                float price = item.microPrice / 1000000f;
                String str = AppUtils.formatDecimals(price);
                nameView.setText(CoinsPurchaseFragment.this.getStringSafe(R.string.fmt_purchase_coins_price, str, item.currency));
                timeView.setText(AppUtils.formatDateTime(item.createTime));
                // The count shown adds bought and bonus coins, so 100 bought plus 20 present coins
                // displays as 120.
                countView.setText(CoinsPurchaseFragment.this.getStringSafe(R.string.fmt_purchase_coins, AppUtils.formatNumber(item.coins + item.presentCoins)));
            }

            @Override
            public void initViews(View view) {
                nameView = view.findViewById(R.id.tv_transaction_name);
                timeView = view.findViewById(R.id.tv_transaction_time);
                countView = view.findViewById(R.id.tv_transaction_count);
                View fgItemLayout = view.findViewById(R.id.v_fg_item_layout);
                fgItemLayout.setClickable(true);
            }
        }
    }
}
