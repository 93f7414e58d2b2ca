/*
 * Base RecyclerView holder for home page modules, with a static factory that maps a view type
 * number to a concrete holder subclass. A holder is created, given its module via
 * setHomePageItemData, and then bound by the subclass's onBindView. Clicks on items or headers
 * build a Router navigation that carries module parameters, then send a click event through
 * BeaconWrapper. Exposure reporting works in two steps that share per-item flags.
 * reportExposedData re-arms isCanReportExposedEvent on the module's items, and
 * reportHomePageDataInfo sends one OnView event for each armed item and clears its flag.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.feature.homepage.adapter.HomePageItemData;
import com.tencent.wecomic.feature.homepage.data.bean.HeaderInfo;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ReportInfo;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.urirouter.core.Router;
import com.tencent.wecomic.urirouter.core.RouteCallback;
import com.tencent.wecomic.urirouter.core.RouteRequest;

import java.util.HashMap;
import java.util.List;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * Keys for the parameter map passed to Router on item and header clicks.
     */
    public static final String MODULE_ID = "module_id";
    public static final String MOD_ID = "mod_id";
    public static final String MODULE_TITLE = "module_title";
    public static final String MODULE_POS = "module_pos";

    /**
     * Extra keys added only for header clicks, taken from the HeaderInfo.
     */
    public static final String SEE_ALL_MOD_ID = "see_all_mod_id";
    public static final String SEE_ALL_PAGE_NAME = "see_all_page_name";

    /**
     * Created lazily by getOnCompleteListener and then reused for every route this holder starts.
     */
    private RouteCallback mOnCompleteListener;

    /**
     * Module data for the current bind. Every click and report method dereferences it, so it must
     * be set before any of them runs, or a NullPointerException follows.
     */
    private HomePageItemData<T> mHomePageItemData;

    /**
     * Passes a null parent, so the inflated root gets no LayoutParams. That is why several
     * subclasses create params in onBindView when getLayoutParams() is null.
     */
    public BaseViewHolder(Context context, int layoutId) {
        this(context, null, layoutId);
    }

    public BaseViewHolder(Context context, ViewGroup parent, int layoutId) {
        // Inflates with attachToRoot false because RecyclerView attaches item views itself. A
        // non-null parent lets the layout's own root params apply.
        super(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Deprecated
    public static BaseViewHolder getViewHolder(Context context, int viewType) {
        // Any view type without a case, for example 12, falls through and the caller gets null.
        BaseViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new BannerViewHolder(context);
                break;
            case 2:
                holder = new MiniBannerViewHolder(context);
                break;
            case 3:
                holder = new ThreeTabViewHolder(context);
                break;
            case 4:
                holder = new TwoSquareImageViewHolder(context);
                break;
            case 5:
                holder = new ThreeVerticalImageViewHolder(context);
                break;
            case 6:
                holder = new TwoHorizontalImageViewHolder(context);
                break;
            case 7:
                holder = new LargeImageViewHolder(context);
                break;
            case 8:
                holder = new RankListViewHolder(context);
                break;
            case 9:
            // Types 9, 10 and 11 share one holder class.
            case 10:
            case 11:
                holder = new RecyclerViewHolder(context);
                break;
            case 15:
                holder = new CountdownClockViewHolder(context);
                break;
            case 14:
                holder = new AdvertisementViewHolder(context);
                break;
            case 13:
                holder = new HistoryViewHolder(context);
                break;
            case 100:
                holder = new CommonNetErrorViewHolder(context);
                break;
            case 200:
                holder = new CommonHeaderViewHolder(context);
                break;
        }
        return holder;
    }

    /**
     * Same mapping as the deprecated overload, but it passes the parent on so layout params from
     * the XML are kept.
     */
    public static BaseViewHolder getViewHolder(Context context, ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case 1:
                holder = new BannerViewHolder(context, parent);
                break;
            case 2:
                holder = new MiniBannerViewHolder(context, parent);
                break;
            case 3:
                holder = new ThreeTabViewHolder(context, parent);
                break;
            case 4:
                holder = new TwoSquareImageViewHolder(context, parent);
                break;
            case 5:
                holder = new ThreeVerticalImageViewHolder(context, parent);
                break;
            case 6:
                holder = new TwoHorizontalImageViewHolder(context, parent);
                break;
            case 7:
                holder = new LargeImageViewHolder(context, parent);
                break;
            case 8:
                holder = new RankListViewHolder(context, parent);
                break;
            case 9:
            case 10:
            case 11:
                holder = new RecyclerViewHolder(context, parent);
                break;
            case 15:
                holder = new CountdownClockViewHolder(context, parent);
                break;
            case 14:
                holder = new AdvertisementViewHolder(context, parent);
                break;
            case 13:
                holder = new HistoryViewHolder(context, parent);
                break;
            case 100:
                holder = new CommonNetErrorViewHolder(context, parent);
                break;
            case 200:
                holder = new CommonHeaderViewHolder(context, parent);
                break;
        }
        return holder;
    }

    /**
     * Subclasses look up their views here and fill them from getHomePageItemData(). It runs on
     * each bind, so state from a previous item must be overwritten.
     */
    public abstract void onBindView();

    /**
     * @param visibility true: 可见； false: 不可见
     */
    public void onHolderVisibleChanged(boolean visibility) {
    }

    /**
     * moduleId and modulePosition are turned into strings. modId and moduleTitle go in as they are
     * and may be null, which HashMap accepts.
     */
    private HashMap<String, String> getItemClickedParamsMap() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(MODULE_ID, String.valueOf(mHomePageItemData.moduleId));
        paramsMap.put(MOD_ID, mHomePageItemData.modId);
        paramsMap.put(MODULE_TITLE, mHomePageItemData.moduleTitle);
        paramsMap.put(MODULE_POS, String.valueOf(mHomePageItemData.modulePosition));
        return paramsMap;
    }

    /**
     * The item click keys plus the header's see-all mod id and page name.
     */
    private HashMap<String, String> getHeaderClickedParamsMap(HeaderInfo headerInfo) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(MODULE_ID, String.valueOf(mHomePageItemData.moduleId));
        paramsMap.put(MOD_ID, mHomePageItemData.modId);
        paramsMap.put(MODULE_TITLE, mHomePageItemData.moduleTitle);
        paramsMap.put(MODULE_POS, String.valueOf(mHomePageItemData.modulePosition));
        paramsMap.put(SEE_ALL_MOD_ID, headerInfo.seeAllModId);
        paramsMap.put(SEE_ALL_PAGE_NAME, headerInfo.seeAllPageName);
        return paramsMap;
    }

    /**
     * Navigates to the item's linkUrl with the module parameters. The click report runs after
     * start() returns and does not wait for the route callback.
     */
    public void onItemClicked(HomePageDataInfo homePageDataInfo, int index) {
        Router router = new Router(itemView.getContext(), homePageDataInfo.linkUrl);
        router.setMode(1);
        router.setNeedLogin(false);
        router.setParams(getItemClickedParamsMap());
        router.setCallback(getOnCompleteListener()).start();
        reportItemClicked(homePageDataInfo, index);
    }

    public void onHeaderClicked(HeaderInfo headerInfo) {
        // Links that the refresh handler accepts refresh a module in place instead of opening a
        // page. Either way, the button id is reported below.
        if (HomeModuleRefreshEventHandler.shouldHandler(headerInfo.linkUrl)) {
            new HomeModuleRefreshEventHandler().refreshModule(headerInfo.linkUrl);
        } else {
            Router router = new Router(itemView.getContext(), headerInfo.linkUrl);
            router.setMode(1);
            router.setNeedLogin(false);
            router.setParams(getHeaderClickedParamsMap(headerInfo));
            router.setCallback(getOnCompleteListener()).start();
        }
        reportOnPageClickedEvent(headerInfo.buttonId);
    }

    /**
     * A single callback per holder. Success is ignored, and only error 501 shows a toast, using
     * the application instance so it does not depend on the item view's context.
     */
    private RouteCallback getOnCompleteListener() {
        if (mOnCompleteListener == null) {
            mOnCompleteListener = new RouteCallback() {
                @Override
                public void onSuccess(RouteRequest request) {
                }

                @Override
                public void onError(RouteRequest request, int err) {
                    // 501: 网络不可用
                    if (err == 501) {
                        Toast.makeText(WeComicsApp.getInstance(),
                                R.string.network_down, Toast.LENGTH_SHORT).show();
                    }
                }
            };
        }
        return mOnCompleteListener;
    }

    /**
     * Captures the info and index at bind time, so a later click reports the position the item had
     * when it was bound.
     */
    public Runnable getOnClickedRunnable(HomePageDataInfo homePageDataInfo, int index) {
        return () -> onItemClicked(homePageDataInfo, index);
    }

    public HomePageItemData<T> getHomePageItemData() {
        return mHomePageItemData;
    }

    public void setHomePageItemData(HomePageItemData<T> homePageItemData) {
        this.mHomePageItemData = homePageItemData;
    }

    /**
     * Clicks on holders of types 13, 14, 15 and 100 are never reported.
     */
    private boolean isSpecialItemType(int itemType) {
        return itemType == 15
                || itemType == 13
                || itemType == 14
                || itemType == 100;
    }

    /**
     * Type 3 clicks are reported as page clicks that use the tab title as the button id.
     */
    private boolean isThreeTabStyeItem(int itemType) {
        return itemType == 3;
    }

    /**
     * Example: reportInfo with itemType "comic" and itemId 42 gives item_id "42" and item_url
     * null. Without reportInfo, item_type is null and item_id is "0". session_id reuses modId, and
     * ext2 becomes "style" plus styleType, for example "style2".
     */
    private void reportOnClickContentEvent(HomePageDataInfo homePageDataInfo, int itemSeq) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("page_id", "HomePage");
        paramsMap.put("mod_id", getHomePageItemData().modId);
        paramsMap.put("mod_title", getHomePageItemData().moduleTitle);
        paramsMap.put("mod_seq", String.valueOf(getHomePageItemData().modulePosition));
        // 上报
        paramsMap.put("item_type", homePageDataInfo.reportInfo != null ? homePageDataInfo.reportInfo.itemType : null);
        paramsMap.put("item_id", String.valueOf(homePageDataInfo.reportInfo != null ? homePageDataInfo.reportInfo.itemId : 0L));
        paramsMap.put("item_url", (homePageDataInfo.reportInfo == null || "comic".equals(homePageDataInfo.reportInfo.itemType))
                ? null : homePageDataInfo.linkUrl);
        paramsMap.put("item_seq", String.valueOf(itemSeq));
        paramsMap.put("session_id", getHomePageItemData().modId);
        paramsMap.put("ext1", homePageDataInfo.reportInfo != null ? homePageDataInfo.reportInfo.ext1 : "");
        paramsMap.put("ext2", "style" + getHomePageItemData().styleType);
        BeaconWrapper.trackEventWithParams("OnClick", paramsMap);
    }

    private void reportOnPageClickedEvent(String buttonId) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("page_id", "HomePage");
        paramsMap.put("mod_id", getHomePageItemData().modId);
        paramsMap.put("mod_title", getHomePageItemData().moduleTitle);
        paramsMap.put("mod_seq", String.valueOf(getHomePageItemData().modulePosition));
        paramsMap.put("button_id", buttonId);
        BeaconWrapper.trackEventWithParams("OnPageClick", paramsMap);
    }

    // 上报粒度到单条item
    private void reportItemClicked(HomePageDataInfo homePageDataInfo, int itemSeq) {
        // The type checked is the module's view type, not the clicked item's.
        if (isSpecialItemType(getHomePageItemData().homePageItemViewType)) {
            return;
        }

        if (isThreeTabStyeItem(getHomePageItemData().homePageItemViewType)) {
            reportOnPageClickedEvent(homePageDataInfo.viewInfo.title);
        } else {
            reportOnClickContentEvent(homePageDataInfo, itemSeq);
        }
    }

    /**
     * Runs only once per set of isShouldResetReport. The flag is cleared first, so later calls do
     * nothing until the data sets it again.
     */
    public void reportExposedData() {
        if (!getHomePageItemData().isShouldResetReport) {
            return;
        }
        // 还原数据
        getHomePageItemData().isShouldResetReport = false;

        // List modules arm every item and their direct children, one level deep. A single
        // HomePageDataInfo arms only itself. Any other data type arms nothing.
        if (getHomePageItemData().data instanceof List) {
            List<HomePageDataInfo> homePageDataInfoList = (List<HomePageDataInfo>) getHomePageItemData().data;
            for (HomePageDataInfo homePageDataInfo : homePageDataInfoList) {
                if (homePageDataInfo.reportInfo != null) {
                    homePageDataInfo.reportInfo.isCanReportExposedEvent = true;
                }

                if (homePageDataInfo.childrenDataInfoList != null) {
                    for (HomePageDataInfo childInfo : homePageDataInfo.childrenDataInfoList) {
                        if (childInfo.reportInfo != null) {
                            childInfo.reportInfo.isCanReportExposedEvent = true;
                        }
                    }
                }
            }

        } else if (getHomePageItemData().data instanceof HomePageDataInfo) {
            HomePageDataInfo homePageDataInfo = (HomePageDataInfo) getHomePageItemData().data;
            if (homePageDataInfo.reportInfo != null) {
                homePageDataInfo.reportInfo.isCanReportExposedEvent = true;
            }
        }
    }

    /**
     * Sends OnView only for an armed item and disarms it first. Example: after reportExposedData
     * arms item 0, the first call sends and the second returns early until the next re-arm. The
     * fields are built as in reportOnClickContentEvent.
     */
    protected void reportHomePageDataInfo(HomePageDataInfo homePageDataInfo, int itemSeq) {
        if (homePageDataInfo == null
                || homePageDataInfo.reportInfo == null
                || !homePageDataInfo.reportInfo.isCanReportExposedEvent) {
            return;
        }
        // 还原数据
        homePageDataInfo.reportInfo.isCanReportExposedEvent = false;
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("page_id", "HomePage");
        paramsMap.put("mod_id", getHomePageItemData().modId);
        paramsMap.put("mod_title", getHomePageItemData().moduleTitle);
        paramsMap.put("mod_seq", String.valueOf(getHomePageItemData().modulePosition));
        paramsMap.put("item_type", homePageDataInfo.reportInfo != null ? homePageDataInfo.reportInfo.itemType : null);
        paramsMap.put("item_id", String.valueOf(homePageDataInfo.reportInfo != null ? homePageDataInfo.reportInfo.itemId : 0L));
        paramsMap.put("item_url", (homePageDataInfo.reportInfo == null || "comic".equals(homePageDataInfo.reportInfo.itemType))
                ? null : homePageDataInfo.linkUrl);
        paramsMap.put("item_seq", String.valueOf(itemSeq));
        paramsMap.put("session_id", getHomePageItemData().modId);
        paramsMap.put("ext1", homePageDataInfo.reportInfo != null ? homePageDataInfo.reportInfo.ext1 : "");
        paramsMap.put("ext2", "style" + getHomePageItemData().styleType);
        BeaconWrapper.trackEventWithParams("OnView", paramsMap);
    }
}
