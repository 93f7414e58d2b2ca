/*
 * Runs an automatic coin unlock for one comic chapter as soon as its view is built. A background
 * task asks the payment manager for the coin balance, and the answer comes back as event 211 or
 * 212 through balanceListener rather than through onPostResult. payWithCoins2 then does one of two
 * things: if coins fall short it opens PurchaseChapterFragment as a child, and otherwise it posts
 * the buy request on a background task whose integer status returns to onPostResult under request
 * code 2. The paying flag spans from that request until its result, holding off back navigation
 * and a second purchase, and tracking events are sent at the view, cancel and result points.
 */
package com.tencent.wecomic.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.transition.Slide;
import androidx.transition.Transition;

import com.tencent.wecomic.ComicInfo;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.read.ComicsPreviewActivity;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.ViewTouchBlocker;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.HashMap;

public class AutoPurchaseChapterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Per-instance tag handed to queryCoins so balance events meant for other screens can be told
     * apart. It is built in onCreate from this instance's hash code in hex.
     */
    private String autoPurchaseTag;
    /**
     * Read from '_comic_id', falling back to -1 when the key is absent.
     */
    private long comicId;
    private boolean isLatestChapter;
    /**
     * Parcelable chapter from the arguments. Its comicId field is what every request and tracking
     * event sends as chapter_id, and its rank field is the coin price.
     */
    private ComicInfo chapter;
    private int coinPrice;
    /**
     * True from the moment the buy task is queued until onPostResult handles request code 2,
     * whatever the outcome.
     */
    private boolean paying;
    private TextView unlockButton;

    /**
     * Receives both balance events registered in onRegisterEventWatchers. Only results tagged with
     * this instance's autoPurchaseTag or with 'QueryCoinsAsync' are acted on; all others are
     * logged and dropped.
     */
    private EventManager.Watcher balanceListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int which, Object... args) {
            MidasPayManager.CoinBalance result = (MidasPayManager.CoinBalance) args[0];
            if (autoPurchaseTag.equals(result.extraTag) || "QueryCoinsAsync".equals(result.extraTag)) {
                // Event 211 carries a usable balance and goes on to the price check. The other
                // registered event (212) resets the button so a tap can retry.
                if (which == 211) {
                    payWithCoins2(result.coins);
                } else {
                    unlockButton.setText(R.string.fmt_auto_paying_failed);
                    unlockButton.setEnabled(true);
                    showToast(R.string.operation_failed);
                }
            } else {
                logW("Discarding balance query result event, unrelated extra " + result.extraTag);
            }
        }
    };

    @Override
    protected int getLayoutResource() {
        return R.layout.f_auto_purchase_chapter;
    }

    /**
     * Shows the paying label, disables the button and starts the balance query off the main
     * thread. The query task is keyed by a per-instance tag, so if one is still attached the
     * method returns early instead of stacking a second query.
     */
    private void startAutoPurchase() {
        String balanceTag = "BTF_AutoPurchase_Query#" + Integer.toHexString(this.hashCode());
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            Fragment maybeExists = manager.findFragmentByTag(balanceTag);
            if (maybeExists != null) {
                logW("Already a BTF there, tag = " + balanceTag);
                return;
            }
        }
        unlockButton.setText(getStringSafe(R.string.fmt_auto_paying, chapter.title));
        unlockButton.setEnabled(false);
        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                MidasPayManager.getInstance(mBaseActivity).queryCoins(autoPurchaseTag);
                return null;
            }
        });
        // Request code 1 has no case in onPostResult. The task returns null, and the balance
        // arrives through balanceListener instead.
        btf.execBackgroundTask3(this, balanceTag, 1);
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // Tapping the unlock button restarts the whole flow from the balance query.
        if (i == R.id.tv_auto_unlocking) {
            startAutoPurchase();
        } else if (i == R.id.iv_close) {
            performNavBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onFindViews calls startAutoPurchase, because the query passes this
        // tag on.
        autoPurchaseTag = "AutoPurchaseQuery#" + Integer.toHexString(hashCode());
        Bundle args = getArguments();
        if (args != null) {
            comicId = args.getLong("_comic_id", -1);
            isLatestChapter = args.getBoolean("_last_chapter");
            chapter = args.getParcelable("_chapter");
            // The chapter's rank is used as the price in coins, both for the balance comparison
            // and for the reported amount.
            coinPrice = chapter.rank;
        }
    }

    @Override
    protected void onFindViews(View view) {
        ViewTouchBlocker.blockTouch(view);
        // Inside the preview activity, the bottom spacer is given the height of the top display
        // cutout. If the activity reports no cutout, the spacer keeps its inflated height.
        if (mBaseActivity instanceof ComicsPreviewActivity) {
            Rect topCutoutBound = ((ComicsPreviewActivity) mBaseActivity).getTopCutoutBound();
            if (topCutoutBound != null) {
                View bottomCutoutAreaView = view.findViewById(R.id.v_bottom_cutout_area);
                ViewGroup.LayoutParams params = bottomCutoutAreaView.getLayoutParams();
                params.height = topCutoutBound.height();
                bottomCutoutAreaView.setLayoutParams(params);
            }
        }
        unlockButton = (TextView) view.findViewById(R.id.tv_auto_unlocking);
        unlockButton.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(unlockButton);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        // The purchase starts without a tap, as soon as the views are ready.
        startAutoPurchase();
    }

    @Override
    public boolean onNavBack(boolean fromSystem) {
        // While a buy request is in flight this returns true and records nothing. Only the false
        // path sends the two tracking events, with status values '2' and '0'.
        if (paying) {
            return true;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("comic_id", String.valueOf(comicId));
        params.put("chapter_id", String.valueOf(chapter.comicId));
        params.put("status", "2");
        params.put("is_auto", "1");
        BeaconWrapper.trackEventWithParams("10064", params);

        HashMap<String, String> paymentParams = new HashMap<>();
        paymentParams.put("page_id", getPageName());
        paymentParams.put("data_type", "pay");
        paymentParams.put("mod_id", "10120004");
        paymentParams.put("comic_id", String.valueOf(comicId));
        paymentParams.put("chapter_id", String.valueOf(chapter.comicId));
        paymentParams.put("is_auto", "1");
        paymentParams.put("amount", String.valueOf(coinPrice));
        paymentParams.put("status", String.valueOf(0));
        BeaconWrapper.trackEventWithParams("OnResult", paymentParams);

        return false;
    }

    @Override
    protected void onPostResult(int requestCode, String tag, Object result) {
        // Only request code 2, the buy task, is handled; its result is the int status computed in
        // payWithCoins2.
        switch (requestCode) {
            case 2:
                int status = (int) result;
                switch (status) {
                    case 1: // Fall-through
                    case 2:
                    case 3:
                        // Statuses 1 to 3 come from server error codes 2, 1026 and 1025
                        // respectively. They are broadcast as event 202 on the net client with the
                        // comic id, chapter id and status, and this fragment changes nothing else
                        // on those paths.
                        WeComicsApp.getInstance().getNetClient()
                            .sendEvent(202, comicId, chapter.comicId, status);
                        break;
                    // Status 4 covers any other error code, an unparsable body or a non-string
                    // response. The button is re-enabled so the user can retry.
                    case 4:
                        unlockButton.setText(R.string.fmt_auto_paying_failed);
                        unlockButton.setEnabled(true);
                        showToast(R.string.purchase_chapter_failed);
                        break;
                    default:
                        // Do nothing
                }
                // Cleared for every status, so back navigation and new purchases are allowed
                // again.
                paying = false;
                break;
            default:
                // Do nothing
        }
    }

    @Override
    protected void onRegisterEventWatchers() {
        EventManager em = WeComicsApp.getInstance().getNetClient();
        em.register(211, balanceListener);
        em.register(212, balanceListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager em = WeComicsApp.getInstance().getNetClient();
        em.unregister(211, balanceListener);
        em.unregister(212, balanceListener);
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        // An OnView event is recorded each time the fragment becomes visible, not only on first
        // show.
        if (visible) {
            HashMap<String, String> paymentParams = new HashMap<>();
            paymentParams.put("page_id", getPageName());
            paymentParams.put("data_type", "pay");
            paymentParams.put("mod_id", "10120002");
            paymentParams.put("comic_id", String.valueOf(comicId));
            paymentParams.put("chapter_id", String.valueOf(chapter.comicId));
            paymentParams.put("is_auto", "1");
            BeaconWrapper.trackEventWithParams("OnView", paymentParams);
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "AutoUnlockPage";
    }

    @Override
    public String getPageName() {
        return "UnlockPage";
    }

    /**
     * Receives the balance from event 211. Example: with coinPrice 50, a balance of 49 opens the
     * product sheet, while a balance of exactly 50 goes on to buy, since the check is strictly
     * less-than.
     */
    private void payWithCoins2(int balance) {
        if (balance < coinPrice) {
            showToast(R.string.not_enough_coins, 1);

            // Both slides target only cl_products_layout, so that view enters and leaves from the
            // bottom edge.
            Transition enterTransition = new Slide(Gravity.BOTTOM);
            enterTransition.addTarget(R.id.cl_products_layout);
            Transition exitTransition = new Slide(Gravity.BOTTOM);
            exitTransition.addTarget(R.id.cl_products_layout);

            Bundle args = new Bundle();
            args.putLong("_comic_id", comicId);
            args.putLong("_chapter_id", chapter.comicId);
            // isLatestChapter, read from '_last_chapter', is passed on under the key
            // '_latest_chapter'.
            args.putBoolean("_latest_chapter", isLatestChapter);

            // The purchase screen is added on top of this one inside cl_purchase_chapter_root. It
            // does not replace this fragment, is not on the back stack, and is committed at once.
            new BaseFragment.FragmentLauncher(this)
                .setFragmentClass(PurchaseChapterFragment.class)
                .setChildMode(true).setContainerId(R.id.cl_purchase_chapter_root)
                .setArguments(args).setReplace(false).setAddToBackStack(false)
                .setEnterTransition(enterTransition)
                .setExitTransition(exitTransition)
                .setCommitNow(true)
                .build();
            return;
        }

        // The balance check runs before this guard, so a short balance still opens the purchase
        // sheet even while a buy is in flight.
        if (paying) {
            logW("payWithCoins(), skip, it's paying already");
            return;
        }

        // With no network, paying stays false and the button is left as it is, so no request is
        // queued.
        if (!AppUtils.isNetworkAvailable(mBaseActivity)) {
            showToast(R.string.network_down);
            return;
        }

        // Set before the task starts, so a second balance result arriving meanwhile cannot queue
        // another buy.
        paying = true;
        unlockButton.setText(getStringSafe(R.string.fmt_auto_paying, chapter.title));
        unlockButton.setEnabled(false);
        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                // 10064
                HashMap<String, String> params = new HashMap<>();
                params.put("comic_id", String.valueOf(comicId));
                params.put("chapter_id", String.valueOf(chapter.comicId));
                params.put("is_auto", "1");

                HashMap<String, String> paymentParams = new HashMap<>();
                paymentParams.put("page_id", getPageName());
                paymentParams.put("data_type", "pay");
                paymentParams.put("mod_id", "10120004");
                paymentParams.put("comic_id", String.valueOf(comicId));
                paymentParams.put("chapter_id", String.valueOf(chapter.comicId));
                paymentParams.put("is_auto", "1");
                paymentParams.put("amount", String.valueOf(coinPrice));

                RequestBuilder rb = new RequestBuilder();
                rb.setMethod("POST").setUrl("v3/Unlock/android/chapter/buy")
                    .setHeaders(CommonHeaders.getInstance());
                HashMap<String, Object> data = new HashMap<>();
                data.put("comic_id", comicId);
                data.put("chapter_id", chapter.comicId);
                rb.setParams(data);
                HttpCall call = rb.build();
                Object response = new ResponseParser(call.execute2()).parse();
                // Starts at 4 and stays there unless the server returns one of the three
                // recognised error codes.
                int status = 4;
                if (response instanceof String) {
                    String text = (String) response;
                    if (Logger.DEBUG) {
                        logI("Resp(v3/Unlock/android/chapter/buy) = " + text);
                    }
                    ServerResponse r = ServerResponse.fromJson2(text, ServerResponse.class);
                    if (r != null) {
                        params.put("err_code", String.valueOf(r.errorCode));
                        params.put("err_msg", r.message);
                        paymentParams.put("err_code", String.valueOf(r.errorCode));
                        paymentParams.put("err_msg", r.message);
                        // Error codes 2, 1025 and 1026 map to statuses 1, 3 and 2. Each of them
                        // reports status '0' for the 10064 event and '2' for OnResult, while every
                        // other outcome reports '1' for both.
                        if (r.errorCode == 2) {
                            status = 1;
                            params.put("status", "0");
                            BeaconWrapper.trackEventWithParams("10064", params);

                            paymentParams.put("status", "2");
                            BeaconWrapper.trackEventWithParams("OnResult", paymentParams);
                        } else if (r.errorCode == 1025) {
                            status = 3;
                            params.put("status", "0");
                            BeaconWrapper.trackEventWithParams("10064", params);

                            paymentParams.put("status", "2");
                            BeaconWrapper.trackEventWithParams("OnResult", paymentParams);
                        } else if (r.errorCode == 1026) {
                            status = 2;
                            params.put("status", "0");
                            BeaconWrapper.trackEventWithParams("10064", params);

                            paymentParams.put("status", "2");
                            BeaconWrapper.trackEventWithParams("OnResult", paymentParams);
                        } else {
                            params.put("status", "1");
                            BeaconWrapper.trackEventWithParams("10064", params);

                            paymentParams.put("status", "1");
                            BeaconWrapper.trackEventWithParams("OnResult", paymentParams);
                        }
                    } else {
                        params.put("status", "1");
                        BeaconWrapper.trackEventWithParams("10064", params);

                        paymentParams.put("status", "1");
                        BeaconWrapper.trackEventWithParams("OnResult", paymentParams);
                    }
                } else {
                    params.put("status", "1");
                    BeaconWrapper.trackEventWithParams("10064", params);

                    paymentParams.put("status", "1");
                    BeaconWrapper.trackEventWithParams("OnResult", paymentParams);
                }
                return status;
            }
        });
        // No tag is given for the buy task; its result comes back through onPostResult under
        // request code 2.
        btf.execBackgroundTask3(this, null, 2);
    }
}
