/*
 * Runs the unlock screen for one chapter, where the user pays with coins, with points (shell tab,
 * for finished non-vip chapters) or by watching a rewarded ad. onFindViews wires the views and
 * starts three loads: coin balance, first-purchase options and shell state. Each result arrives
 * through an EventManager watcher or onPostResult, updates shared flags and calls setupTabs2,
 * which redraws the badge, the tabs and the pay label from those flags. Purchases run as
 * background tasks or a Retrofit call, and the paying flag blocks overlapping purchases until a
 * result arrives.
 */
package com.tencent.wecomic.read;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mmkv.MMKV;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.ad.AdItem;
import com.tencent.wecomic.ad.RewardAdManager;
import com.tencent.wecomic.api.ComicApi;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.bean.UnlockResult;
import com.tencent.wecomic.comic.data.ChapterListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.ShellStateResponse;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.PointsFragment;
import com.tencent.wecomic.fragments.PurchaseChapterFragment;
import com.tencent.wecomic.fragments.RotateImageView;
import com.tencent.wecomic.fragments.SelectChaptersFragment;
import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.EventBuilder;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import androidx.transition.Slide;
import androidx.transition.Transition;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for the close, refresh, watch-ad, unlock-more, pay and both tab
 * views, so onClick dispatches on the view id. Event watchers are attached in
 * onRegisterEventWatchers and detached in onUnregisterEventWatchers with the same ids.
 */
public class ChapterUnlockFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the "_comic_id" argument, or -1 when that key is absent. It is sent as comic_id in
     * purchase requests and used as item_id and context_id in every analytics event.
     */
    private long comicId;
    /**
     * Parcel from "_chapter". Its comicId field is what gets sent as chapter_id, and its finished,
     * locked and vip flags decide which tabs, buttons and loads this screen uses. Nearly every
     * method dereferences it.
     */
    private ComicInfo chapter;
    private boolean latestChapter;
    /**
     * Both prices are copied once in onCreate: coinPrice from chapter.rank and pointPrice from
     * chapter.sortOrder. A price of 0 skips the insufficient-balance checks in onClick.
     */
    private int coinPrice;
    private int pointPrice;

    /**
     * 1 means the coin tab and 0 the shell/point tab. initTabs sets it to 1, and code that checks
     * only for 1 treats every other value as the point tab.
     */
    private int selectedTab = -1;
    private FrameLayout coinTab;
    private FrameLayout shellTab;
    private RotateImageView refreshButton;
    private TextView balanceText;
    private TextView payButton;
    private TextView unlockMoreView;
    private CheckBox autoPurchaseBox;
    private TextView watchAdButton;

    /**
     * Holds the last label applied by setPayButtonState. Because it starts at PAY_TYPE_PAY_NOW,
     * the first request for that state returns early and leaves the button text untouched.
     */
    private int payState = 1;
    /**
     * Last value passed to setStatusState. The initial 0 matches no STATE_ORIGIN constant, so the
     * first queryPurchases is not blocked by the in-flight check.
     */
    private int statusState = 0;

    /**
     * Built in onCreate from this instance's hash code, for example "ManuallyPurchaseQuery#1a2b".
     * Balance events carrying this tag are treated as replies to this fragment's own query.
     */
    private String queryTag;

    /* user's coins/points and whether balance loaded */

    private int coinBalance;
    private int pointBalance;
    /**
     * Set true only by event 211 and cleared by event 212 or a finished purchase. It gates
     * queryPurchases when reload is false, and gates the badge and the charge label in setupTabs2.
     */
    private boolean balanceLoaded;

    /* shell state request and result */

    private boolean shellRequesting;
    /**
     * Filled from the TASK_GET_SHELL_BALANCE result in onPostResult. shellAvailable only matters
     * when shellInfoReceived is true; otherwise the point tab shows pay-now.
     */
    private boolean shellInfoReceived;
    private boolean shellAvailable;

    /**
     * Set by payWithCoins4 and unlockChapterByAd and cleared when their result arrives. While it
     * is set, back navigation is swallowed, setupTabs2 keeps the paying label, and further
     * purchase attempts return early.
     */
    private boolean paying;

    /**
     * Each flag makes its tab's exposure event go out at most once per visible period.
     * onVisibleChanged(false) resets both flags so the next showing reports again.
     */
    private boolean coinTipShown;
    private boolean pointTipShown;

    /**
     * Filled by the queryFirstPurchase callbacks in loadPurchaseOptions, or by event 363. Together
     * with the balance they decide whether the coin tab offers a top-up instead of pay-now.
     */
    private boolean purchaseListLoaded;
    private boolean hasLimitDiscount;

    /**
     * Visible only while the purchase list is loaded, a limited discount exists, the balance is
     * loaded and coins are below coinPrice. setupTabs2 hides it in every other case.
     */
    private ImageView firstPurchaseBadge;

    /**
     * For event -99, reruns the balance, purchase-option and (finished chapters only) shell loads
     * with reload false, so each load is skipped when its data is already present. For event 363
     * with a first argument of 1, marks the purchase list loaded with no discount and redraws.
     */
    private final EventManager.Watcher reloadListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            if (eventId == -99) {
                // query user's purchase
                queryPurchases(false);
                loadPurchaseOptions(false);
                if (chapter.finished) {
                    loadShellBalance(false);
                }
            } else if (eventId == 363) {
                // args[0] must be an Integer; it is unboxed for the comparison.
                Integer qCode = (Integer) args[0];
                if (qCode == 1) {
                    purchaseListLoaded = true;
                    hasLimitDiscount = false;
                    setupTabs2();
                }
            }
        }
    };

    /**
     * Ignores balance replies whose extraTag is neither this fragment's queryTag nor
     * "QueryCoinsAsync", so queries started elsewhere do not overwrite this screen. Event 211
     * stores the coins and moves the status to success; 212 moves it to failed. Both redraw the
     * tabs.
     */
    private EventManager.Watcher balanceListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // args[0] must be a CoinBalance for both event ids.
            MidasPayManager.CoinBalance balance = (MidasPayManager.CoinBalance) args[0];
            if (queryTag.equals(balance.extraTag) || "QueryCoinsAsync".equals(balance.extraTag)) {
                if (eventId == 211) {
                    balanceLoaded = true;
                    coinBalance = balance.coins;
                    pointBalance = balance.giftCoins;
                    if (chapter.finished) {
                        // For a finished chapter with 120 coins and 30 gift coins, fmt_my_balance
                        // gets both numbers. An unfinished chapter shows only the 120 coins, since
                        // it has no shell tab.
                        balanceText.setText(getStringSafe(R.string.fmt_my_balance,
                                coinBalance,
                                pointBalance));
                    } else {
                        balanceText.setText(getStringSafe(R.string.fmt_my_balance_only_coins,
                                coinBalance));
                    }
                    Logger.d(getLogTag(), "===>余额回调:STATUS_REQ_SUCCESSFUL");
                    setStatusState(STATE_ORIGIN_SUCCESS);
                    setupTabs2();
                } else if (eventId == 212) {
                    balanceLoaded = false;
                    Logger.d(getLogTag(), "===>余额回调:STATUS_REQ_FAILED");
                    setStatusState(STATE_ORIGIN_FAILED);
                    setupTabs2();
                }
            }
        }
    };

    /**
     * Runs on event 100. It invalidates the cached balance, purchase options and shell state, then
     * forces all of them to reload, so the badge and labels reflect the new balance.
     */
    private EventManager.Watcher purchaseDoneListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventId, Object... args) {
            // Clearing balanceLoaded first keeps the badge hidden and the coin label at pay-now if
            // setupTabs2 runs before the new 211 event arrives. queryPurchases still runs because
            // reload is true.
            balanceLoaded = false;
            queryPurchases(true);
            purchaseListLoaded = false;
            hasLimitDiscount = false;
            loadPurchaseOptions(true);
            if (chapter.finished) {
                // Both shell flags are cleared so the point tab shows pay-now until the forced
                // shell load reports back.
                shellInfoReceived = false;
                shellAvailable = false;
                loadShellBalance(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The identity hash in hex makes the tag differ between fragment instances, so two open
        // unlock screens do not take each other's balance replies.
        queryTag = "ManuallyPurchaseQuery#" + Integer.toHexString(hashCode());
        Bundle arguments = getArguments();
        if (arguments != null) {
            comicId = arguments.getLong("_comic_id", -1);
            chapter = arguments.getParcelable("_chapter");
            latestChapter = arguments.getBoolean("_last_chapter");
            // coinPrice and pointPrice are taken from the chapter parcel here and never refreshed,
            // so the tab prices and the insufficiency checks use these values for the fragment's
            // lifetime.
            coinPrice = chapter.rank;
            pointPrice = chapter.sortOrder;
        }
        // Registration is required for handleRewardedAdEvent to receive ad results. It is paired
        // with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        // The rewarded ad starts loading when the screen is created, before the watch-ad button is
        // tapped.
        RewardAdManager.INSTANCE.preloadAd(getHostActivity());
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // The page-duration report carries the same comic and chapter identifiers as the click
        // events, with latestChapter reported as "yes" or "no".
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                params.put("mod_id", "10120000");
                params.put("mod_name", "entire");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(comicId));
                params.put("context_type", "comic");
                params.put("context_id", String.valueOf(comicId));
                params.put("chapter_id", String.valueOf(chapter.comicId));
                params.put("latest_chapter", latestChapter ? "yes" : "no");
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_purchase_chapter;
    }

    @Override
    protected void onFindViews(View view) {
        ((TextView)view.findViewById(R.id.tv_chapter_title)).setText(getStringSafe(R.string.fmt_chapter_to_unlock, chapter.title));
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        firstPurchaseBadge = view.findViewById(R.id.iv_first_purchase);
        refreshButton = view.findViewById(R.id.iv_refresh);
        refreshButton.setOnClickListener(this);
        watchAdButton = view.findViewById(R.id.tv_watch_rewarded_ad);
        watchAdButton.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(watchAdButton);
        // Both tab price labels are filled before initTabs, and initTabs must run before
        // setupTabs2 because it is what sets selectedTab to 1.
        ViewGroup tabLayout = view.findViewById(R.id.cl_tab_layout);
        coinTab = tabLayout.findViewById(R.id.fl_tab_coins);
        ((TextView) coinTab.findViewById(R.id.tv_tab_coins)).setText(AppUtils.formatNumber(coinPrice));
        shellTab = tabLayout.findViewById(R.id.fl_tab_shells);
        ((TextView) shellTab.findViewById(R.id.tv_tab_points)).setText(AppUtils.formatNumber(pointPrice));
        initTabs();
        balanceText = view.findViewById(R.id.tv_my_package);
        payButton = view.findViewById(R.id.tv_pay_now);
        payButton.setOnClickListener(this);
        unlockMoreView = view.findViewById(R.id.tv_unlock_more);
        unlockMoreView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(unlockMoreView);
        // A click listener on the root makes it consume taps on empty areas, so they do not reach
        // the views underneath this fragment.
        view.setOnClickListener(v -> { /* eat clicks */});
        autoPurchaseBox = view.findViewById(R.id.cb_auto_purchase);
        // Checking the box only sends an analytics event. The auto-buy setting reaches the server
        // and the activity only in setAutoPurchase, when the user pays on the coin tab.
        autoPurchaseBox.setOnCheckedChangeListener((v, isChecked) -> {
            if (isChecked) {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10120007");
                params.put("mod_name", "buttontools");
                params.put("button_id", "auto_unlock");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(comicId));
                params.put("context_type", "comic");
                params.put("context_id", String.valueOf(comicId));
                params.put("chapter_id", String.valueOf(chapter.comicId));
                params.put("latest_chapter", latestChapter ? "yes" : "no");
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
            }
        });
        // In the preview activity, the bottom spacer takes the height of the activity's top cutout
        // rectangle; a cutout 80 px tall gives an 80 px spacer. Without a cutout the spacer keeps
        // its layout height.
        if (mBaseActivity instanceof ComicsPreviewActivity) {
            Rect cutout = ((ComicsPreviewActivity)mBaseActivity).getTopCutoutBound();
            if (cutout != null) {
                View v = view.findViewById(R.id.v_bottom_cutout_area);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.height = cutout.height();
                v.setLayoutParams(lp);
            }
        }
        // The first redraw happens with nothing loaded, so the badge is hidden and the label is
        // pay-now. The loads started next redraw again when their results arrive.
        setupTabs2();
        queryPurchases(false);
        loadPurchaseOptions(false);
        if (chapter.finished) {
            loadShellBalance(false);
        }
        // The watch-ad button is only ever made visible here, for locked chapters; this fragment
        // never hides it.
        if (chapter.locked) {
            watchAdButton.setVisibility(View.VISIBLE);
        }
        // Both layouts must be bound before onNavBack can run, because it toggles their
        // visibility.
        bindPurchaseLayout(view);
        bindLimitTipButtons(view);
    }

    private View limitTipView;
    private View purchaseLayout;

    /**
     * The tip starts invisible. "yes" reports the choice and leaves through performNavBack;
     * "to_unlock" reports it and swaps back to the purchase layout.
     */
    private void bindLimitTipButtons(View view) {
        limitTipView = view.findViewById(R.id.dialog_limit_activity_tip);
        limitTipView.setVisibility(View.INVISIBLE);
        Button yes = limitTipView.findViewById(R.id.btn_yes);
        Button go = limitTipView.findViewById(R.id.btn_to_unlock);
        if (yes != null) {
            yes.setOnClickListener(v -> {
                EventBuilder.Builder builder = EventBuilder.event("OnPageClick");
                builder.addParam("page_id", "UnlockPage");
                builder.addParam("mod_name", "discount");
                builder.addParam("mod_id", "10120009");
                builder.addParam("latest_chapter", chapter.deleted ? "yes" : "no");
                builder.addParam("item_type", "comic");
                builder.addParam("item_id", String.valueOf(comicId));
                builder.addParam("context_type", "comic");
                builder.addParam("context_id", String.valueOf(comicId));
                builder.addParam("chapter_id", String.valueOf(chapter.comicId));
                builder.addParam("button_id", "yes");
                builder.send();
                performNavBack();
            });
        }
        if (go != null) {
            go.setOnClickListener(v -> {
                EventBuilder.Builder builder = EventBuilder.event("OnPageClick");
                builder.addParam("page_id", "UnlockPage");
                builder.addParam("mod_name", "discount");
                builder.addParam("mod_id", "10120009");
                builder.addParam("latest_chapter", chapter.deleted ? "yes" : "no");
                builder.addParam("item_type", "comic");
                builder.addParam("item_id", String.valueOf(comicId));
                builder.addParam("context_type", "comic");
                builder.addParam("context_id", String.valueOf(comicId));
                builder.addParam("chapter_id", String.valueOf(chapter.comicId));
                builder.addParam("button_id", "to_unlock");
                builder.send();
                /* just hide the tip layout, and then show the purchase layout */
                hideLimitTip();
                showPurchaseLayout();
            });
        }
    }

    private void bindPurchaseLayout(View view) {
        purchaseLayout = view.findViewById(R.id.cl_purchase_chapter_layout);
    }

    private void showPurchaseLayout() {
        purchaseLayout.setVisibility(View.VISIBLE);
    }

    private void hidePurchaseLayout() {
        purchaseLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Returning true consumes the back press. While paying, back is ignored. For a
     * discount-eligible chapter, the first back hides the purchase layout and shows the limit tip.
     * A back press while the tip is visible hides it and falls through to the cancel report below.
     */
    @Override
    public boolean onNavBack(boolean isBackKey) {
        if (paying) {
            return true;
        }
        if (isDiscountEligible()) {
            if (!isLimitTipVisible()) {
                Logger.d(getLogTag(), "===>onNavBack");
                /* the back key is intercepted once to show the limit discount tip */
                hidePurchaseLayout();
                showLimitTip();
                return true;
            } else {
                hideLimitTip();
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", getPageName());
        params.put("mod_id", "10120004");
        params.put("mod_name", "results");
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(chapter.comicId));
        params.put("latest_chapter", latestChapter ? "yes" : "no");
        // The cancel report describes the tab that was selected when leaving: the coin price for
        // tab 1, and the point price for any other value.
        if (selectedTab == 1) {
            params.put("unlock_type", "coin");
            params.put("coin_amount", String.valueOf(coinPrice));
        } else {
            params.put("unlock_type", "point");
            params.put("point_amount", String.valueOf(pointPrice));
        }
        params.put("auto_unlock", "no");
        params.put("unlock_status", "cancel");
        BeaconWrapper.trackEventWithParams("OnConsume", params);
        // Inside the preview activity, the return value comes from scrollToPendingPosition;
        // elsewhere the back press is not consumed.
        if (mBaseActivity != null && mBaseActivity instanceof ComicsPreviewActivity) {
            return ((ComicsPreviewActivity)mBaseActivity).scrollToPendingPosition();
        }
        return false;
    }

    @Override
    protected void onPostResult(int taskId, String result, Object results) {
        // With no logged-in user the task returns false, so shellInfoReceived becomes true and
        // shellAvailable false, and the point tab shows the collect-shells label. A null result
        // (request or parse failure) leaves shell info unreceived, and the point tab shows
        // pay-now.
        if (taskId == TASK_GET_SHELL_BALANCE) {
            shellRequesting = false;
            if (results instanceof Boolean) {
                shellInfoReceived = true;
                shellAvailable = (boolean) results;
            } else {
                shellInfoReceived = false;
                shellAvailable = false;
            }
            setupTabs2();
        } else if (taskId == TASK_BUY_COMICS) {
            // The tabs and the pay button are unlocked and the label reset before the result is
            // inspected, so every outcome leaves the screen usable again. paying is cleared only
            // at the end.
            coinTab.setEnabled(true);
            shellTab.setEnabled(true);
            setPayButtonState(PAY_TYPE_PAY_NOW);
            payButton.setEnabled(true);
            // The task body returns one of the four PURCHASE_RESULT values on every path, so the
            // cast expects an int.
            final int code = (int) results;
            if (code == PURCHASE_RESULT_SUCCESS) {
                // A coin unlock logs coins=coinPrice and shells=0 to both analytics services; a
                // point unlock logs coins=0 and shells=pointPrice.
                if (selectedTab == 1) {
                    Bundle params = new Bundle();
                    params.putInt("coins", coinPrice);
                    params.putInt("shells", 0);
                    FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity,
                            "Unlock_chapter", params);
                    FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity,
                            "Unlock_chapter", params);
                    showToast(R.string.chapter_unlocked_with_coins);
                } else {
                    Bundle params = new Bundle();
                    params.putInt("coins", 0);
                    params.putInt("shells", pointPrice);
                    FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity,
                            "Unlock_chapter", params);
                    FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity,
                            "Unlock_chapter", params);
                    showToast(R.string.chapter_unlocked_witch_shells);
                }
            } else if (code == PURCHASE_RESULT_ALREADY) {
                showToast(getStringSafe(R.string.fmt_chapter_unlocked_already_purchased, chapter.chapterCount));
            } else if (code == PURCHASE_RESULT_FREE) {
                showToast(getStringSafe(R.string.fmt_chapter_unlocked_free, chapter.chapterCount));
            }
            // Success, already-purchased and free all broadcast event 202 with the comic id, the
            // chapter id and the result code. Only PURCHASE_RESULT_FAILED shows the failure toast.
            if (code == PURCHASE_RESULT_SUCCESS || code == PURCHASE_RESULT_ALREADY || code == PURCHASE_RESULT_FREE) {
                WeComicsApp.getInstance().getNetClient().sendEvent(202, comicId, chapter.comicId, code);
            } else {
                showToast(R.string.purchase_chapter_failed);
            }
            paying = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_tab_coins:
                // A tab click acts only when the selection changes, so repeated taps do not resend
                // the exposure event or redraw.
                if (selectedTab != 1) {
                    selectedTab = 1;
                    setupTabs2();
                    reportCoinTabShown();
                }
                break;
            case R.id.fl_tab_shells:
                if (selectedTab != 0) {
                    selectedTab = 0;
                    setupTabs2();
                    reportPointTabShown();
                }
                break;
            case R.id.iv_close:
                performNavBack();
                break;
            case R.id.iv_refresh:
                // The offline toast does not end this case. Refresh still runs unless the button
                // is already in state 2, which setStatusState also uses while fetching.
                if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                    showToast(R.string.network_down);
                }
                if (refreshButton.getState() != 2) {
                    refreshButton.setState(2);
                    queryPurchases(true);
                }
                break;
            case R.id.tv_watch_rewarded_ad:
                if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                    showToast(R.string.network_down);
                    return;
                }
                // Logged-out users are sent to login instead of the ad. A completed ad comes back
                // through handleRewardedAdEvent.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    // User not login, login first
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10120007");
                params.put("mod_name", "buttontools");
                params.put("button_id", "watch_ad");
                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                RewardAdManager.INSTANCE.showAd(getHostActivity(), getPageName(), "10120007", null);
                break;
            case R.id.tv_unlock_more:
                // Only the coin tab sends the unlock-more click event. The network check and the
                // jump to chapter selection run for either tab.
                if (selectedTab == 1) {
                    HashMap<String, String> params1 = new HashMap<>();
                    params1.put("page_id", getPageName());
                    params1.put("mod_id", "10120007");
                    params1.put("mod_name", "buttontools");
                    params1.put("button_id", "unlock_more");
                    params1.put("item_type", "comic");
                    params1.put("item_id", String.valueOf(comicId));
                    params1.put("context_type", "comic");
                    params1.put("context_id", String.valueOf(comicId));
                    params1.put("chapter_id", String.valueOf(chapter.comicId));
                    params1.put("latest_chapter", latestChapter ? "yes" : "no");
                    BeaconWrapper.trackEventWithParams("OnPageClick", params1);
                }
                if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
                    showToast(R.string.network_down);
                    return;
                }
                Bundle args = new Bundle();
                args.putInt("_mode", 2);
                args.putInt("_from", 3);
                args.putLong("_comic_id", comicId);
                com.tencent.wecomic.util2.FragmentLauncher.startFragmentWithArgs(getContext(),
                        SelectChaptersFragment.class, args);
                break;
            case R.id.tv_pay_now:
                // Every pay tap is reported. The button_id follows the current label:
                // EXCHANGE_COINS gives "purchase", TO_EXCHANGE gives "get_shell", and pay-now or
                // paying gives "unlock".
                HashMap<String, String> params2 = new HashMap<>();
                params2.put("page_id", getPageName());
                if (selectedTab == 1) {
                    params2.put("mod_id", "10120005");
                    params2.put("mod_name", "coins");
                } else {
                    params2.put("mod_id", "10120006");
                    params2.put("mod_name", "points");
                }
                if (payState == PAY_TYPE_EXCHANGE_COINS) {
                    params2.put("button_id", "purchase");
                } else if (payState == PAY_TYPE_TO_EXCHANGE){
                    params2.put("button_id", "get_shell");
                } else {
                    params2.put("button_id", "unlock");
                }
                params2.put("item_type", "comic");
                params2.put("item_id", String.valueOf(comicId));
                params2.put("context_type", "comic");
                params2.put("context_id", String.valueOf(comicId));
                params2.put("chapter_id", String.valueOf(chapter.comicId));
                params2.put("latest_chapter", latestChapter ? "yes" : "no");
                BeaconWrapper.trackEventWithParams("OnPageClick", params2);
                // The charge label appears when a limited discount exists and coins are short. The
                // purchase screen is added, not swapped in, inside cl_purchase_chapter_root with
                // slide transitions on cl_products_layout, and is put on the back stack so back
                // returns here.
                if (payState == PAY_TYPE_EXCHANGE_COINS) {
                    Transition exitTransition = new Slide(80);
                    exitTransition.addTarget(R.id.cl_products_layout);
                    Transition enterTransition = new Slide(80);
                    enterTransition.addTarget(R.id.cl_products_layout);
                    Bundle argument = new Bundle();
                    argument.putLong("_comic_id", comicId);
                    argument.putLong("_chapter_id", chapter.comicId);
                    argument.putBoolean("_latest_chapter", latestChapter);
                    FragmentLauncher launcher = new FragmentLauncher(this);
                    launcher.setFragmentClass(PurchaseChapterFragment.class);
                    launcher.setReplace(false);
                    launcher.setContainerId(R.id.cl_purchase_chapter_root);
                    launcher.setArguments(argument);
                    launcher.setCover(false);
                                        launcher.setExitTransition(exitTransition);
                    launcher.setEnterTransition(enterTransition);
                    launcher.setAddToBackStack(true);
                    launcher.build();
                } else if (payState == PAY_TYPE_TO_EXCHANGE) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), PointsFragment.class);
                } else {
                    if (WeComicsApp.getInstance().getCurrentUser() == null) {
                        // User not login, login first
                        com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                        return;
                    }
                    // The auto-purchase choice is saved before the balance check, so it is sent
                    // even when the user is then routed to top up.
                    if (selectedTab == 1) {
                        setAutoPurchase();
                    }
                    // Example: coinPrice 50 and coinBalance 30 show the not-enough toast and open
                    // the purchase screen. If the balance never loaded, coinBalance is still 0, so
                    // any positive price takes this branch.
                    if (selectedTab == 1
                            && coinPrice > 0 && coinBalance < coinPrice) {
                        showToast(R.string.not_enough_coins, Toast.LENGTH_LONG);
                        Transition exitTransition = new Slide(80);
                        exitTransition.addTarget(R.id.cl_products_layout);
                        Transition enterTransition = new Slide(80);
                        enterTransition.addTarget(R.id.cl_products_layout);
                        Bundle argument = new Bundle();
                        argument.putLong("_comic_id", comicId);
                        argument.putLong("_chapter_id", chapter.comicId);
                        argument.putBoolean("_latest_chapter", latestChapter);
                        FragmentLauncher launcher = new FragmentLauncher(this);
                        launcher.setFragmentClass(PurchaseChapterFragment.class);
                        launcher.setReplace(false);
                        launcher.setContainerId(R.id.cl_purchase_chapter_root);
                        launcher.setArguments(argument);
                        launcher.setCover(false);
                                                launcher.setExitTransition(exitTransition);
                        launcher.setEnterTransition(enterTransition);
                        launcher.setAddToBackStack(true);
                        launcher.build();
                    } else if (selectedTab == 0
                                    && pointPrice > 0 && pointBalance < pointPrice) {
                        HashMap<String, String> params3 = new HashMap<>();
                        params3.put("page_id", getPageName());
                        params3.put("mod_id", "10120008");
                        params3.put("mod_name", "pointlack");
                        params3.put("item_type", "comic");
                        params3.put("item_id", String.valueOf(comicId));
                        params3.put("context_type", "comic");
                        params3.put("context_id", String.valueOf(comicId));
                        BeaconWrapper.trackEventWithParams("OnPageMod", params3);
                        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                        dialog.setMessage(getStringSafe(R.string.dlg_content_not_enough_points));
                        dialog.setRightButtonText(R.string.dlg_btn_use_coins);
                        dialog.setLeftButtonText(R.string.cancel);
                        dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                            @Override
                            public boolean confirmRightButton() {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("page_id", getPageName());
                                params.put("mod_id", "10120008");
                                params.put("mod_name", "pointlack");
                                params.put("button_id", "use_coin");
                                params.put("item_type", "comic");
                                params.put("item_id", String.valueOf(comicId));
                                params.put("context_type", "comic");
                                params.put("context_id", String.valueOf(comicId));
                                params.put("chapter_id", String.valueOf(chapter.comicId));
                                params.put("latest_chapter", latestChapter ? "yes" : "no");
                                BeaconWrapper.trackEventWithParams("OnPageClick", params);
                                // performClick runs onClick's coin-tab branch, which selects tab
                                // 1, redraws and reports the coin tab if not yet reported this
                                // period.
                                coinTab.performClick();
                                return true;
                            }
                        });
                        dialog.show(getFragmentManager(), "WDF");
                    } else {
                        // Reached when the selected tab's price is 0 or is covered by the stored
                        // balance.
                        payWithCoins4();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String getPageName() {
        return "UnlockPage";
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "PurchaseChapterPage";
    }

    @Override
    protected void onRegisterEventWatchers() {
        // register event watchers
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        // Ids -99 and 363 go to reloadListener, 211 and 212 to balanceListener, and 100 to
        // purchaseDoneListener; onUnregisterEventWatchers must list the same pairs.
        eventManager.register(-99, reloadListener);
        eventManager.register(363, reloadListener);
        eventManager.register(211, balanceListener);
        eventManager.register(212, balanceListener);
        eventManager.register(100, purchaseDoneListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        // unregister event watchers
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        eventManager.unregister(-99, reloadListener);
        eventManager.unregister(363, reloadListener);
        eventManager.unregister(211, balanceListener);
        eventManager.unregister(212, balanceListener);
        eventManager.unregister(100, purchaseDoneListener);
    }

    /**
     * On becoming visible, sends the current tab's exposure event and forces both the coin and the
     * shell reload; the shell reload here does not check chapter.finished. On becoming hidden,
     * resets the exposure flags so the next showing reports again.
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
        if (visible) {
            if (selectedTab == 1) {
                reportCoinTabShown();
            } else {
                reportPointTabShown();
            }
            queryPurchases(true);
            loadShellBalance(true);
        } else {
            resetCoinTipShown();
            resetPointTipShown();
        }
    }

    /**
     * Delivered on the main thread by EventBus. Only items whose getPriority() returns 3 start the
     * ad unlock; other ad items are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRewardedAdEvent(AdItem item) {
        if (item.getPriority() == 3) {
            logW("unlocking");
            unlockChapterByAd();
        }
    }

    /**
     * The watch-ad guide appears only for locked chapters and only while the "GuideWatchAD" flag
     * in the default MMKV store is true; its default is true. The flag is cleared before the
     * dialog shows, so it does not appear again while the stored value stays false.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Objects.requireNonNull(MMKV.defaultMMKV())
                .getBoolean("GuideWatchAD", true) && chapter.locked) {
            MMKV.defaultMMKV().putBoolean("GuideWatchAD", false);
            new WatchAdGuideDialog().show(getChildFragmentManager(), null);
        }
    }

    /**
     * Recomputes the badge, tab selection, point-tab widgets and pay label from the current flags.
     * It is safe to call repeatedly and runs after every state change. Example: list loaded,
     * discount true, balance loaded at 20 coins, price 35: the badge shows and the coin tab label
     * becomes charge.
     */
    private void setupTabs2() {
        if (purchaseListLoaded) {
            if (hasLimitDiscount && balanceLoaded && coinBalance < coinPrice) {
                firstPurchaseBadge.setVisibility(View.VISIBLE);
            } else {
                firstPurchaseBadge.setVisibility(View.GONE);
            }
        } else {
            firstPurchaseBadge.setVisibility(View.GONE);
        }
        if (selectedTab == 1) {
            coinTab.setSelected(true);
            shellTab.setSelected(false);
            autoPurchaseBox.setVisibility(View.VISIBLE);
            unlockMoreView.setVisibility(View.VISIBLE);
            // While a purchase is running, the PAYING label stays and only the tab selection and
            // widget visibility change.
            if (!paying) {
                if (purchaseListLoaded) {
                    if (!hasLimitDiscount || !balanceLoaded || coinBalance >= coinPrice) {
                        setPayButtonState(PAY_TYPE_PAY_NOW);
                    } else {
                        setPayButtonState(PAY_TYPE_EXCHANGE_COINS);
                    }
                } else {
                    setPayButtonState(PAY_TYPE_PAY_NOW);
                }
            } else {
                logW("setupTabs() called while paying.");
            }
        } else {
            shellTab.setSelected(true);
            coinTab.setSelected(false);
            // The auto-purchase box and unlock-more are made invisible rather than gone, so the
            // layout keeps their space when switching tabs.
            autoPurchaseBox.setVisibility(View.INVISIBLE);
            unlockMoreView.setVisibility(View.INVISIBLE);
            if (!paying) {
                // Point tab: before the shell result arrives, pay-now; once received, pay-now if
                // shells are available, otherwise the collect-shells label.
                if (shellInfoReceived) {
                    if (!shellAvailable) {
                        setPayButtonState(PAY_TYPE_TO_EXCHANGE);
                    } else {
                        setPayButtonState(PAY_TYPE_PAY_NOW);
                    }
                } else {
                    setPayButtonState(PAY_TYPE_PAY_NOW);
                }
            } else {
                logW("setupTabs() called while paying.");
            }
        }
    }

    /**
     * The coin tab is always the initial selection. The shell tab is hidden for vip or unfinished
     * chapters, but its click listener is set in both cases.
     */
    private void initTabs() {
        selectedTab = 1;
        coinTab.setSelected(true);
        coinTab.setOnClickListener(this);
        if (chapter.vip || !chapter.finished) {
            shellTab.setVisibility(View.GONE);
        } else {
            shellTab.setVisibility(View.VISIBLE);
        }
        shellTab.setOnClickListener(this);
    }

    /**
     * Sends the buy request for whichever tab is selected: the coin endpoint for tab 1 and the
     * point endpoint otherwise. It returns at once when offline or already paying. Otherwise it
     * locks the tabs and the button and shows the paying label, and onPostResult with
     * TASK_BUY_COMICS undoes that.
     */
    private void payWithCoins4() {
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }
        if (paying) {
            logW ("payWithCoins(), skip, it's paying already");
            return;
        }
        paying = true;
        coinTab.setEnabled(false);
        shellTab.setEnabled(false);
        payButton.setEnabled(false);
        setPayButtonState(PAY_TYPE_PAYING);
        BackgroundTaskFragment btTask = new BackgroundTaskFragment();
        btTask.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                params.put("mod_id", "10120004");
                params.put("mod_name", "results");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(comicId));
                params.put("context_type", "comic");
                params.put("context_id", String.valueOf(comicId));
                params.put("chapter_id", String.valueOf(chapter.comicId));
                params.put("latest_chapter", latestChapter ? "yes" : "no");
                // The OnConsume parameters are built up front so each result branch below only
                // adds err_code, err_msg and unlock_status.
                if (selectedTab == 1) {
                    params.put("unlock_type", "coin");
                    params.put("coin_amount", String.valueOf(coinPrice));
                } else {
                    params.put("unlock_type", "point");
                    params.put("point_amount", String.valueOf(pointPrice));
                }
                params.put("auto_unlock", "no");
                RequestBuilder builder = new RequestBuilder();
                builder.setMethod("POST");
                if (selectedTab == 1) {
                    builder.setUrl("v3/Unlock/android/chapter/buy");
                } else {
                    builder.setUrl("v3/PointUnlock/chapter/buy");
                }
                builder.setHeaders(CommonHeaders.getInstance());
                // The raw map carries the ids as long values, not strings.
                HashMap myParams = new HashMap<>();
                myParams.put("comic_id", comicId);
                myParams.put("chapter_id", chapter.comicId);
                builder.setParams(myParams);
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object response = parser.parse();
                if (response instanceof String) {
                    String payResult = (String)response;
                    if (Logger.DEBUG) {
                        if (selectedTab == 1) {
                            logI("Resp(v3/Unlock/android/chapter/buy) = " + payResult);
                        } else {
                            logI("Resp(v3/PointUnlock/chapter/buy) = " + payResult);
                        }
                    }
                    // Event 350 goes out whenever the response parsed to a string, before the JSON
                    // is read and whatever the outcome.
                    WeComicsApp.getInstance().getNetClient().send(350);
                    ServerResponse result = ServerResponse.fromJson2(payResult, ServerResponse.class);
                    // The server code maps as follows: 2 gives SUCCESS, 1025 gives FREE, 1026
                    // gives ALREADY, and any other code gives FAILED. A null parse result falls
                    // through to the FAILED return at the end.
                    if (result != null) {
                        params.put("err_code", String.valueOf(result.errorCode));
                        params.put("err_msg", result.message);
                        if (result.errorCode == 2) {
                            params.put("unlock_status", "true");
                            BeaconWrapper.trackEventWithParams("OnConsume", params);
                            // Firebase receives OnConsume only for the three unlocked outcomes;
                            // failures go only to Beacon.
                            FirebaseAnalyticsWrapper.logEvent("OnConsume", FirebaseAnalyticsWrapper.toBundle(params));
                            return PURCHASE_RESULT_SUCCESS;
                        } else if (result.errorCode == 1025) {
                            params.put("unlock_status", "true");
                            BeaconWrapper.trackEventWithParams("OnConsume", params);
                            FirebaseAnalyticsWrapper.logEvent("OnConsume", FirebaseAnalyticsWrapper.toBundle(params));
                            return PURCHASE_RESULT_FREE;
                        } else if (result.errorCode == 1026) {
                            params.put("unlock_status", "true");
                            BeaconWrapper.trackEventWithParams("OnConsume", params);
                            FirebaseAnalyticsWrapper.logEvent("OnConsume", FirebaseAnalyticsWrapper.toBundle(params));
                            return PURCHASE_RESULT_ALREADY;
                        } else {
                            params.put("unlock_status", "false");
                            BeaconWrapper.trackEventWithParams("OnConsume", params);
                            return PURCHASE_RESULT_FAILED;
                        }
                    }
                }
                params.put("unlock_status", "false");
                BeaconWrapper.trackEventWithParams("OnConsume", params);
                return PURCHASE_RESULT_FAILED;
            }
        });
        // TASK_BUY_COMICS routes the returned code to onPostResult, where the UI lock is released.
        btTask.execBackgroundTask3(this, null, TASK_BUY_COMICS);
    }

    /**
     * Uses the same offline and paying guards and the same UI lock as payWithCoins4, but calls the
     * ad-unlock endpoint through Retrofit, and its observer releases the lock itself instead of
     * going through onPostResult. The report always uses unlock_type "point" with pointPrice.
     */
    private void unlockChapterByAd() {
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }
        if (paying) {
            logW ("payWithCoins(), skip, it's paying already");
            return;
        }
        paying = true;
        coinTab.setEnabled(false);
        shellTab.setEnabled(false);
        payButton.setEnabled(false);
        setPayButtonState(PAY_TYPE_PAYING);
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", getPageName());
        params.put("mod_id", "10120004");
        params.put("mod_name", "results");
        params.put("item_type", "comic");
        params.put("item_id", String.valueOf(comicId));
        params.put("context_type", "comic");
        params.put("context_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(chapter.comicId));
        params.put("latest_chapter", latestChapter ? "yes" : "no");
        params.put("unlock_type", "point");
        params.put("point_amount", String.valueOf(pointPrice));
        params.put("auto_unlock", "no");
        RetrofitManager
                .getInstance()
                .createService(ComicApi.class)
                .buyChapterWithAd(String.valueOf(comicId), String.valueOf(chapter.comicId))
                .compose(SchedulerProviders.applySchedulers(this)).subscribe(new Observer<BaseResult<List<UnlockResult>>>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseResult<List<UnlockResult>> t) {
                        // A null body skips all reporting, but the code after this block still
                        // releases the UI lock.
                        if (t != null) {
                            params.put("err_code", String.valueOf(t.error_code));
                            params.put("err_msg", t.msg);
                            WeComicsApp.getInstance().getNetClient().send(350);
                            logI("unlockChapterByWatchingAd error_code:" + t.error_code);
                            // Codes 2, 1025 and 1026 each broadcast event 202 with the server code
                            // itself as the last argument; only 1026 also shows a toast. Any other
                            // code is only reported.
                            if (t.error_code == 2) {
                                params.put("unlock_status", "true");
                                BeaconWrapper.trackEventWithParams("OnConsume", params);
                                FirebaseAnalyticsWrapper.logEvent("OnConsume", FirebaseAnalyticsWrapper.toBundle(params));
                                WeComicsApp.getInstance().getNetClient().sendEvent(202, comicId, chapter.comicId, t.error_code);
                            } else if (t.error_code == 1025) {
                                params.put("unlock_status", "true");
                                BeaconWrapper.trackEventWithParams("OnConsume", params);
                                FirebaseAnalyticsWrapper.logEvent("OnConsume", FirebaseAnalyticsWrapper.toBundle(params));
                                WeComicsApp.getInstance().getNetClient().sendEvent(202, comicId, chapter.comicId, t.error_code);
                            } else if (t.error_code == 1026) {
                                params.put("unlock_status", "true");
                                BeaconWrapper.trackEventWithParams("OnConsume", params);
                                FirebaseAnalyticsWrapper.logEvent("OnConsume", FirebaseAnalyticsWrapper.toBundle(params));
                                showToast(getStringSafe(R.string.fmt_chapter_unlocked_free, chapter.chapterCount));
                                WeComicsApp.getInstance().getNetClient().sendEvent(202, comicId, chapter.comicId, t.error_code);
                            } else {
                                params.put("unlock_status", "false");
                                BeaconWrapper.trackEventWithParams("OnConsume", params);
                            }
                        }
                        // The tabs and the pay button are enabled again and the label goes back
                        // to "pay now", whatever the result.
                        coinTab.setEnabled(true);
                        shellTab.setEnabled(true);
                        setPayButtonState(PAY_TYPE_PAY_NOW);
                        payButton.setEnabled(true);
                        paying = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        logI("unlockChapterByWatchingAd error:" + e.getMessage());
                        coinTab.setEnabled(true);
                        shellTab.setEnabled(true);
                        setPayButtonState(PAY_TYPE_PAY_NOW);
                        payButton.setEnabled(true);
                        paying = false;
                    }
                });
    }

    private boolean isLimitTipVisible() {
        return limitTipView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true only when chapter.readProgress is 2, chapter.hidden is false, and
     * chapter.author is non-null with type 2. For example, readProgress 2, hidden false and
     * author.type 2 give true; a null author gives false.
     */
    private boolean isDiscountEligible() {
        boolean isVip = chapter.readProgress == 2;
        boolean isPurchased = chapter.hidden;
        ChapterListResponse.Chapter.LimitedActivity activity = chapter.author;
        boolean haveLimitDiscount = activity != null && activity.type == 2;
        Logger.d(getLogTag(), "===>isVip:" + isVip + " isPurchased:" + isPurchased + " haveLimitDiscount:" + haveLimitDiscount);
        return isVip && !isPurchased && haveLimitDiscount;
    }

    /**
     * The tip's exposure event is sent each time the tip is shown, not once per period.
     */
    private void showLimitTip() {
        EventBuilder.Builder builder = EventBuilder.event("OnPageMod");
        builder.addParam("page_id", "UnlockPage");
        builder.addParam("mod_name", "discount");
        builder.addParam("mod_id", "10120009");
        builder.addParam("latest_chapter", latestChapter ? "yes" : "no");
        builder.addParam("item_type", "comic");
        builder.addParam("item_id", String.valueOf(comicId));
        builder.addParam("context_type", "comic");
        builder.addParam("context_id", String.valueOf(comicId));
        builder.addParam("chapter_id", String.valueOf(chapter.comicId));
        builder.send();
        limitTipView.setVisibility(View.VISIBLE);
    }

    private void hideLimitTip() {
        limitTipView.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps a status onto the refresh icon, the balance text and the pay button. Fetching and
     * failure both disable the pay button, so a failed balance load keeps paying blocked until a
     * refresh succeeds. Any other value only updates statusState.
     */
    private void setStatusState(int state) {
        if (state == STATE_ORIGIN_FETCHING) {
            this.refreshButton.setState(2);
            this.balanceText.setVisibility(View.INVISIBLE);
            this.payButton.setEnabled(false);
        } else if (state == STATE_ORIGIN_SUCCESS) {
            this.refreshButton.setState(3);
            this.balanceText.setVisibility(View.VISIBLE);
            this.payButton.setEnabled(true);
        } else if (state == STATE_ORIGIN_FAILED) {
            this.refreshButton.setState(1);
            this.balanceText.setVisibility(View.INVISIBLE);
            this.payButton.setEnabled(false);
        }
        this.statusState = state;
    }

    /**
     * Returns early when the state is unchanged, so repeated setupTabs2 calls do not reset the
     * text. A value outside the four PAY_TYPE constants throws IllegalArgumentException.
     */
    private void setPayButtonState(int state) {
        if (state == this.payState) {
            return;
        }
        this.payState = state;
        if (state == PAY_TYPE_PAY_NOW) {
            this.payButton.setText(R.string.pay_now);
        } else if (state == PAY_TYPE_PAYING) {
            this.payButton.setText(R.string.paying);
        } else if (state == PAY_TYPE_EXCHANGE_COINS) {
            this.payButton.setText(R.string.charge);
        } else if (state == PAY_TYPE_TO_EXCHANGE) {
            this.payButton.setText(R.string.go_to_collect_shells);
        } else {
            throw new IllegalArgumentException("Unknown state " + state);
        }
    }

    /**
     * Skipped when options are already loaded, unless reload is set. An error clears both flags,
     * which hides the badge and keeps the coin tab on pay-now; success stores the discount flag
     * and redraws.
     */
    private void loadPurchaseOptions(boolean reload) {
        if (reload || !purchaseListLoaded) {
            MidasPayManager.getInstance(mBaseActivity).queryFirstPurchase(
                    new MidasPayManager.QueryCallback() {
                        @Override
                        public void onQueryError(String message) {
                            purchaseListLoaded = false;
                            hasLimitDiscount = false;
                            setupTabs2();
                        }

                        @Override
                        public void onQuerySuccess(List purchaseItems, boolean hasLimitDiscount) {
                            purchaseListLoaded = true;
                            ChapterUnlockFragment.this.hasLimitDiscount = hasLimitDiscount;
                            setupTabs2();
                        }
                    }
            );
        }
    }

    /**
     * shellRequesting prevents a second request while one is in flight; onPostResult clears it.
     * The body returns false with no user, userGetShell when the server code is 2, and null
     * otherwise. onPostResult counts a result as received only when it is a Boolean.
     */
    private void loadShellBalance(boolean reload) {
        if (reload || !shellInfoReceived) {
            if (shellRequesting) {
                return;
            }
            shellRequesting = true;
            BackgroundTaskFragment btTask = new BackgroundTaskFragment();
            btTask.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
                @Override
                public Object run() {
                    if (WeComicsApp.getInstance().getCurrentUser() == null) {
                        return false;
                    }
                    RequestBuilder builder = new RequestBuilder();
                    builder.setUrl("api/v1.4.0/userGetShell");
                    builder.setHeaders(CommonHeaders.getInstance());
                    HttpCall call = builder.build();
                    ResponseParser parser = new ResponseParser(call.execute2());
                    Object response = parser.parse();
                    if (response instanceof String) {
                        String queryResult = (String)response;
                        if (Logger.DEBUG) {
                            logI("Resp(api/v1.4.0/userGetShell) = " + queryResult);
                        }
                        ShellStateResponse result = ServerResponse.fromJson2(queryResult, ShellStateResponse.class);
                        if (result != null && result.errorCode == 2) {
                            return result.userGetShell;
                        }
                    }
                    return null;
                }
            });
            btTask.execBackgroundTask2(ChapterUnlockFragment.this, TASK_GET_SHELL_BALANCE);
        }
    }

    /**
     * Returns early while a fetch is in progress. The background body only triggers queryCoins
     * with this fragment's tag and returns null; the balance itself comes back as event 211 or 212
     * to balanceListener, which is what moves the status out of FETCHING.
     */
    private void queryPurchases(boolean reload) {
        if (reload || !balanceLoaded) {
            if (statusState == STATE_ORIGIN_FETCHING) {
                return;
            }
            setStatusState(STATE_ORIGIN_FETCHING);
            BackgroundTaskFragment btTask = new BackgroundTaskFragment();
            btTask.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
                @Override
                public Object run() {
                    MidasPayManager.getInstance(mBaseActivity).queryCoins(queryTag);
                    return null;
                }
            });
            // onPostResult has no branch for TASK_GET_COIN_BALANCE, so the task's null return is
            // ignored.
            btTask.execBackgroundTask3(this, null, TASK_GET_COIN_BALANCE);
        }
    }

    private void resetCoinTipShown() {
        coinTipShown = false;
    }

    private void resetPointTipShown() {
        pointTipShown = false;
    }

    /**
     * Sends the coin tab exposure event only if it has not gone out since the last reset;
     * reportPointTabShown below does the same for the point tab.
     */
    private void reportCoinTabShown() {
        if (!coinTipShown) {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("mod_id", "10120005");
            params.put("mod_name", "coins");
            params.put("item_type", "comic");
            params.put("item_id", String.valueOf(comicId));
            params.put("context_type", "comic");
            params.put("context_id", String.valueOf(comicId));
            params.put("chapter_id", String.valueOf(chapter.comicId));
            params.put("latest_chapter", latestChapter ? "yes" : "no");
            BeaconWrapper.trackEventWithParams("OnPageMod", params);
            coinTipShown = true;
        }
    }

    private void reportPointTabShown() {
        if (!pointTipShown) {
            HashMap<String, String> params = new HashMap<>();
            params.put("page_id", getPageName());
            params.put("mod_id", "10120006");
            params.put("mod_name", "points");
            params.put("item_type", "comic");
            params.put("item_id", String.valueOf(comicId));
            params.put("context_type", "comic");
            params.put("context_id", String.valueOf(comicId));
            params.put("chapter_id", String.valueOf(chapter.comicId));
            params.put("latest_chapter", latestChapter ? "yes" : "no");
            BeaconWrapper.trackEventWithParams("OnPageMod", params);
            pointTipShown = true;
        }
    }

    /**
     * Passes the checkbox state to the preview activity, then posts add or del for this comic.
     * comic_id_list is a bracketed list, so comic 12345 gives "[12345]". The response is only
     * logged, and onPostResult has no branch for TASK_SET_AUTO_PAY.
     */
    private void setAutoPurchase() {
        final boolean isChecked = autoPurchaseBox.isChecked();
        if (mBaseActivity instanceof ComicsPreviewActivity) {
            ((ComicsPreviewActivity)mBaseActivity).setAutoPayEnabled(isChecked);
        }
        BackgroundTaskFragment btTask = new BackgroundTaskFragment();
        btTask.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setMethod("POST");
                if (isChecked) {
                    builder.setUrl("v1/Pay/android/autoBuy/add");
                } else {
                    builder.setUrl("v1/Pay/android/autoBuy/del");
                }
                builder.setHeaders(CommonHeaders.getInstance());
                HashMap myParams = new HashMap<>();
                myParams.put("comic_id_list", String.format(Locale.US, "[%s]", comicId));
                builder.setParams(myParams);
                HttpCall call = builder.build();
                ResponseParser parser = new ResponseParser(call.execute2());
                Object response = parser.parse();
                if (response instanceof String) {
                    String queryResult = (String)response;
                    if (isChecked) {
                        logI("Resp(v1/Pay/android/autoBuy/add) = " + queryResult);
                    } else {
                        logI("Resp(v1/Pay/android/autoBuy/del) = " + queryResult);
                    }
                }
                return null;
            }
        });
        btTask.execBackgroundTask3(this, null, TASK_SET_AUTO_PAY);
    }

    /**
     * Task ids passed to the background tasks. onPostResult acts only on TASK_BUY_COMICS and
     * TASK_GET_SHELL_BALANCE.
     */
    private static final int TASK_BUY_COMICS = 2;
    private static final int TASK_GET_COIN_BALANCE = 1;
    private static final int TASK_GET_SHELL_BALANCE = 3;
    private static final int TASK_SET_AUTO_PAY = 0;

    /**
     * Pay button label states used by setPayButtonState and by the button_id chosen in onClick.
     */
    private static final int PAY_TYPE_PAY_NOW = 1;
    private static final int PAY_TYPE_PAYING = 2;
    private static final int PAY_TYPE_TO_EXCHANGE = 3;
    private static final int PAY_TYPE_EXCHANGE_COINS = 4;

    /**
     * Balance fetch states applied by setStatusState; FETCHING also blocks new calls to
     * queryPurchases.
     */
    private static final int STATE_ORIGIN_FETCHING = 1;
    private static final int STATE_ORIGIN_SUCCESS = 2;
    private static final int STATE_ORIGIN_FAILED = 3;

    /**
     * Codes returned by the buy task body and read back in onPostResult.
     */
    private static final int PURCHASE_RESULT_FAILED = 4;
    private static final int PURCHASE_RESULT_SUCCESS = 1;
    private static final int PURCHASE_RESULT_ALREADY = 2;
    private static final int PURCHASE_RESULT_FREE = 3;
}
