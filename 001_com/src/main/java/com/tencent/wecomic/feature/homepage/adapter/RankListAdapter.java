/*
 * Binds each banner page to a ranking card: a title plus a nested vertical list of at most five
 * child entries, rendered by RankListItemAdapter. On every bind, the page title is copied into
 * each shown child's reportInfo.ext1, and a ReportInfo is created where one is missing. The nested
 * list's adapter, layout manager, spacing and touch listener are set up once per holder. A
 * recycled holder only has its child data swapped. Taps on child rows are resolved to the child
 * bean through the nested adapter and passed, with the row position, to the OnItemClickListener.
 */
package com.tencent.wecomic.feature.homepage.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.custom.decoration.SpaceItemDecoration2;
import com.youth.banner.adapter.BannerAdapter;
import com.tencent.wecomic.custom.recyclerview.RecyclerItemClickListener;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ReportInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ViewInfo;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.List;

public class RankListAdapter extends BannerAdapter<HomePageDataInfo, RankListAdapter.RankListHolder> {
    /**
     * Read when a click happens, not captured at bind time, so replacing it also affects holders
     * already set up; when null, clicks are dropped.
     */
    public OnItemClickListener mOnItemClickListener;

    public RankListAdapter(List<HomePageDataInfo> datas, OnItemClickListener listener) {
        super(datas);
        this.mOnItemClickListener = listener;
    }

    /**
     * Caps the list at its first five entries, e.g. 8 children give indices 0 to 4 and 3 children
     * give all 3; a null list comes back as null. subList returns a view backed by the original
     * list, not a copy.
     */
    private List<HomePageDataInfo> getItemDataList(List<HomePageDataInfo> list) {
        if (list != null && list.size() > 5) {
            return list.subList(0, 5);
        }
        return list;
    }


    /**
     * Mutates the beans in place, so ext1 stays on the shared data objects after this bind; a null
     * title is written as null.
     */
    private void setUpExt1Text(List<HomePageDataInfo> list, String ext1) {
        if (list != null) {
            for (HomePageDataInfo homepageDataInfo : list) {
                if (homepageDataInfo.reportInfo == null) {
                    homepageDataInfo.reportInfo = new ReportInfo();
                }
                homepageDataInfo.reportInfo.ext1 = ext1;
            }
        }
    }

    @Override
    public void onBindView(RankListHolder holder, HomePageDataInfo bean, int position, int realPosition) {
        String title = null;
        if (bean.viewInfo != null) {
            title = bean.viewInfo.title;
        }
        // The trimmed list is computed and tagged on every bind, including the recycled-holder
        // branch below.
        List<HomePageDataInfo> list = getItemDataList(bean.childrenDataInfoList);
        setUpExt1Text(list, title);
        holder.mTitleView.setText(title);
        // A null adapter marks a fresh holder. Setup must run only once, because addItemDecoration
        // and addOnItemTouchListener accumulate: repeating them would stack spacing and fire each
        // click more than once.
        if (holder.mRecyclerView.getAdapter() == null) {
            RankListItemAdapter adapter = new RankListItemAdapter(list);
            holder.mRecyclerView.setAdapter(adapter);
            holder.mRecyclerView.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext(), LinearLayoutManager.VERTICAL, false));
            holder.mRecyclerView.addItemDecoration(new SpaceItemDecoration2(ScreenUtils.dpToPx(12), 0));
            holder.mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(holder.mRecyclerView) {
                @Override
                public void onItemClick(RecyclerView.ViewHolder e) {
                    int position = e.getAdapterPosition();
                    // Reads through the current adapter rather than the bind-time list, so a
                    // recycled holder reports the data set by setDatas; getItemData yields null
                    // for an out-of-range position such as NO_POSITION (-1).
                    HomePageDataInfo dataInfo = ((RankListItemAdapter) holder.mRecyclerView.getAdapter()).getItemData(position);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onRankItemClicked(dataInfo, position);
                    }
                }

                @Override
                public void onLongClick(RecyclerView.ViewHolder e) {

                }
            });
        } else {
            ((RankListItemAdapter) holder.mRecyclerView.getAdapter()).setDatas(getItemDataList(bean.childrenDataInfoList));
        }
    }

    @Override
    public RankListHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout params from the XML root are not applied; the next
        // line sets match-parent in both directions so the page fills its container.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rank_list, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new RankListHolder(view);
    }

    public static class RankListHolder extends RecyclerView.ViewHolder {
        private TextView mTitleView;
        private RecyclerView mRecyclerView;

        public RankListHolder(View itemView) {
            super(itemView);
            mTitleView = (TextView) itemView.findViewById(R.id.title);
            mRecyclerView = (RecyclerView) itemView.findViewById(R.id.item_recyclerview);
        }
    }

    public interface OnItemClickListener {
        void onRankItemClicked(HomePageDataInfo dataInfo, int position);
    }
}
