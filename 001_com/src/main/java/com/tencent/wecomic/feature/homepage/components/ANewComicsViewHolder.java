/*
 * Shows one home-page module: a title above a horizontal list of new comics, each with a
 * reservation button. The constructor wires an item delegate and spacing decoration (subclasses
 * may swap both) into an inner MultiTypeAdapter, and onBindView fills it with the module's title
 * and list. Subscribing goes through a login check, a network check, the local push setting, then
 * the server push state before the subscribe API is called, while unsubscribing calls the cancel
 * API directly. The button's state picks the click action, and state 3 is set while a request
 * runs. reportExposedData posts a view event, and the listener reports the module plus each item
 * in the visible range.
 */
package com.tencent.wecomic.feature.homepage.components;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.feature.homepage.adapter.HomePageItemData;
import com.tencent.wecomic.feature.homepage.components.itemtype.ANewComicsItemType;
import com.tencent.wecomic.feature.homepage.data.api.HomePageService;
import com.tencent.wecomic.feature.homepage.data.bean.HomePageDataInfo;
import com.tencent.wecomic.feature.homepage.view.NewComicRecyclerView;
import com.tencent.wecomic.feature.homepage.view.SubscribeButton;
import com.tencent.wecomic.net.utils.OnHttpCallback;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.push.bean.PushState;
import com.tencent.wecomic.setting.api.PushStateService;
import com.tencent.wecomic.thirdparty.EventBuilder;
import com.tencent.wecomic.thirdparty.FirebasePushManager;
import com.tencent.wecomic.util2.ScreenUtils;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.utils.ToastUtils;

import app.config.Logger;
import com.tencent.lib.multi.MultiTypeAdapter;
import com.tencent.lib.multi.adapter.SimpleItemDelegate;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ANewComicsViewHolder extends BaseViewHolder<List<HomePageDataInfo>> {
  
  private static final String TAG = "ANewComicsViewHolder";
  /**
   * One service instance per holder, shared by the subscribe and cancel calls.
   */
  protected final HomePageService mHomePageApis = RetrofitManager.getInstance().createService(HomePageService.class);
  private final NewComicRecyclerView mRecyclerView;
  private final TextView mTvTitle;
  protected final MultiTypeAdapter<HomePageDataInfo> mAdapter = new MultiTypeAdapter<>();
  
  public ANewComicsViewHolder(ViewGroup parent) {
    this(parent.getContext(), parent, R.layout.item_home_new_comics_appointment_a);
  }
  
  public ANewComicsViewHolder(Context context, ViewGroup parent, int layoutId) {
    super(context, parent, layoutId);
    // getItemType is a virtual call made from the constructor, so a subclass override runs before
    // the subclass's own fields are set up.
    final SimpleItemDelegate<HomePageDataInfo> itemType = getItemType();
    itemType.bind(this);
    mAdapter.addItemType(itemType);
    mRecyclerView = itemView.findViewById(R.id.rv_home_module_new_comics_appointment);
    mRecyclerView.addItemDecoration(getItemSpace());
    mRecyclerView.setAdapter(mAdapter);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setNestedScrollingEnabled(true);
    // The listener gets an inclusive range; with start 0 and end 2 it reports the items at data
    // indices 0 to 2 as positions 1, 2 and 3. Both ends must be valid indices into data.
    mRecyclerView.setReportOnViewEventListener((start, end) -> {
      final HomePageItemData<List<HomePageDataInfo>> homePageItemData = getHomePageItemData();
      if (homePageItemData == null) {
        return;
      }
      // Naming super skips this class's override below, which would post another view event on top
      // of reporting the module.
      super.reportExposedData();
      for (int i = start; i <= end; i++) {
        reportHomePageDataInfo(homePageItemData.data.get(i), i + 1);
      }
    });
    mTvTitle = itemView.findViewById(R.id.tv_home_module_new_comics_appointment_title);
  }
  
  protected RecyclerView.ItemDecoration getItemSpace() {
    return new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Falls back to position 0 when no layout manager is attached, which gives the 18dp
        // leading margin.
        final int position = parent.getLayoutManager() != null ? parent.getLayoutManager().getPosition(view) : 0;
        // The first item gets 18dp on its left and every later item gets 9dp, and only the last
        // item gets 18dp on its right; for 3 items, the left margins are 18, 9, 9 and the right
        // margins are 0, 0, 18.
        outRect.left = (position == 0) ? ScreenUtils.dpToPx(18.0F) : ScreenUtils.dpToPx(9.0F);
        outRect.right = (mAdapter.getItemCount() - 1 == position) ? ScreenUtils.dpToPx(18.0F) : 0;
      }
    };
  }
  
  protected SimpleItemDelegate<HomePageDataInfo> getItemType() {
    return new ANewComicsItemType();
  }
  
  @Override
  public void onBindView() {
    final HomePageItemData<List<HomePageDataInfo>> homePageItemData = getHomePageItemData();
    if (homePageItemData == null) {
      return;
    }
    mTvTitle.setText(homePageItemData.moduleTitle);
    mAdapter.setDatas(homePageItemData.data);
  }
  
  @Keep
  protected void onClickChildItem(View view, HomePageDataInfo data, int position) {
    onItemClicked(data, position + 1);
  }
  
  @Keep
  protected void onClickSubscribe(View view, final HomePageDataInfo info, int position) {
    
    // The clicked view must be a SubscribeButton, or the cast throws.
    final SubscribeButton btn = (SubscribeButton) view;
    final int comicId = info.newComicInfo.comicId;
    // State 0 subscribes, 1 unsubscribes and 2 opens the comic; any other state, including the
    // in-flight 3, makes the click do nothing.
    switch (btn.getState()) {
      case 0:
        handleSubscribe(btn, info, comicId);
        break;
      case 1:
        handleUnSubscribe(btn, comicId);
        break;
      case 2:
        onClickChildItem(view, info, position);
        break;
    }
  }
  
  private void handleSubscribe(final SubscribeButton btn, final HomePageDataInfo info, final int comicId) {
    // 1为预约，2为取消预约
    EventBuilder.event("OnPageClick")
      .addParam("page_id", "HomePage")
      .addParam("mod_id", String.valueOf(10010015))
      .addParam("mod_name", "buttontools")
      .addParam("button_id", "reservation")
      .addParam("ext1", String.valueOf(1))
      .send();
      
    // The click event is sent before this check, so clicks rejected for login, network or push
    // reasons are still counted.
    if (!WeComicsApp.getInstance().isLoggedIn()) {
      EventBus.getDefault().post("tologin");
      return;
    }
    if (!AppUtils.isNetworkAvailable(btn.getContext())) {
      ToastUtils.show(btn.getContext(), R.string.network_down);
      return;
    }
    
    // 是否打开本地push功能
    final FirebasePushManager pushSettings = FirebasePushManager.getInstance(btn.getContext());
    final boolean isLocalPushEnable = pushSettings.getPushStatus() == 2;
    Logger.d(TAG, "===>本地端push开关：" + isLocalPushEnable);
    // When local push is off, the comic is posted on EventBus and no subscribe request is made.
    if (!isLocalPushEnable) {
      EventBus.getDefault().post(info);
      return;
    }
    
    // 是否打开服务端push功能
    RetrofitManager.getInstance().createService(PushStateService.class).getPushState()
      .compose(SchedulerProviders.applySchedulers())
      .subscribe(new OnHttpCallback<PushState>() {
        
        @Override
        protected void onStart() {
          // Runs before the push-state request; the button stays in state 3 through the nested
          // subscribe call too, because that callback has no onStart.
          btn.setState(3);
        }
        
        @Override
        protected void onSuccess(PushState response) {
          final boolean isServerPushEnable = response.state.isNotificationEnable();
          Logger.d(TAG, "===>服务端push开关：" + isServerPushEnable);
          // Only when the server also allows notifications does the subscribe request go out;
          // otherwise the button returns to 0 and the comic is posted on EventBus, as in the
          // local-push case.
          if (isServerPushEnable) {
            mHomePageApis.subscribeNewComic(comicId)
              .compose(SchedulerProviders.applySchedulers())
              .subscribe(new OnHttpCallback() {
              
              @Override
              protected void onSuccess(Object data) {
                Logger.e("===>", "订阅新作成功");
                btn.setState(1);
                EventBuilder.event("OnReservation")
                                    .addParam("page_id", "HomePage")
                                    .addParam("mod_id", String.valueOf(10010015))
                                    .addParam("mod_name", "buttontools")
                                    .addParam("item_type", "comic")
                                    .addParam("item_id", String.valueOf(comicId))
                                    .addParam("button_id", "reservation")
                                    .addParam("ext1", String.valueOf(1))
                                    .send();
                // A subscribed comic is a favourite: event 2 tells the app's favourite watchers
                // (detail page, reader, library) the comic's new state.
                WeComicsApp.getInstance().getNetClient().sendEvent(2, (long) comicId, true);
              }
              
              @Override
              protected void onFailure(String errMsg) {
                Logger.e("===>订阅新作失败：", errMsg);
                // A failed subscribe puts the button back to 0 so the user can try again.
                btn.setState(0);
                ToastUtils.show(btn.getContext(), R.string.network_down);
              }
            });
          } else {
            btn.setState(0);
            EventBus.getDefault().post(info);
          }
        }
    
        @Override
        protected void onFailure(String errMsg) {
          Logger.e(TAG, "===> 获取服务端push开关状态失败：" + errMsg);
          btn.setState(0);
          ToastUtils.show(btn.getContext(), R.string.network_down);
        }
      });

  }
  
  private void handleUnSubscribe(final SubscribeButton btn, final int comicId) {
    // 1为预约，2为取消预约
    EventBuilder.event("OnPageClick")
      .addParam("page_id", "HomePage")
      .addParam("mod_id", String.valueOf(10010015))
      .addParam("mod_name", "buttontools")
      .addParam("button_id", "reservation")
      .addParam("ext1", String.valueOf(2))
      .send();
    // Unsubscribing needs no login or push checks, only a network connection, and it shows a
    // different network error string.
    if (!AppUtils.isNetworkAvailable(btn.getContext())) {
      ToastUtils.show(btn.getContext(), R.string.unipay_network_error_5);
      return;
    }
    mHomePageApis.cancelSubscribeNewComic(comicId)
      .compose(SchedulerProviders.applySchedulers())
      .subscribe(new OnHttpCallback() {
    
      @Override
      protected void onStart() {
        btn.setState(3);
      }
    
      @Override
      protected void onSuccess(Object data) {
        btn.setState(0);
        EventBuilder.event("OnReservation")
        .addParam("page_id", "HomePage")
        .addParam("mod_id", String.valueOf(10010015))
        .addParam("mod_name", "buttontools")
        .addParam("item_type", "comic")
        .addParam("item_id", String.valueOf(comicId))
        .addParam("button_id", "reservation")
        .addParam("ext1", String.valueOf(2))
        .send();
        // Sends the same favourite event as a subscribe, but with false.
        WeComicsApp.getInstance().getNetClient().sendEvent(2, (long) comicId, false);
      }

      @Override
      protected void onFailure(String errMsg) {
        // A failed cancel puts the button back to 1, still subscribed, with no toast.
        btn.setState(1);
      }
    });
  }
  
  @Override
  public void reportExposedData() {
    super.reportExposedData();
    mRecyclerView.postOnViewEvent();
  }
}
