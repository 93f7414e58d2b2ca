/*
 * Turns the locally stored reading history into a home page module and refreshes that module when
 * bound. onBindView works on an RxJava IO thread: it pulls history from the server for a signed-in
 * user who has no local data file, then posts a HistoryRefreshEvent on the main thread.
 * loadLocalHistory reads the history list and maps each UserSession through getHomePageDataInfo
 * into one card entry. Module id, title, position and mod id come from the bound item data, so
 * that data must be set before loadLocalHistory runs.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.view.ViewGroup;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ReadHistoryManager;
import com.tencent.wecomic.UserSession;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageModuleData;
import com.tencent.wecomic.feature.homepage.data.bean.ReportInfo;
import com.tencent.wecomic.feature.homepage.data.bean.ViewInfo;
import com.tencent.wecomic.event.HistoryRefreshEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HistoryViewHolder extends BaseViewHolder<List<HomePageDataInfo>> {
    /**
     * Target of the module's "see all" button.
     */
    private static String HISTORY_LINK = "wecomics://page/history";
    /**
     * Card link format, filled with the comic id and then the chapter id; for example, comic 12
     * and chapter 345 give params {"comic_id":12,"chapter_id":345}.
     */
    private static String READ_LINK = "wecomics://page/comic/read?params={\"comic_id\":%d,\"chapter_id\":%d}";
    /**
     * Static, so it holds the module id of the most recently bound history holder and is shared
     * across all instances.
     */
    public static int sHistoryModuleId;

    public HistoryViewHolder(Context context) {
        this(context, null);
    }

    public HistoryViewHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.empty_layout);
    }

    /**
     * Builds one card from a session. Title and horizontal cover come from the session's account
     * comic info, and the subtitle formats the read chapter's sequence number against the latest
     * one. The link opens the reader at the read chapter, and the report info tags the card as a
     * comic by its id.
     */
    private HomePageDataInfo getHomePageDataInfo(UserSession userSession) {
        HomePageDataInfo data = new HomePageDataInfo();
        data.viewInfo = new ViewInfo();
        ComicListResponse2.ComicInfo comicInfo = userSession.userAccount;
        data.viewInfo.title = comicInfo.title;
        data.viewInfo.imageUrl = comicInfo.horizontalCoverUrl;
        data.viewInfo.subTitle = itemView.getContext().getString(
                R.string.fmt_rd_history, userSession.userProfile.chapterSeqno, comicInfo.latedSeqno);
        data.linkUrl = String.format(READ_LINK, comicInfo.comicId, userSession.userProfile.chapterId);
        data.reportInfo = new ReportInfo();
        data.reportInfo.itemType = "comic";
        data.reportInfo.itemId = comicInfo.comicId;
        return data;
    }

    public HomePageModuleData loadLocalHistory() {
        // An empty history gives a module with an empty data list, not a null one.
        ArrayList<UserSession> sessionList = WeComicsApp.getInstance().getUserSession().getHistories();
        int dataSize = sessionList.size();

        HomePageModuleData moduleDataBean = new HomePageModuleData();
        moduleDataBean.moduleId = getHomePageItemData().moduleId;
        moduleDataBean.title = getHomePageItemData().moduleTitle;
        moduleDataBean.position = getHomePageItemData().modulePosition;
        moduleDataBean.styleType = 13;
        moduleDataBean.modId = getHomePageItemData().modId;

        // The button fields point to the full history page.
        moduleDataBean.buttonId = "see_all";
        moduleDataBean.buttonTitle = itemView.getContext().getString(R.string.see_all);
        moduleDataBean.link_url = HISTORY_LINK;

        // Sized up front to the history count; cards keep the history list's order.
        moduleDataBean.dataList = new ArrayList<>(dataSize);
        for (UserSession session : sessionList) {
            moduleDataBean.dataList.add(getHomePageDataInfo(session));
        }
        return moduleDataBean;
    }

    @Override
    public void onBindView() {
        // Set on every bind, before the asynchronous work starts.
        sHistoryModuleId = getHomePageItemData().moduleId;
        Observable.create(
                emitter -> {
                    // No current user means a guest, and guests never trigger a server fetch.
                    boolean isGuestUser = (WeComicsApp.getInstance().getCurrentUser() == null);
                    ReadHistoryManager userSession = WeComicsApp.getInstance().getUserSession();
                    // fetchFromServer is called inside the emitter on the IO thread, so onNext
                    // fires only after that call returns.
                    if (!isGuestUser && !userSession.hasDataFile()) {
                        WeComicsApp.getInstance().getUserSession().fetchFromServer();
                    }
                    emitter.onNext(getHomePageItemData());
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(homePageItemData -> EventBus.getDefault().post(new HistoryRefreshEvent()));
    }

}
