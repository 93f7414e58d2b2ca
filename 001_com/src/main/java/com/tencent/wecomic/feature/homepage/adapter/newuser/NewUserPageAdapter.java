/*
 * Feeds a RecyclerView from one flat list of NewUserItemData rows, and each row's integer
 * itemViewType picks its holder through BaseViewHolder.getViewHolder. Callers build the list with
 * the add methods. Only the loading, retry and section-retry methods notify the view; the
 * login-tips, recommend, limit-free, up-and-down and countdown adds change the list silently, so
 * the caller must refresh afterwards. The transient rows (login tips 1, section retry 7, full
 * retry 8, loading 9) are removed only when they sit at index 0.
 */
package com.tencent.wecomic.feature.homepage.adapter.newuser;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.detail.bean.Comic;
import com.tencent.wecomic.feature.homepage.components.newuser.BaseViewHolder;
import com.tencent.wecomic.feature.homepage.components.newuser.NewUserItemData;

import java.util.ArrayList;
import java.util.List;

public class NewUserPageAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private List<NewUserItemData> mDataList = new ArrayList<>();

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return BaseViewHolder.getViewHolder(parent.getContext(), parent, viewType);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        NewUserItemData data = mDataList.get(position);
        holder.setNewUserItemData(data);
        holder.onBindView();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type stored in each row is what onCreateViewHolder receives, so every row's
        // holder is chosen by its data.
        return mDataList.get(position).itemViewType;
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * 添加登录提示
     */
    public void addLoginTipsData() {
        mDataList.add(new NewUserItemData(1));
    }

    /**
     * 添加推荐阅读
     */
    public void addRecommendReadData(List<Comic> comics, int sectionId) {
        if (comics == null) {
            return;
        }

        // A type-2 header row goes first, then one type-3 row per pair of comics, and every row is
        // appended at the end.
        mDataList.add(new NewUserItemData(2));
        // 添加推荐阅读内容，每行两本
        for (int i = 0; i < comics.size(); i += 2) {
            Comic left = comics.get(i);
            Comic right = null;
            // Pairs comics two at a time; with 5 comics, i is 0, 2 and 4, so the rows get pos 1, 3
            // and 5, and the last row holds only comic 5 because i equals size - 1.
            if (i < comics.size() - 1) {
                right = comics.get(i + 1);
            }
            mDataList.add(getRecommendReadLine(i + 1, sectionId, left, right));
        }
    }

    /**
     * pos is the one-based index of the left comic; the list holds one or two comics, and right is
     * left out when it is null.
     */
    private NewUserItemData getRecommendReadLine(int pos, int sectionId,
            Comic left, Comic right) {
        List<Comic> comics = new ArrayList<>();
        comics.add(left);
        if (right != null) {
            comics.add(right);
        }
        return new NewUserItemData<List<Comic>>(
                3, pos,
                "10010020",
                2, sectionId, comics);
    }

    /**
     * 添加限免漫画模块数据
     */
    public void addLimitFreeData(List<Comic> comics, int curPagPos, int sectionId) {
        if (comics == null) {
            return;
        }

        // Inserts at curPagPos + i so the comics keep their order from curPagPos on; with
        // curPagPos 3 and two comics, they land at indices 3 and 4 with pos 3 and 4. curPagPos
        // must lie between 0 and the list size, or ArrayList.add throws.
        for (int i = 0; i < comics.size(); i++) {
            Comic comic = comics.get(i);
            int pos = i + curPagPos;
            mDataList.add(pos, new NewUserItemData<>(4, pos,
                    "10010019", 1,
                    sectionId, comic));
        }
    }

    public void addUpAndDownData(int pos, boolean showUpAndDown) {
        // pos must lie between 0 and the list size; the view is not notified.
        mDataList.add(pos, new NewUserItemData<>(6, showUpAndDown));
    }

    /**
     * 添加倒计时数据
     */
    public void addDownTimeData(long downTime) {
        // 倒计时数据放在列表最前面
        mDataList.add(0, new NewUserItemData<>(5, downTime));
    }

    /**
     * 添加加载中数据
     */
    public void addLoadingData() {
        mDataList.add(new NewUserItemData(9));
        notifyDataSetChanged();
    }

    /**
     * 添加重试模块
     */
    public void addRetryData() {
        // Clears every row, so the full retry row becomes the only item.
        mDataList.clear();
        mDataList.add(new NewUserItemData(8));
        notifyDataSetChanged();
    }

    /**
     * 添加楼层重试模块
     */
    public void addSectionRetryData() {
        // An empty list, or one that only shows loading, is replaced by the full retry row; if a
        // full retry row is already first, nothing changes; otherwise a section retry row is put
        // on top.
        if (mDataList.isEmpty()
                || mDataList.get(0).itemViewType == 9) {
            addRetryData();
        } else if (mDataList.get(0).itemViewType != 8) {
            mDataList.add(0, new NewUserItemData(7));
            notifyItemInserted(0);
        }
    }

    /**
     * 移除加载中数据
     */
    public void removeLoadingData() {
        if (!mDataList.isEmpty() && mDataList.get(0).itemViewType == 9) {
            mDataList.remove(0);
            notifyItemRemoved(0);
        }
    }

    public void removeLoginTipsData() {
        if (!mDataList.isEmpty() && mDataList.get(0).itemViewType == 1) {
            mDataList.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * 移除重试模块
     */
    public void removeRetryData() {
        if (!mDataList.isEmpty() && mDataList.get(0).itemViewType == 8) {
            mDataList.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * 移除楼层重试模块
     */
    public void removeSectionRetryData() {
        if (!mDataList.isEmpty() && mDataList.get(0).itemViewType == 7) {
            mDataList.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * 移除指定范围的数据
     */
    public void removeData(int start, int count) {
        // Removes from the highest index down so the lower indices stay valid; with start 2 and
        // count 3, it removes 4, 3, then 2. Every index must exist in the list.
        for (int i = start + count - 1; i >= start; i--) {
            mDataList.remove(i);
        }
        notifyItemRangeRemoved(start, count);
    }

    private boolean isValidPosition(int position) {
        return mDataList != null && !mDataList.isEmpty()
                && position >= 0 && position < mDataList.size();
    }

    public NewUserItemData getItem(int position) {
        if (isValidPosition(position)) {
            return mDataList.get(position);
        }
        return null;
    }

    /**
     * Returns the first type-6 row; when there is none it returns 0, the same value as a row found
     * at index 0.
     */
    public int getUpAndDownItemPos() {
        if (mDataList != null) {
            for (int i = 0; i < mDataList.size(); i++) {
                if (mDataList.get(i).itemViewType == 6) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Returns -1 when no countdown row exists, unlike getUpAndDownItemPos.
     */
    public int getDownTimeItemPos() {
        if (mDataList != null) {
            for (int i = 0; i < mDataList.size(); i++) {
                if (mDataList.get(i).itemViewType == 5) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Clears hasReported on every row so each row can report its exposure again after the page is
     * shown once more.
     */
    public void onPageVisible() {
        if (mDataList == null) {
            return;
        }

        for (NewUserItemData data : mDataList) {
            data.hasReported = false;
        }
    }
}
