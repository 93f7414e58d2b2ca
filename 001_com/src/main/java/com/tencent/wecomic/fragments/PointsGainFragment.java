/*
 * Shows a paged list of the signed-in user's gained points. Each row shows the record title, when
 * the points expire, when they were recorded and the point count. The inner PointsGainList adapter
 * fetches each page from the server, sets a page limit from the response, and reports through
 * onDataChanged. The fragment then marks tab 0 ready in an enclosing PointRecordsFragment. The
 * insets computed in onCreate feed the item decoration added in onFindViews, so onCreate has to
 * run first.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.comic.data.ExpiringRecordResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;

public class PointsGainFragment extends BaseFragment {

    private int topInset;
    private int leftInset;
    private int rightInset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each row gets a 2dp top gap and side gaps of twice the 8dp dimension, e.g. 16dp left and
        // right. The bottom gap is 0, so rows are separated only by the next row's top gap.
        topInset = getDimension(R.dimen.dimen_2dp);
        leftInset = getDimension(R.dimen.dimen_8dp) * 2;
        rightInset = getDimension(R.dimen.dimen_8dp) * 2;
    }

    @Override
    protected void onFindViews(View contentView) {
        PointsGainList adapter = new PointsGainList(this, contentView);
        adapter.getRecyclerView().addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.set(leftInset, topInset, rightInset, 0);
            }
        });
        adapter.startLoading();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.include_base_loading_data_list;
    }

    private void notifyParent(PointsGainList adapter, boolean success) {
        // The tab is marked ready when this load succeeded or earlier pages already filled the
        // list. A failed later page does not hold back a tab that has rows, while a failed first
        // load with no data leaves it unmarked.
        if (success || adapter.getDataCount() > 0) { // Adapter has data
            Fragment fragment = getParentFragment();
            // Only a PointRecordsFragment parent is notified. Under any other parent the signal is
            // skipped.
            if (fragment instanceof PointRecordsFragment) {
                ((PointRecordsFragment) fragment).markTabReady(0);
            }
        }
    }

    class PointsGainList extends BaseListAdapter<Void, ExpiringRecordResponse.ExpiringRecord, Void> {

        PointsGainList(Fragment dependFragment, View contentView) {
            super(dependFragment, contentView);
        }

        @Override
        protected void registerLayouts(SparseIntArray array) {
            // A single view type, 0, maps to the gained-points row layout, and createViewHolder
            // ignores viewType to match.
            array.put(0, R.layout.item_points_gain);
        }

        @Override
        protected ArrayList<ExpiringRecordResponse.ExpiringRecord> loadPage(int page, int pageSize) {
            // Signed-out users get an empty list with no network call. This differs from the
            // failures below, which return null.
            if (WeComicsApp.getInstance().getCurrentUser() == null) {
                return new ArrayList<>();
            }

            RequestBuilder rb = new RequestBuilder();
            // The page number is appended to the path. pageSize is not sent.
            rb.setUrl("v3/Point/getGainList/page/" + page);
            rb.setHeaders(CommonHeaders.getInstance());
            HttpCall call = rb.build();
            ResponseParser rp = new ResponseParser(call.execute2());
            Object obj = rp.parse();
            if (obj instanceof String) {
                String result = (String) obj;
                if (Logger.DEBUG) PointsGainFragment.this.logI("Resp(v3/Point/getGainList) = " + result);
                ExpiringRecordResponse response = ServerResponse.fromJson2(result, ExpiringRecordResponse.class);
                // Only errorCode 2 is accepted. Any other code, a null parse or a non-string parse
                // result all reach the final return null.
                if (response != null && response.errorCode == 2) {
                    // hasNextPage picks the page limit: 0 while the server reports more pages,
                    // Integer.MAX_VALUE once it reports the last one.
                    if (response.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }
                    return response.records;
                }
            }
            return null;
        }

        @Override
        protected BaseListAdapter<Void, ExpiringRecordResponse.ExpiringRecord, Void>.ViewHolder createViewHolder(int viewType ) {
            return new PointsGainHolder();
        }

        @Override
        protected void onDataChanged(int addNum, boolean success) {
            // Only success and the adapter's current data count decide the parent signal; addNum
            // is not used.
            notifyParent(this, success);
        }

        private class PointsGainHolder extends BaseListAdapter<Void, ExpiringRecordResponse.ExpiringRecord, Void>.ItemViewHolder {

            private TextView nameView;
            private TextView expireTimeView;
            private TextView transactionTimeView;
            private TextView countView;

            @Override
            protected void bindData(ExpiringRecordResponse.ExpiringRecord record, int position, int viewType) {
                nameView.setText(record.title);
                // The expiry time is wrapped in its own format string, while the record time below
                // is shown bare.
                expireTimeView.setText(PointsGainFragment.this.getStringSafe(R.string.fmt_expire_at, AppUtils.formatDateTime(record.expireAtTime)));
                transactionTimeView.setText(AppUtils.formatDateTime(record.recordTime));
                // The point count is formatted with AppUtils.formatNumber and then placed into the
                // purchase-points format string.
                countView.setText(PointsGainFragment.this.getStringSafe(R.string.fmt_purchase_points, AppUtils.formatNumber(record.point)));
            }

            @Override
            public void initViews(View root) {
                nameView = root.findViewById(R.id.tv_transaction_name);
                expireTimeView = root.findViewById(R.id.tv_exp_time);
                transactionTimeView = root.findViewById(R.id.tv_transaction_time);
                countView = root.findViewById(R.id.tv_transaction_count);
                View tv = root.findViewById(R.id.v_fg_item_layout); tv.setClickable(true); // block onClick
            }
        }
    }
}
