/*
 * Lists the points the user has spent, page by page, inside a padded `RecyclerView`.
 * `PointsSpentList` fetches each page from `v3/Point/getConsumeList/page/N` and parses it into
 * `UnlockTextRecord` items. After each load it calls `updateParentTab`, which marks tab 1 ready on
 * a parent `PointRecordsFragment`. Paddings are read in `onCreate` before `onFindViews` adds the
 * decoration that uses them.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UnlockTextRecordResponse;
import com.tencent.wecomic.comic.data.UnlockTextRecordResponse.UnlockTextRecord;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;

public class PointsSpentFragment extends BaseFragment {

    /**
     * Item insets in pixels from dimension resources. Left and right are twice the 8dp dimension,
     * so each side gets 16dp.
     */
    private int topPadding;
    private int leftPadding;
    private int rightPadding;

    @Override
    protected int getLayoutResource() {
        return R.layout.include_base_loading_data_list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topPadding = getDimension(R.dimen.dimen_2dp);
        leftPadding = getDimension(R.dimen.dimen_8dp) * 2;
        rightPadding = getDimension(R.dimen.dimen_8dp) * 2;
    }

    @Override
    protected void onFindViews(View contentView) {
        BaseListAdapter listAdapter = new PointsSpentList(this, contentView);
        // Every item gets the same top, left and right insets and no bottom inset. The gap between
        // rows is therefore `topPadding` alone.
        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.set(leftPadding, topPadding, rightPadding, 0);
            }
        };
        listAdapter.getRecyclerView().addItemDecoration(decoration);
        // Loading starts only after the decoration is added, so the first items are laid out with
        // their insets.
        listAdapter.startLoading();
    }

    /**
     * Skips marking when the load did not succeed and the list is still empty. In every other
     * case, tab 1 is marked ready, but only when the parent is a `PointRecordsFragment`.
     */
    private void updateParentTab(PointsSpentList listAdapter, boolean finished) {
        if (!finished && listAdapter.getItemCount() <= 0) {
            return;
        }
        Fragment pFragment = getParentFragment();
        if (pFragment instanceof PointRecordsFragment) {
            ((PointRecordsFragment) pFragment).markTabReady(1);
        }
    }

    @SuppressWarnings("ConstantConditions")
    class PointsSpentList extends BaseListAdapter<Void, UnlockTextRecord, Void> {

        PointsSpentList(Fragment fragment, View itemListView) {
            super(fragment, itemListView);
        }

        @Override
        protected void registerLayouts(SparseIntArray itemLayouts) {
            // A single layout is registered, under view type 0.
            itemLayouts.put(0, R.layout.item_points_spent);
        }

        @Override
        protected ArrayList<UnlockTextRecord> loadPage(int pageNo, int pageSize) {
            // With no current user, an empty list is returned without making a request.
            if (WeComicsApp.getInstance().getCurrentUser() == null) {
                return new ArrayList<>();
            }
            RequestBuilder builder = new RequestBuilder();
            // The page number goes in the URL path.
            builder.setUrl("v3/Point/getConsumeList/page/" + pageNo);
            builder.setHeaders(CommonHeaders.getInstance());

            HttpCall call = builder.build();
            ResponseParser parser = new ResponseParser(call.execute2());

            Object object = parser.parse();
            // Only a `String` parse result is handled. Any other result ends in the `null` return
            // below.
            if (object instanceof String) {
                String pointsResp = (String) object;
                if (Logger.enabled) {
                    PointsSpentFragment.this.logI("Resp(v3/Point/getConsumeList) = " + pointsResp);
                }
                UnlockTextRecordResponse response = ServerResponse.fromJson2(pointsResp, UnlockTextRecordResponse.class);
                // Here errorCode 2 marks success, as it does in `VerifyEmailFragment`.
                if (response != null && response.errorCode == 2) {
                    // The page limit tracks the reverse of hasNextPage: 0 while more pages exist,
                    // Integer.MAX_VALUE on the last page. BaseListAdapter reads these values.
                    if (response.hasNextPage) {
                        setPageLimit(0);
                    } else {
                        setPageLimit(Integer.MAX_VALUE);
                    }

                    return response.records;
                }
            }
            // `null` covers a failed request, an unparsable body, and any errorCode other than 2.
            return null;
        }

        @Override
        protected ViewHolder createViewHolder(int viewType) {
            // `viewType` is ignored because only type 0 is registered.
            return new PointsSpentViewHolder();
        }

        @Override
        protected void onDataChanged(int addedCount, boolean success) {
            // `success` is passed as `finished`, so an empty failed load leaves the parent tab
            // unmarked.
            updateParentTab(this, success);
        }

        private class PointsSpentViewHolder extends ItemViewHolder {

            private TextView nameText, nameText2, timeText, countText;

            @Override
            protected void bindData(UnlockTextRecord record, int position, int listId) {
                nameText.setText(record.title);
                nameText2.setText(record.unlockText);
                timeText.setText(AppUtils.formatDateTime(record.recordTime));
                // Puts the formatted point count into the `fmt_spent_points` string.
                countText.setText(PointsSpentFragment.this.getStringSafe(R.string.fmt_spent_points, AppUtils.formatNumber(record.point)));
            }

            @Override
            public void initViews(View itemView) {
                nameText = itemView.findViewById(R.id.tv_transaction_name);
                nameText2 = itemView.findViewById(R.id.tv_transaction_name2);
                timeText = itemView.findViewById(R.id.tv_transaction_time);
                countText = itemView.findViewById(R.id.tv_transaction_count);
                View bgView = itemView.findViewById(R.id.v_fg_item_layout);
                bgView.setClickable(true);
            }

        }

    }

}
