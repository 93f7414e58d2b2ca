/*
 * Flattens the home page's server modules into one list of typed rows for a RecyclerView.
 * gethomePageItemDataList picks view types by styleType for each HomePageModuleData, checks the
 * minimum item count, optionally puts a title header first and splits the data into rows.
 * setAdapterData appends or rebuilds from those rows, and resetModuleData and
 * refreshHistoryItemData replace one module's rows in place. Binding, lookups by module id and
 * exposure reporting all read mDataList. Each module id is reported once until the exposure set is
 * cleared.
 */
package com.tencent.wecomic.feature.homepage.adapter;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.feature.homepage.components.BaseViewHolder;
import com.tencent.wecomic.feature.homepage.data.bean.HeaderInfo;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageModuleData;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class HomePageAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * One entry per adapter position. A module usually spans several consecutive entries, such as
     * a header followed by content rows, all with the same moduleId.
     */
    private List<HomePageItemData> mDataList;
    /**
     * Module ids already reported as exposed. getModuleIdSet creates it lazily, and it is cleared
     * only when setAdapterData runs with isLoadMore true.
     */
    private HashSet<Integer> mModuleIdSet;

    public HomePageAdapter() {
        mDataList = new ArrayList<>();
    }

    /**
     * True when the list is null or shorter than needDataSize. For example, threeTabModule passes
     * 3, so a two-item module yields no rows.
     */
    private boolean dataNotEnough(List<HomePageDataInfo> dataList, int needDataSize) {
        return dataList == null || dataList.size() < needDataSize;
    }

    /**
     * Copies the module's style, ids, title and position into the row so every row can be traced
     * to its module. Only the view type, startIndex and payload differ per row.
     */
    private <T> HomePageItemData getHomePageItemData(int homePageViewType, HomePageModuleData moduleData, int startIndex, T data) {
        return new HomePageItemData<>(homePageViewType, moduleData.styleType,
                moduleData.modId, moduleData.moduleId, moduleData.title,
                moduleData.position, startIndex, data);
    }


    private void addCommonHeader(List<HomePageItemData> list, HomePageModuleData moduleData, float TopMarginDp) {
        addCommonHeader(list, moduleData, TopMarginDp, list.size());
    }

    /**
     * Inserts a commonHeader row only when the module has a title. Its HeaderInfo gets the button
     * and see-all fields plus the top margin converted from dp to pixels, and header rows get
     * startIndex 0.
     */
    private void addCommonHeader(List<HomePageItemData> list, HomePageModuleData moduleData, float TopMarginDp, int position) {
        if (TextUtils.isEmpty(moduleData.title)) {
            return;
        }

        list.add(position, getHomePageItemData(HomePageItemViewType.commonHeader, moduleData, 0,
                new HeaderInfo(moduleData.title, moduleData.buttonId, moduleData.buttonTitle,
                        moduleData.link_url, moduleData.seeAllModId, moduleData.seeAllPageName, ScreenUtils.dpToPx(TopMarginDp))));
    }

    /**
     * The header goes in at position and the content at position + 1. With an empty title there is
     * no header, so the content goes in at position. The list is capped at 14 items,
     * sharing the backing list through subList.
     */
    private void addHistoryData(HomePageModuleData moduleData, int index, int position) {
        addCommonHeader(mDataList, moduleData, 14f, position);
        mDataList.add(TextUtils.isEmpty(moduleData.title) ? position : position + 1, getHomePageItemData(HomePageItemViewType.horizontalImageRecyclerView,
                moduleData, index, moduleData.dataList.size() <= 14 ? moduleData.dataList : moduleData.dataList.subList(0, 14)));
    }

    /**
     * Returns null when the module has fewer items than its style needs. A styleType with no case
     * here, such as advertisementModule, gives an empty list, which both callers treat like null.
     */
    @Nullable
    private List<HomePageItemData> gethomePageItemDataList(@NonNull HomePageModuleData moduleData, int startIndex) {
        List<HomePageDataInfo> dataList = moduleData.dataList;
        List<HomePageItemData> homePageItemDataList = new ArrayList<>();
        switch (moduleData.styleType) {
            case HomePageStyleType.bannerModule: {
                // 只要有数据就可以展示
                if (dataNotEnough(dataList, 1)) {
                    return null;
                }
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.banner, moduleData, startIndex, dataList));
                break;
            }
            case HomePageStyleType.miniBannerModule: {
                if (dataNotEnough(dataList, 1)) {
                    return null;
                }
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.miniBanner, moduleData, startIndex, dataList));
                break;
            }
            case HomePageStyleType.threeTabModule: {
                if (dataNotEnough(dataList, 3)) {
                    return null;
                }
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.threeTab, moduleData, startIndex, dataList));
                break;
            }
            case HomePageStyleType.twoLineTwoSquareImageModule: {
                if (dataNotEnough(dataList, 2)) {
                    return null;
                }
                addCommonHeader(homePageItemDataList, moduleData, 12);
                // 模块里面的数据是一行两个的排列展示，所以要控制一下展示的数量
                for (int i = 0; i * 2 + 1 < moduleData.dataList.size(); i++) {
                    // Only full pairs become rows. With 5 items, i runs 0 and 1, giving items 0-1
                    // and 2-3 at startIndex and startIndex + 2, and item 4 is not shown. The float
                    // is cast back to the same integer.
                    float adapterPos = i * 2 + startIndex;
                    // Each row holds a subList view backed by moduleData.dataList, not a copy.
                    int dataIndex = i * 2;
                    homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.twoSquareImage, moduleData,
                            (int) adapterPos, moduleData.dataList.subList(dataIndex, dataIndex + 2)));
                }
                break;
            }
            case HomePageStyleType.twoLineThreeVerticalImageModule: {
                if (dataNotEnough(dataList, 3)) {
                    return null;
                }
                addCommonHeader(homePageItemDataList, moduleData, 12);
                // Only full triples become rows. With 7 items, rows cover items 0-5 and item 6 is
                // not shown; row startIndex steps by 3.
                for (int i = 0; i * 3 + 2 < moduleData.dataList.size(); i++) {
                    float adapterPos = i * 3 + startIndex;
                    int dataIndex = i * 3;
                    homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.threeVerticalImage,
                            moduleData, (int) adapterPos, moduleData.dataList.subList(dataIndex, dataIndex + 3)));
                }
                break;
            }
            case HomePageStyleType.twoLineTwoHorizontalIMageModule: {
                if (dataNotEnough(dataList, 2)) {
                    return null;
                }
                addCommonHeader(homePageItemDataList, moduleData, 12);

                for (int i = 0; i * 2 + 1 < moduleData.dataList.size(); i++) {
                    float adapterPos = i * 2 + startIndex;
                    int dataIndex = i * 2;
                    homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.twoHorizontalImage,
                            moduleData, (int) adapterPos, moduleData.dataList.subList(dataIndex, dataIndex + 2)));
                }
                break;
            }
            case HomePageStyleType.oneAndThreeImageModule: {
                if (dataNotEnough(dataList, 4)) {
                    return null;
                }
                addCommonHeader(homePageItemDataList, moduleData, 11);
                // Item 0 becomes the large image at startIndex and items 1-3 a threeVerticalImage
                // row at startIndex + 1. Items past the fourth are unused.
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.oneLargeImage, moduleData,
                        startIndex, dataList.get(0)));
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.threeVerticalImage, moduleData,
                        startIndex + 1, moduleData.dataList.subList(1, 4)));
                break;
            }
            case HomePageStyleType.rankListModule: {
                if (dataNotEnough(dataList, 1)) {
                    return null;
                }
                addCommonHeader(homePageItemDataList, moduleData, 7.5f);
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.rankList, moduleData, startIndex, dataList));
                break;
            }
            case HomePageStyleType.historyModule: {
                // No data check and a null payload; refreshHistoryItemData finds this placeholder
                // and inserts the history rows after it.
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.history, moduleData, startIndex, null));
                break;
            }
            case HomePageStyleType.horizontalImageScrollModule: {
                if (dataNotEnough(dataList, 3)) {
                    return null;
                }

                addCommonHeader(homePageItemDataList, moduleData, 14);
                // Scroll styles keep the whole list in one row instead of splitting it.
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.horizontalImageRecyclerView,
                        moduleData, startIndex, dataList));
                break;
            }
            case HomePageStyleType.squareImageScrollModule: {
                if (dataNotEnough(dataList, 3)) {
                    return null;
                }

                addCommonHeader(homePageItemDataList, moduleData, 12);
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.squareImageRecyclerView,
                        moduleData, startIndex, dataList));
                break;
            }
            case HomePageStyleType.verticalImageScrollModule: {
                if (dataNotEnough(dataList, 3)) {
                    return null;
                }

                addCommonHeader(homePageItemDataList, moduleData, 12);
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.verticalImageRecyclerView,
                        moduleData, startIndex, dataList));
                break;
            }
            case HomePageStyleType.countdownClockModule: {
                // Null data and no minimum count. Later lookups find this row by its view type.
                homePageItemDataList.add(getHomePageItemData(HomePageItemViewType.countdownClock,
                        moduleData, startIndex, null));
                break;
            }
        }

        return homePageItemDataList;
    }

    /**
     * A null or empty batch changes nothing and sends no notification. With isLoadMore true, rows
     * and the exposure set are cleared and everything is re-notified. Otherwise, new rows are
     * appended and announced as a range inserted at the old count.
     */
    public void setAdapterData(@Nullable List<HomePageModuleData> moduleDataList, boolean isLoadMore) {
        if (moduleDataList == null || moduleDataList.isEmpty()) {
            return;
        }

        if (isLoadMore) {
            mDataList.clear();
            getModuleIdSet().clear();
        }

        // Read after the optional clear, so a rebuild starts from 0 and skips the continuation
        // check.
        int itemCount = mDataList.size();
        int dataStartIndex = 1;

        // When the batch continues the last row's module, numbering carries on. If that row holds
        // a list of 3 items, dataStartIndex becomes 4; otherwise it becomes 2. Every module in the
        // batch gets this value.
        if (itemCount != 0 && mDataList.get(itemCount - 1).moduleId == moduleDataList.get(0).moduleId) {
            dataStartIndex = mDataList.get(itemCount - 1).data instanceof List
                    ? ((List) mDataList.get(itemCount - 1).data).size() + 1 : 2;
        }

        for (HomePageModuleData data : moduleDataList) {
            List<HomePageItemData> dataList = gethomePageItemDataList(data, dataStartIndex);
            if (dataList == null || dataList.isEmpty()) {
                continue;
            }

            mDataList.addAll(dataList);
        }

        if (isLoadMore) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(itemCount, mDataList.size() - itemCount);
        }
    }

    /**
     * Replaces all rows with one commonNetError row whose module fields are zero or null. The
     * exposure set is untouched.
     */
    public void setNetErrorRetryData() {
        mDataList.clear();
        mDataList.add(new HomePageItemData<>(HomePageItemViewType.commonNetError, 0, null, 0, null, 0, 0, null));

        notifyDataSetChanged();
    }

    /**
     * Rebuilds one module's rows with startIndex 1 and swaps them in at startPosition; positions
     * of 0 or less are ignored. The rebuilt row count decides how many existing rows are removed.
     */
    public void resetModuleData(@NonNull HomePageModuleData moduleData, int startPosition) {
        if (startPosition <= 0) {
            return;
        }

        List<HomePageItemData> dataList = gethomePageItemDataList(moduleData, 1);
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        // Removing from the highest index down keeps lower indices valid: startPosition 5 with
        // three rows removes 7, then 6, then 5.
        for (int index = dataList.size() - 1; index >= 0; index--) {
            mDataList.remove(startPosition + index);
        }
        mDataList.addAll(startPosition, dataList);
        notifyItemRangeChanged(startPosition, dataList.size());
    }

    /**
     * Removes only the first countdownClock row, if any, and sends no change notification.
     */
    public void removeCountdownClockData() {
        if (mDataList == null) {
            return;
        }
        for (int i = 0; i < mDataList.size(); i++) {
            if (mDataList.get(i).homePageItemViewType == HomePageItemViewType.countdownClock) {
                mDataList.remove(i);
                return;
            }
        }
    }

    /**
     * Example: placeholder at 4, header at 5 and list at 6 gives startIndex 5, and rows 6 and 5
     * are removed (count 2). addHistoryData then puts a header at 5 and the list at 6, and rows
     * 5-6 are notified as changed.
     */
    public void refreshHistoryItemData(HomePageModuleData moduleData) {
        if (moduleData == null || mDataList == null) {
            return;
        }

        int startIndex = 0;
        int count = 0;
        for (int i = 0; i < mDataList.size(); i++) {
            HomePageItemData data = mDataList.get(i);
            if (data.moduleId != moduleData.moduleId) {
                continue;
            }
            // Rows of this module other than the placeholder are removed along with the next row
            // when it shares the moduleId, and each removal adds to count.
            if (data.homePageItemViewType != HomePageItemViewType.history) {
                if (i + 1 < mDataList.size() && mDataList.get(i + 1).moduleId == moduleData.moduleId) {
                    mDataList.remove(i + 1);
                    count++;
                }
                mDataList.remove(i);
                count++;
            } else {
                // With no placeholder row, startIndex stays 0 and new rows go to the top.
                startIndex = i + 1;
            }
        }

        // At least three history items are needed; otherwise the old rows are only removed.
        if (moduleData.dataList != null && moduleData.dataList.size() > 2) {
            addHistoryData(moduleData, 1, startIndex);
            if (count > 0) {
                notifyItemRangeChanged(startIndex, count);
            } else {
                // Nothing was removed, so one row is announced as inserted, or two when a title
                // adds a header.
                notifyItemRangeInserted(startIndex, TextUtils.isEmpty(moduleData.title) ? 1 : 2);
            }
        } else if (count > 0) {
            notifyItemRangeRemoved(startIndex, count);
        }
    }

    /**
     * The range is inclusive. The call is skipped when endPosition is not below the row count or
     * startPosition is negative. Checking by moduleId means a header and its content rows produce
     * one report.
     */
    public void reportModuleExposed(int startPosition, int endPosition) {
        if (mDataList == null || mDataList.size() <= endPosition || startPosition < 0) {
            return;
        }

        for (int i = startPosition; i <= endPosition; i++) {
            if (!moduleHadExposed(mDataList.get(i).moduleId)) {
                reportExposedModuleData(mDataList.get(i));
                getModuleIdSet().add(mDataList.get(i).moduleId);
            }
        }
    }

    /**
     * A set that was never created means nothing was reported yet.
     */
    private boolean moduleHadExposed(int moduleId) {
        return mModuleIdSet != null && mModuleIdSet.contains(moduleId);
    }

    private HashSet<Integer> getModuleIdSet() {
        if (mModuleIdSet == null) {
            mModuleIdSet = new HashSet<>();
        }

        return mModuleIdSet;
    }

    /**
     * Rows added after this call keep the default false.
     */
    public void onPageVisible() {
        if (mDataList == null) {
            return;
        }

        for (HomePageItemData data : mDataList) {
            data.isShouldResetReport = true;
        }
    }

    /**
     * Sends one OnPageMod event through BeaconWrapper with the page name, module id, title, and
     * module position as mod_seq.
     */
    private void reportExposedModuleData(HomePageItemData homePageItemData) {
        HashMap<String, String> reportMap = new HashMap<>();
        reportMap.put("page_id", "HomePage");
        reportMap.put("mod_id", homePageItemData.modId);
        reportMap.put("mod_title", homePageItemData.moduleTitle);
        reportMap.put("mod_seq", String.valueOf(homePageItemData.modulePosition));
        reportMap.put("ext2", String.valueOf(homePageItemData.styleType)); // ext2-styletype
        BeaconWrapper.trackEventWithParams("OnPageMod", reportMap);
    }

    /**
     * Returns the module's first row, or 0 when none matches, which looks the same as a match at
     * row 0.
     */
    public int getItemPositionByModuleId(int moduleId) {
        if (mDataList != null) {
            for (int i = 0; i < mDataList.size(); i++) {
                if (mDataList.get(i).moduleId == moduleId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Also returns 0 when no countdown row exists.
     */
    public int getCountdownClockItemPosition() {
        if (mDataList != null) {
            for (int i = 0; i < mDataList.size(); i++) {
                if (mDataList.get(i).homePageItemViewType == HomePageItemViewType.countdownClock) {
                    return i;
                }
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type from getItemViewType chooses the holder kind.
        return BaseViewHolder.getViewHolder(parent.getContext(), parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // The holder gets the whole row, including module fields and startIndex, before onBindView
        // runs.
        holder.setHomePageItemData(mDataList.get(position));
        holder.onBindView();
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mDataList.get(position).homePageItemViewType;
    }
}
