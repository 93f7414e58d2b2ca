/*
 * Confirms buying a list of chapters of one comic with coins, either to unlock only or to unlock
 * and download. onCreate sums the chapter prices, and onFindViews fills the summary and starts a
 * balance query. That query's answer arrives as event 211 or 212 and enables or disables the
 * unlock button. Tapping unlock checks login and the last known balance, then runs a batch
 * purchase whose integer result onPostResult turns into analytics, events, a toast and closing.
 * Event 100 reloads the balance and the already-bought chapters, which can shrink the summary or
 * close the page.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.ViewTouchBlocker;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.coins.CoinsFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.comic.data.ChapterBuyStateResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class UnlockChaptersFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Task ids passed to execBackgroundTask3 and returned as taskId in onPostResult.
     * QUERY_MY_COINS has no case there, because the balance arrives through events instead.
     */
    private static final int LOAD_PURCHASED_CHAPTERS = 3;
    private static final int SINGLE_PURCHASE_OR_DOWNLOAD = 2;
    private static final int QUERY_MY_COINS = 1;

    /**
     * Chapters from the arguments. For each ComicInfo, comicId serves as the chapter id and rank
     * as its coin price.
     */
    private ArrayList<ComicInfo> chapters;
    private int chapterCount = 0;
    /**
     * Set once in onCreate as the sum of every chapter's rank. For example, ranks 30, 30 and 50
     * give 110.
     */
    private int totalCoins = 0;
    private long comicId;

    // 1 - unlock and download, otherwise just unlock
    private int mode;

    /**
     * Tag that is unique to this instance. It is sent with the coin query so coinsChangeListener
     * can drop balance events that other queries caused.
     */
    private String queryTag;

    private TextView tvChaptersToUnlock;
    private TextView tvCoinsToPay;
    private TextView tvMyCoins;

    private View loadingCoinsView;
    private View refreshCoinsView;
    private TextView unlockButton;

    /**
     * coinsLoaded lets loadMyCoins skip reloads that are not forced. paying blocks a second
     * purchase and holds back navigation while the request runs.
     */
    private boolean coinsLoaded;
    private boolean paying;
    /**
     * Written on the purchase task's thread and read in onPostResult for the result analytics.
     */
    private int errorCode;
    private String errorMessage;

    /**
     * Event -99 triggers a reload that is not forced, so it does nothing once a balance has been
     * shown.
     */
    private EventManager.Watcher chapterChangeListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int what, Object... data) {
            loadMyCoins(false);
        }
    };

    private EventManager.Watcher coinsChangeListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int what, Object... data) {
            // data[0] must be a MidasPayManager.CoinBalance, or the cast throws.
            MidasPayManager.CoinBalance coinBalance = (MidasPayManager.CoinBalance) data[0];
            // Accepts only events tagged with this instance's queryTag or the shared
            // "QueryCoinsAsync" tag.
            if (!queryTag.equals(coinBalance.extraTag) && !"QueryCoinsAsync".equals(coinBalance.extraTag)) {
                return;
            }

            // Event 211 shows the balance and enables unlock. Event 212 shows "--", offers the
            // refresh view and disables unlock, leaving refresh as the way to retry.
            if (what == 211) {
                coinsLoaded = true;
                loadingCoinsView.setVisibility(View.INVISIBLE);
                refreshCoinsView.setVisibility(View.INVISIBLE);
                unlockButton.setEnabled(true);
                tvMyCoins.setText(getStringSafe(R.string.fmt_my_coins, AppUtils.formatNumber(coinBalance.coins)));
            } else if (what == 212) {
                coinsLoaded = false;
                loadingCoinsView.setVisibility(View.INVISIBLE);
                refreshCoinsView.setVisibility(View.VISIBLE);
                unlockButton.setEnabled(false);
                tvMyCoins.setText(getStringSafe(R.string.fmt_my_coins, "--"));
            }
        }
    };

    /**
     * Event 100 forces a balance reload and re-checks which chapters are already bought.
     */
    private EventManager.Watcher unlockResultListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int what, Object... data) {
            loadMyCoins(true);
            queryPurchasedChapters();
        }
    };

    @Override
    public String getEnterOrLeavePageName() {
        if (mode == 1) {
            return "PurchaseChaptersToDownloadPage";
        } else {
            return "PurchaseChaptersToUnlockPage";
        }
    }

    @Override
    public String getPageName() {
        if (mode == 1) {
            return "UnlockDownPage";
        } else {
            return "UnlockConfirmPage";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cl_unlock_chapters_close:
                finishSelfAllowingStateLoss();
                break;
            case R.id.tv_refresh_my_coins:
                loadMyCoins(true);
                break;
            case R.id.tv_unlock_now:
                HashMap<String, String> beaconParams = new HashMap<>();
                beaconParams.put("page_id", getPageName());

                if (mode == 1) {
                    beaconParams.put("mod_id", "10180001");
                    beaconParams.put("mod_name", "confirm");
                    beaconParams.put("button_id", "download_confirm");
                } else {
                    beaconParams.put("mod_id", "10230001");
                    beaconParams.put("mod_name", "confirm");
                    beaconParams.put("button_id", "unlock_confirm");
                }
                BeaconWrapper.trackEventWithParams("OnPageClick", beaconParams);

                // A logged-out user is sent to login, and this dialog stays open.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), LoginFragment.class);
                } else {
                    // Compares against getLastCoins, the balance the manager already holds,
                    // without a fresh query. For example, a total of 110 and a last balance of 100
                    // shows the toast and opens the coins page. When totalCoins is 0, neither
                    // branch starts a purchase and the dialog stays open.
                    if (totalCoins > 0 && MidasPayManager.getInstance(mBaseActivity).getLastCoins() < totalCoins) {
                        showToast(R.string.not_enough_coins, Toast.LENGTH_LONG);
                        com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), CoinsFragment.class);
                    } else {
                        if (totalCoins > 0) {
                            payWithCoins3();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hex hash of this instance keeps the tag distinct between two open copies of the
        // dialog.
        queryTag = "PurchaseMultipleChaptersQuery#" + Integer.toHexString(hashCode());

        Bundle args = getArguments();
        if (args != null) {
            comicId = args.getLong("_comic_id");
            chapters = args.getParcelableArrayList("_chapters");
            // A missing "_chapters" list leaves chapterCount and totalCoins at 0.
            if (chapters != null) {
                chapterCount = chapters.size();
                for (ComicInfo chapter : chapters) {
                    totalCoins += chapter.rank;
                }
            }
            // Defaults to 1, unlock and download, when the argument is absent.
            mode = args.getInt("_mode", 1);
        }
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> beaconParams) {
                if (mode == 1) {
                    beaconParams.put("mod_id", "10180000");
                    beaconParams.put("mod_name", "entire");
                } else {
                    beaconParams.put("mod_id", "10230000");
                    beaconParams.put("mod_name", "entire");
                }
                beaconParams.put("refer", getPrevPageNameSafe());
            }
        };
    }

    @Override
    protected void onFindViews(View rootView) {
        ViewTouchBlocker.blockTouch(rootView);

        // UnlockChaptersLayout
        View chaptersLayout = rootView.findViewById(R.id.cl_unlock_chapters_layout);
        // tvChaptersToUnlock
        tvChaptersToUnlock = chaptersLayout.findViewById(R.id.tv_chapters_to_unlock);
        tvChaptersToUnlock.setText(getStringSafe(R.string.fmt_chapter_count_to_unlock, chapterCount));
        // tvCoinsToPay
        tvCoinsToPay = chaptersLayout.findViewById(R.id.tv_coins_to_pay);
        tvCoinsToPay.setText(getStringSafe(R.string.fmt_coins_amount, AppUtils.formatNumber(totalCoins)));
        // tvMyCoins
        tvMyCoins = chaptersLayout.findViewById(R.id.tv_my_coins_count);
        tvMyCoins.setText(getStringSafe(R.string.fmt_my_coins, "--"));
        // loadingCoinsView
        View flLoadMyCoinsLayout = chaptersLayout.findViewById(R.id.fl_load_my_coins_layout);
        loadingCoinsView = flLoadMyCoinsLayout.findViewById(R.id.pb_load_my_coins);
        // refreshCoinsView
        refreshCoinsView = flLoadMyCoinsLayout.findViewById(R.id.tv_refresh_my_coins);
        // Refresh is shown only after a failed balance query, event 212.
        refreshCoinsView.setVisibility(View.INVISIBLE);
        refreshCoinsView.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(refreshCoinsView);
        // unlockButton
        unlockButton = chaptersLayout.findViewById(R.id.tv_unlock_now);
        if (mode == 1) {
            unlockButton.setText(R.string.unlock_and_download_now);
        } else {
            unlockButton.setText(R.string.unlock_now);
        }
        // Unlock stays disabled until event 211 or a finished LOAD_PURCHASED_CHAPTERS task enables
        // it.
        unlockButton.setEnabled(false);
        unlockButton.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(unlockButton);
        // closeButton
        View closeButton = chaptersLayout.findViewById(R.id.cl_unlock_chapters_close);
        closeButton.setOnClickListener(this);

        // First load is not forced. coinsLoaded is still false, so the query runs.
        loadMyCoins(false);
    }

    @Override
    public boolean onNavBack(boolean useFade) {
        logI("onNavBack()");
        // While paying, back returns true without logging a cancel or closing, so the dialog stays
        // up until the purchase result arrives.
        if (paying) {
            return true;
        }

        // Any other back press is logged as a cancelled coin unlock for the full totalCoins, and
        // the dialog closes.
        HashMap<String, String> beaconParams = new HashMap<>();
        beaconParams.put("page_id", getPageName());
        if (mode == 1) {
            beaconParams.put("mod_id", "10170004");
        } else {
            beaconParams.put("mod_id", "10220004");
        }
        beaconParams.put("mod_name", "results");
        beaconParams.put("unlock_type", "coin");
        beaconParams.put("unlock_status", "cancel");
        beaconParams.put("coin_amount", String.valueOf(totalCoins));
        beaconParams.put("point_amount", "");
        beaconParams.put("err_code", "");
        beaconParams.put("err_msg", "");
        BeaconWrapper.trackEventWithParams("OnConsume", beaconParams);

        finishSelfAllowingStateLoss();
        return true;
    }

    @Override
    protected void onPostResult(int taskId, String backgroundTaskFragTag, Object result) {
        switch (taskId) {
            // result is the Integer from payWithCoins3: 1, 2 or 3 for server codes 2, 1026 and
            // 1025, and 4 for anything else.
            case SINGLE_PURCHASE_OR_DOWNLOAD:
                if (mode == 1) {
                    unlockButton.setText(R.string.unlock_and_download_now);
                } else {
                    unlockButton.setText(R.string.unlock_now);
                }
                // Restores the button before closing, matching the text set in onFindViews for the
                // current mode.
                unlockButton.setEnabled(true);

                int result2 = (int) result;

                HashMap<String, String> beaconParams = new HashMap<>();
                beaconParams.put("page_id", getPageName());
                if (mode == 1) {
                    beaconParams.put("mod_id", "10170004");
                } else {
                    beaconParams.put("mod_id", "10220004");
                }
                beaconParams.put("mod_name", "results");
                beaconParams.put("unlock_type", "coin");
                // Only 4 counts as failure, so a result of 2 or 3 logs "true". The second
                // analytics call below is skipped on failure.
                beaconParams.put("unlock_status", result2 != 4 ? "true" : "false");
                beaconParams.put("coin_amount", String.valueOf(totalCoins));
                beaconParams.put("point_amount", "");
                beaconParams.put("err_code", String.valueOf(errorCode));
                beaconParams.put("err_msg", errorMessage);
                BeaconWrapper.trackEventWithParams("OnConsume", beaconParams);

                if (result2 != 4) {
                    FirebaseAnalyticsWrapper.logEvent("OnConsume", FirebaseAnalyticsWrapper.toBundle(beaconParams));
                }

                // For results 1 to 3 with at least one chapter, each chapter gets event 202
                // carrying comic id, chapter id and result. Then one event 203 carries all the ids
                // and a label chosen by mode. chapterCount equals chapters.size() from onCreate,
                // so the id array fills exactly.
                if ((result2 == 1 || result2 == 2 || result2 == 3) && chapterCount > 0) {
                    EventManager eventManager = WeComicsApp.getInstance().getNetClient();
                    long chapterIds[] = new long[chapterCount];
                    int index = 0;
                    for (ComicInfo chapter : chapters) {
                        chapterIds[index++] = chapter.comicId;
                        eventManager.sendEvent(202, this.comicId, chapter.comicId, result2);
                    }
                    if (mode == 1) {
                        eventManager.sendEvent(203,
                                this.comicId, chapterIds, result2, "unlock_to_download");
                    } else {
                        eventManager.sendEvent(203,
                                this.comicId, chapterIds, result2, "just_unlock");
                    }
                }
                if (result2 == 1) {
                    showToast(getStringSafe(R.string.fmt_chapters_unlocked, chapterCount));
                } else if (result2 == 2) {
                    showToast(getStringSafe(R.string.fmt_chapters_unlocked_already_purchased, chapterCount));
                } else if (result2 == 3) {
                    showToast(getStringSafe(R.string.fmt_chapters_unlocked_free, chapterCount));
                } else {
                    showToast(R.string.purchase_chapter_failed);
                }
                // Every result, failure included, ends with paying cleared and the dialog closed.
                paying = false;
                finishSelfAllowingStateLoss();
                break;
            // Result of queryPurchasedChapters. A null list, from a failed request or a code other
            // than 2, re-enables unlock but leaves the summary as it was.
            case LOAD_PURCHASED_CHAPTERS:
                unlockButton.setEnabled(true);

                ArrayList<Long> purchasedIdList = (ArrayList<Long>) result;
                if (purchasedIdList == null || chapters == null) {
                    break;
                }

                // Filters a copy, so chapters still holds the full list that payWithCoins3 sends.
                ArrayList<ComicInfo> chaptersToUnlock = new ArrayList<>(chapters);

                int coinsToPay = 0;
                int purchasedChapters = 0;
                Iterator<ComicInfo> chapterIterator = chaptersToUnlock.iterator();
                while (chapterIterator.hasNext()) {
                    ComicInfo chapter = chapterIterator.next();
                    boolean purchased = false;
                    for (long purchasedId : purchasedIdList) {
                        if (chapter.comicId == purchasedId) {
                            purchased = true;
                            break;
                        }
                    }
                    if (purchased) {
                        purchasedChapters++;
                        chapterIterator.remove();
                    } else {
                        coinsToPay += chapter.rank;
                    }
                }

                // For example, with 5 chapters of which 2 are already bought, the summary shows 3
                // chapters and the summed rank of those 3.
                int chaptersToPay = chapterCount - purchasedChapters;
                if (Logger.DEBUG) {
                    logI(String.format(Locale.US, "%d of %d chapters(to be unlocked) have been purchased, %d remaining to be unlocked",
                            purchasedChapters, chapterCount, chaptersToPay));
                }

                // When nothing is left to pay, whether because everything is bought or the
                // remaining ranks sum to 0, the dialog closes without a purchase.
                if (coinsToPay == 0) {
                    finishSelfAllowingStateLoss();
                } else {
                    tvChaptersToUnlock.setText(getStringSafe(R.string.fmt_chapter_count_to_unlock, chaptersToPay));
                    tvCoinsToPay.setText(getStringSafe(R.string.fmt_coins_amount, AppUtils.formatNumber(coinsToPay)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRegisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();

        // Each registration here has a matching unregister below, with the same id and watcher.
        // Adding or removing one needs the same change in both places.
        eventManager.register(-99, chapterChangeListener);
        eventManager.register(211, coinsChangeListener);
        eventManager.register(212, coinsChangeListener);
        eventManager.register(100, unlockResultListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();

        eventManager.unregister(-99, chapterChangeListener);
        eventManager.unregister(211, coinsChangeListener);
        eventManager.unregister(212, coinsChangeListener);
        eventManager.unregister(100, unlockResultListener);
    }

    private void queryPurchasedChapters() {
        // Per-instance tag. A fragment already holding it means a lookup is still running, so a
        // second one is not started.
        String searchChapters3TaskFragTag = "BTF_PCDF_LoadPurchasedChapters#" + Integer.toHexString(hashCode());
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(searchChapters3TaskFragTag);
            if (fragment != null) {
                return;
            }
        }

        // Re-enabled when LOAD_PURCHASED_CHAPTERS reaches onPostResult.
        unlockButton.setEnabled(false);
        BackgroundTaskFragment searchChapters3TaskFrag = new BackgroundTaskFragment();
        searchChapters3TaskFrag.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                // Logged out yields an empty list, so every chapter stays in the amount to pay.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return new ArrayList<Long>();
                }

                RequestBuilder rb = new RequestBuilder();
                rb.setUrl("v1/Pay/android/getChapterBuyList/comic_id/" + comicId);
                rb.setHeaders(CommonHeaders.getInstance());
                HttpCall call = rb.build();
                Object response = new ResponseParser(call.execute2()).parse();
                if (response instanceof String) {
                    String jsonString = (String) response;
                    if (Logger.DEBUG) {
                        logI("Resp(v1/Pay/android/getChapterBuyList) = " + jsonString);
                    }
                    ChapterBuyStateResponse stateResponse = ServerResponse.fromJson2(jsonString, ChapterBuyStateResponse.class);
                    // Only errorCode 2 yields ids. Any other code, an unparsable body or a
                    // non-String response returns null.
                    if (stateResponse != null && stateResponse.errorCode == 2) {
                        return stateResponse.boughtChapterIds;
                    }
                }
                return null;
            }
        });
        searchChapters3TaskFrag.execBackgroundTask3(this, searchChapters3TaskFragTag, LOAD_PURCHASED_CHAPTERS);
    }

    private void payWithCoins3() {
        // The network check comes before the paying guard, so an offline tap shows a toast without
        // setting paying.
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }

        if (paying) {
            logW("payWithCoins(), skip, it's paying already");
            return;
        }

        paying = true;

        unlockButton.setEnabled(false);
        unlockButton.setText(R.string.paying);

        BackgroundTaskFragment payWithCoinsTaskFrag = new BackgroundTaskFragment();
        payWithCoinsTaskFrag.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {

            @Override
            public Object run() {
                // Reset on every attempt, so an outcome with no parsed response reports code 0 and
                // an empty message.
                errorCode = 0;
                errorMessage = "";

                StringBuilder chapters = new StringBuilder();
                // Builds the id list with commas only between entries, e.g. "101,102,103". It
                // always sends all chapterCount chapters.
                if (chapterCount > 0) {
                    for (int index = 0; index < chapterCount; index++) {
                        chapters.append(UnlockChaptersFragment.this.chapters.get(index).comicId);
                        if (index != chapterCount - 1) {
                            chapters.append(",");
                        }
                    }
                }
                RequestBuilder builder = new RequestBuilder();
                builder.setMethod("POST");
                builder.setUrl("v3/Unlock/chapter/batchBuy");
                builder.setHeaders(CommonHeaders.getInstance());

                HashMap<String, Object> body = new HashMap<>();
                body.put("comic_id", comicId);
                body.put("chapter_id_list", chapters.toString());
                builder.setParams(body);

                HttpCall call = builder.build();
                Object responseBody = new ResponseParser(call.execute2()).parse();

                // Event 350 is sent after the request returns, whatever its outcome.
                WeComicsApp.getInstance().getNetClient().send(350);

                if (responseBody instanceof String) {
                    String jsonString = (String) responseBody;
                    if (Logger.DEBUG) {
                        logI("Resp(v3/Unlock/chapter/batchBuy) = " + jsonString);
                    }
                    ServerResponse result = ServerResponse.fromJson2(jsonString, ServerResponse.class);
                    // Error code and message are kept for analytics from any parsed response, not
                    // only from the three mapped codes.
                    if (result != null) {
                        errorCode = result.errorCode;
                        errorMessage = result.message;
                        if (result.errorCode == 2) {
                            return 1;
                        }
                        if (result.errorCode == 1026) {
                            return 2;
                        }
                        if (result.errorCode == 1025) {
                            return 3;
                        }
                    }
                }

                // Reached for a non-String response, unparsable JSON, or any other server code.
                return 4;
            }
        });
        // A null tag skips the fragment-manager duplicate check. The paying flag is the only guard
        // against a second run.
        payWithCoinsTaskFrag.execBackgroundTask3(this, null, SINGLE_PURCHASE_OR_DOWNLOAD);
    }

    private void loadMyCoins(boolean forcedReload) {
        // Skipped once a balance has been shown, unless a reload is forced.
        if (coinsLoaded && !forcedReload) {
            return;
        }
        // If a fragment with this tag already exists, a query is still running and a new one is
        // not started.
        String loadMyCoins2TaskFragTag = "BTF_PurchaseToDL_Query#" + Integer.toHexString(hashCode());
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(loadMyCoins2TaskFragTag);
            if (fragment != null) {
                logW("Already a BTF there, tag = " + loadMyCoins2TaskFragTag);
                return;
            }
        }
        loadingCoinsView.setVisibility(View.VISIBLE);
        refreshCoinsView.setVisibility(View.INVISIBLE);

        BackgroundTaskFragment loadMyCoins2TaskFrag = new BackgroundTaskFragment();
        loadMyCoins2TaskFrag.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                // The balance comes back as event 211 or 212 tagged with queryTag and is handled
                // by coinsChangeListener. This task returns null.
                MidasPayManager.getInstance(mBaseActivity).queryCoins(queryTag);
                return null;
            }
        });
        loadMyCoins2TaskFrag.execBackgroundTask3(this, loadMyCoins2TaskFragTag, QUERY_MY_COINS);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_unlock_chapters;
    }
}
