/*
 * Shows a coin store sheet over a comic chapter, with a priced product list, first-purchase
 * bonuses and the user's coin balance. ProductListAdapter.loadPage starts an asynchronous
 * first-purchase query and fetches the product list from the server. It asks Midas for display
 * prices, then blocks until the first-purchase callback arrives and copies bonus data onto
 * matching products. A purchase click requires a logged-in user, sends analytics, starts a Midas
 * payment and reacts to its result code with tracking, a coin refresh and a dialog. Two
 * EventManager watchers keep the balance text current and restart loading after a reset event.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tencent.midas.oversea.api.APMidasPayAPI;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.ProductListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.me.coin.bean.MidasProductInfo;
import com.tencent.wecomic.me.coin.bean.MidasProductInfoResult;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.thirdparty.MidasPayManager.FirstPurchaseItem;
import com.tencent.wecomic.thirdparty.MidasPayManager.FirstPurchaseItem.ExSendItem;
import com.tencent.wecomic.util2.AppUtils;


import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PurchaseChapterFragment extends BaseFragment implements View.OnClickListener {
    private long comicId;
    private long chapterId;
    private boolean latestChapter;
    private View firstPurchaseView;
    private ProductListAdapter productAdapter;
    private TextView coinsCountView;
    /**
     * Flag delivered by the first-purchase query. The first-purchase icon shows only when this is
     * true and givenInfos is non-empty.
     */
    private boolean givenInfoFlag;
    private List<MidasPayManager.FirstPurchaseItem> givenInfos;
    /**
     * Set by either first-purchase callback and polled by loadPage. Only resetWatcher sets it back
     * to false, so a reload through another path finds it still true and reuses the earlier
     * givenInfos.
     */
    private boolean infoCallbackDone;

    /**
     * Handles event -99 only while the list is empty. It clears the first-purchase state so the
     * next loadPage waits for a fresh callback, then reloads the adapter.
     */
    private EventManager.Watcher resetWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventCode, Object... params) {
            if (productAdapter.getItemCount() == 0) {
                infoCallbackDone = false;
                if (null != PurchaseChapterFragment.this.givenInfos) {
                    PurchaseChapterFragment.this.givenInfos.clear();
                    PurchaseChapterFragment.this.givenInfos = null;
                }

                PurchaseChapterFragment.this.givenInfoFlag = false;
                productAdapter.reload();
            }
        }
    };

    /**
     * Shared by events 211 and 212 and acts only on balances tagged "QueryCoinsAsync". Event 211
     * shows the formatted coin count; any other code, such as 212, shows "--".
     */
    private EventManager.Watcher coinsWatcher = new EventManager.Watcher() {
        @Override
        public void onEvent(int eventCode, Object... params) {
            MidasPayManager.CoinBalance result = (MidasPayManager.CoinBalance) params[0];
            if ("QueryCoinsAsync".equals(result.extraTag)) {
                if (eventCode == 211) {
                    coinsCountView.setText(getStringSafe(R.string.fmt_my_coins,
                            AppUtils.formatNumber(result.coins)));
                } else {
                    coinsCountView.setText(getStringSafe(R.string.fmt_my_coins, "--"));
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            finishSelfAllowingStateLoss();
        }
    }

    /**
     * Arguments are optional. Without them comicId and chapterId stay at 0 (the field default),
     * while an argument bundle that lacks a key gives -1 for ids and false for latestChapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            comicId = bundle.getLong("_comic_id", -1);
            chapterId = bundle.getLong("_chapter_id", -1);
            latestChapter = bundle.getBoolean("_latest_chapter", false);
        }

        FacebookAnalyticsWrapper.logEvent(mBaseActivity, "Initial Checkout");

        Bundle params = new Bundle();
        params.putString("page_id", "ComicReadPage");
        params.putLong("comic_id", PurchaseChapterFragment.this.comicId);
        FirebaseAnalyticsWrapper.logEventWithContextAndParams(
                mBaseActivity, "Visit_coin_store", params);
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // Adds the comic and chapter context to the page-duration report; latestChapter is sent as
        // "yes" or "no".
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> params) {
                params.put("mod_id", "10130000");
                params.put("mod_name", "entire");
                params.put("item_type", "comic");
                params.put("item_id", String.valueOf(comicId));
                params.put("context_type", "comic");
                params.put("context_id", String.valueOf(comicId));
                params.put("chapter_id", String.valueOf(chapterId));
                params.put("latest_chapter", latestChapter ? "yes" : "no");
            }
        };
    }

    @Override
    protected void onFindViews(View view) {
        firstPurchaseView = view.findViewById(R.id.iv_first_purchase);
        View pv = view.findViewById(R.id.product_list);
        productAdapter = new ProductListAdapter(this, pv);
        // Loading starts as soon as the views exist. The balance line first shows the cached last
        // coin count until coinsWatcher delivers a fresh one.
        productAdapter.startLoading();

        coinsCountView = view.findViewById(R.id.tv_coins_count);

        coinsCountView.setText(getStringSafe(R.string.fmt_my_coins,
                MidasPayManager.getInstance(mBaseActivity).getLastCoins()));

        view.findViewById(R.id.iv_close).setOnClickListener(this);
    }

    @Override
    public boolean onNavBack(boolean visible) {
        finishSelfAllowingStateLoss();
        // Returning true reports the back press as handled after the sheet closes itself.
        return true;
    }

    /**
     * The same watcher instances are passed to unregister, and that pairing is what removes them;
     * coinsWatcher is registered for both balance result codes.
     */
    @Override
    protected void onRegisterEventWatchers() {
        EventManager nc = WeComicsApp.getInstance().getNetClient();
        nc.register(-99, resetWatcher);
        nc.register(211, coinsWatcher);
        nc.register(212, coinsWatcher);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager nc = WeComicsApp.getInstance().getNetClient();
        nc.unregister(-99, resetWatcher);
        nc.unregister(211, coinsWatcher);
        nc.unregister(212, coinsWatcher);
    }

    /**
     * Does nothing when the view is not attached, so calling it after teardown is harmless.
     */
    void updateFirstPurchaseIcon() {
        if (mViewAttached) {
            if (this.givenInfos != null && this.givenInfos.size() > 0 && this.givenInfoFlag) {
                firstPurchaseView.setVisibility(View.VISIBLE);
            } else {
                firstPurchaseView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks Midas for prices of every loaded product; a product with no data contributes "" so the
     * id list keeps the same order and size. The callback writes each returned price into the
     * matching ProductItem. When the callback arrives before loadPage has returned, the adapter
     * has no data yet, so no refresh is sent and the new price shows when the rows bind.
     */
    private void fetchProductInfo(final ArrayList<ProductItem> productItems) {
        List<String> productIds = new ArrayList<>(productItems.size());
        for (ProductItem item : productItems) {
            ProductListResponse.Product product = item.product;
            productIds.add(product == null ? "" : product.productId);
        }

        APMidasPayAPI.singleton().getProductInfo("gwallet", productIds, (map) -> {
            Logger.log(getLogTag(), "getProductInfo:" + map);
            MidasProductInfoResult result = AppUtils.fromJson(map, MidasProductInfoResult.class);
            // Prices change only when the result reports success and carries a non-empty list;
            // otherwise the server-provided prices stay.
            if (result.isSuccessful() && !AppUtils.isListEmpty(result.productInfoList)) {
                for (MidasProductInfo info : result.productInfoList) {
                    for (ProductItem item : productItems) {
                        if (info.productId.equals(item.product.productId)) {
                            item.product.price = info.price;
                        }
                    }
                }
                if (productAdapter.getDataCount() > 0) {
                    productAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "PurchaseCoinsPage";
    }

    @Override
    public String getPageName() {
        return "ComicPayPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_purchase_coins;
    }

    private class ProductListAdapter extends BaseListAdapter<Void, ProductItem, Void>
            implements View.OnClickListener {

        ProductListAdapter(Fragment fragment, View view) {
            super(fragment, view);
        }

        @Override
        protected void onPageLoaded(int page) {
            updateFirstPurchaseIcon();
        }

        /**
         * Starts the first-purchase query first so it runs while the item list request is in
         * flight. This method then blocks its calling thread on the HTTP call and on the wait loop
         * below. A null return marks the page as failed.
         */
        @Override
        protected ArrayList<ProductItem> loadPage(final int page, final int pageSize) {
            MidasPayManager.getInstance(mBaseActivity).queryFirstPurchase(new MidasPayManager.QueryCallback() {
                @Override
                public void onQuerySuccess(List<FirstPurchaseItem> list, boolean flag) {

                    PurchaseChapterFragment.this.givenInfos = list;
                    PurchaseChapterFragment.this.givenInfoFlag = flag;
                    infoCallbackDone = true;
                }

                @Override
                public void onQueryError(String msg) {
                    infoCallbackDone = true;
                }
            });

            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v2/Pay/getItemList");
            builder.setHeaders(CommonHeaders.getInstance());
            builder.putAttribute("_id", 13);
            HttpCall httpCall = builder.build();
            ResponseParser respParser = new ResponseParser(httpCall.execute2());
            Object response = respParser.parse();
            ArrayList<ProductItem> items = null;
            if (response instanceof String) {
                String responseJson = (String) response;
                if (Logger.enabled) {
                    logI("Resp(v2/Pay/getItemList) = " + responseJson);
                }
                ProductListResponse resp = ServerResponse.fromJson2(responseJson, ProductListResponse.class);
                // Only errorCode 2 produces items, one ProductItem per server product in server
                // order.
                if (resp != null && resp.errorCode == 2) {
                    final int len = resp.products.size();
                    items = new ArrayList<>(len);
                    for (int i = 0; i < len; i++) {
                        ProductItem item = new ProductItem();
                        item.product = resp.products.get(i);
                        items.add(item);
                    }
                }
            }

            if (items != null && items.size() > 0) {

                // The price lookup is asynchronous and is not waited for; only the first-purchase
                // data gates the result.
                fetchProductInfo(items);

                // Wait for the given info
                logI("Product list got from server, check whether given info callback has returned");
                int loopCount = 0;
                boolean logged = false;
                // Polls every 50 ms. loopCount reaches 301 after about 301 sleeps, roughly 15
                // seconds, and then the loop breaks even if the callback has just arrived, so that
                // case is handled as a timeout. A loopCount of 0 means the callback had already
                // run.
                while (!infoCallbackDone) {
                    if (!logged) {
                        logged = true;
                        logI("Wait for given info callback to be invoked...");
                    }
                    try {
                        Thread.sleep(50L); // sleep for 50 ms
                    } catch (InterruptedException ignored) {
                    }

                    loopCount++;
                    if (loopCount > 300) { // give up after 300 rounds of 50 ms
                        break;
                    }
                }

                if (loopCount <= 300) {
                    if (loopCount == 0) {
                        logI("Given info callback has already invoked");
                    } else {
                        logI("Given info callback successfully invoked, loop count = " + loopCount);
                    }
                    // A null givenInfos here means the query ended through onQueryError (or gave
                    // no list), and the whole page is dropped rather than shown without bonus
                    // data.
                    if (PurchaseChapterFragment.this.givenInfos != null) {

                        for (FirstPurchaseItem item : PurchaseChapterFragment.this.givenInfos) {

                            for (ProductItem productItem : items) {

                                // Matching is by coin amount. For each bonus entry only the first
                                // product with equal coins gets it; for example num 100 with
                                // sendNum 20 gives the 100-coin product givenCoins 20.
                                if (productItem.product.coins == item.num) {
                                    productItem.givenCoins = item.sendNum;
                                    productItem.givenName = item.exSendName;
                                    productItem.limited = item.firstPurchase;
                                    productItem.givenItems = item.exSendItems;
                                    break;
                                }
                            }
                        }
                    } else {
                        logW("Given info callback is a failure, mark as error");
                        items = null;
                    }
                } else {
                    logW("Time out to get the given info, mark as error");
                    items = null;
                }
            } else {
                logW("Failed to get product list");
            }
            return items;
        }

        @Override
        protected void registerLayouts(SparseIntArray map) {
            map.put(0, R.layout.item_product);
        }

        @Override
        protected ItemViewHolder createViewHolder(int type) {
            return new ProductViewHolder();
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Not logged in opens the login screen and starts no payment. Otherwise the row's
            // holder, stored as the button tag in initViews, gives the position of the product
            // that was tapped.
            if (id == R.id.tv_purchase) {
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(PurchaseChapterFragment.this.getContext(), LoginFragment.class);
                    return;
                }
                ProductViewHolder holder = (ProductViewHolder) view.getTag();
                int pos = holder.getPosition();
                final ProductItem item = productAdapter.getItem(pos);

                HashMap<String, String> pageClick = new HashMap<>();
                pageClick.put("page_id", getPageName());
                pageClick.put("mod_id", "10130001");
                pageClick.put("mod_name", "buttontools");
                pageClick.put("button_id", "coin_price");
                pageClick.put("item_type", "comic");
                pageClick.put("item_id", String.valueOf(PurchaseChapterFragment.this.comicId));
                pageClick.put("context_type", "comic");
                pageClick.put("context_id", String.valueOf(PurchaseChapterFragment.this.comicId));
                pageClick.put("chapter_id", String.valueOf(PurchaseChapterFragment.this.chapterId));
                pageClick.put("latest_chapter", PurchaseChapterFragment.this.latestChapter ? "yes" : "no");
                pageClick.put("coin_amount", String.valueOf(item.product.coins));
                pageClick.put("gen_coin_amount", String.valueOf(item.givenCoins));
                pageClick.put("point_amount", "0");
                BeaconWrapper.trackEventWithParams("OnPageClick", pageClick);

                Bundle bundle = new Bundle();
                bundle.putString("currency", item.product.currency);
                bundle.putString("value", item.product.price);
                FacebookAnalyticsWrapper.logEventWithParams(
                        mBaseActivity, "Purchase", bundle);

                Bundle bundles = new Bundle();
                bundles.putString("page_id", "ComicReadPage");
                bundles.putLong("comic_id", PurchaseChapterFragment.this.comicId);
                bundles.putString("currency", item.product.currency);
                bundles.putString("value", item.product.price);
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(
                        mBaseActivity, "Payment", bundles);

                // pay2 gets the chosen product itself plus its bonus coins, so the payment uses
                // the merged item and not a fresh server lookup.
                HashMap<String, Object> map = new HashMap<>();
                map.put("_is_specific_p", true);
                map.put("_specific_p", item.product);
                map.put("_given_coins", item.givenCoins);
                MidasPayManager.getInstance(mBaseActivity).pay2(mBaseActivity, map, new MidasPayManager.PayResultListener() {
                    @Override
                    public void onPayResult(int code, int msgCode, String msg) {
                        HashMap<String, String> onRecharge = new HashMap<>();
                        onRecharge.put("page_id", getPageName());
                        onRecharge.put("mod_id", "10130002");
                        onRecharge.put("mod_name", "results");
                        onRecharge.put("item_type", "comic");
                        onRecharge.put("item_id", String.valueOf(PurchaseChapterFragment.this.comicId));
                        onRecharge.put("context_type", "comic");
                        onRecharge.put("context_id", String.valueOf(PurchaseChapterFragment.this.comicId));
                        onRecharge.put("chapter_id", String.valueOf(PurchaseChapterFragment.this.chapterId));
                        onRecharge.put("latest_chapter", PurchaseChapterFragment.this.latestChapter ? "yes" : "no");
                        // Code 1 is logged as success, 2 as cancel and any other code as failure.
                        // Only success is also sent to Firebase.
                        onRecharge.put("recharge_status", code == 1 ? "true" : (code == 2 ? "cancel" : "false"));
                        onRecharge.put("coin_amount", String.valueOf(item.product.coins));
                        onRecharge.put("gen_coin_amount", String.valueOf(item.givenCoins));
                        onRecharge.put("point_amount", "0");
                        onRecharge.put("err_code", String.valueOf(msgCode));
                        onRecharge.put("err_msg", String.valueOf(msg));
                        onRecharge.put("ext1", item.limited ? "first" : "");
                        BeaconWrapper.trackEventWithParams("OnRecharge", onRecharge);

                        if (code == 1) {
                            FirebaseAnalyticsWrapper.logEvent("OnRecharge", FirebaseAnalyticsWrapper.toBundle(onRecharge));
                        }

                        // On success the sheet closes if still attached, and a new coin query
                        // starts; its result reaches coinsWatcher through event 211 or 212.
                        if (code == 1) {

                            if (mViewAttached) {
                                PurchaseChapterFragment.this.finishSelfAllowingStateLoss();
                            }
                            MidasPayManager.getInstance(mBaseActivity).startCoinQuery();
                        }
                        if (mViewAttached) {
                            ConfirmDialogFragment dialog = new ConfirmDialogFragment();

                            // Code 1 shows the success text and 3 shows the failure text. Any
                            // other code, including 2, shows the canceled text.
                            if (code == 1) {
                                dialog.setMessage(getStringSafe(R.string.top_up_suc));
                            } else if (code == 3) {
                                dialog.setMessage(getStringSafe(R.string.top_up_failed));
                            } else {
                                dialog.setMessage(getStringSafe(R.string.top_up_canceled));
                            }
                            dialog.setRightButtonText(R.string.dlg_btn_got_it);
                            dialog.setCancelable(false);

                            // Any exception from show is dropped, so the result dialog is simply
                            // skipped when it can't be shown.
                            try {
                                dialog.show(PurchaseChapterFragment.this.getFragmentManager(), "WDF");
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        }

        private class ProductViewHolder extends ItemViewHolder {
            private TextView productName;
            private TextView givenCoinsView;
            private TextView purchaseButton;
            private TextView limitedSign;
            private View addSign;
            private View givenSign;
            private LinearLayout givenShellsContainer;

            @Override
            protected void bindData(final ProductItem item, int pos, int layout) {
                productName.setText(getStringSafe(R.string.fmt_coins_amount2,
                        AppUtils.formatNumber(item.product.coins)));
                // Both bonus flags are worked out before the signs are set, because the corner
                // sign needs either kind of bonus.
                boolean hasGivenCoin = item.givenCoins > 0; //送币
                boolean hasGivenShell = item.givenItems != null && item.givenItems.size() > 0;

                limitedSign.setVisibility(View.INVISIBLE); // 默认隐藏
                givenSign.setVisibility(View.INVISIBLE); // 默认隐藏

                Log.i("wcy", "itemWrapper.mLimitedPurchase:" + item.limited);

                // The first-purchase sign takes priority. A limited item never shows the plain
                // bonus sign, even when it also has bonus coins or items.
                if (item.limited) { // 首次购买送币
                    limitedSign.setVisibility(View.VISIBLE);
                } else if (hasGivenCoin || hasGivenShell) { // 普通赠送币
                    givenSign.setVisibility(View.VISIBLE);
                }

                if (hasGivenCoin) {
                    addSign.setVisibility(View.VISIBLE);
                    givenCoinsView.setVisibility(View.VISIBLE);
                    givenCoinsView.setText(AppUtils.formatNumber(item.givenCoins));
                } else {
                    addSign.setVisibility(View.GONE);
                    givenCoinsView.setVisibility(View.GONE);
                }

                if (hasGivenShell) {
                    givenShellsContainer.setVisibility(View.VISIBLE);

                    // The cut is stored back into item.givenItems, so the list is shortened for
                    // good and later binds see at most three entries.
                    if (item.givenItems.size() > 3) { // 最大只显示3个赠送道具
                        item.givenItems = item.givenItems.subList(0, 3);
                    }

                    // Entries with an empty name are dropped before layout. With items named "A",
                    // "" and "B", children 0 and 1 show "A" and "B" and child 2 stays hidden.
                    List<ExSendItem> validItems = new ArrayList<>();
                    for (ExSendItem i : item.givenItems) {
                        if (!TextUtils.isEmpty(i.name)) {
                            validItems.add(i);
                        }
                    }

                    // Every child is hidden first, so slots left over from a recycled row with
                    // more bonus items don't stay visible.
                    int childCount = givenShellsContainer.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        givenShellsContainer.getChildAt(i).setVisibility(View.GONE);
                    }

                    for (int i = 0; i < validItems.size(); i++) {
                        if (!TextUtils.isEmpty(validItems.get(i).name)) {
                            givenShellsContainer.getChildAt(i).setVisibility(View.VISIBLE);
                        } else {
                            givenShellsContainer.getChildAt(i).setVisibility(View.GONE);
                        }
                        ViewGroup v = (ViewGroup) givenShellsContainer.getChildAt(i);
                        ImageView imageView = (ImageView) v.getChildAt(0);
                        TextView textView = (TextView) v.getChildAt(1);
                        textView.setText(validItems.get(i).count);
                        GlideImageLoader.load(imageView, validItems.get(i).url, false);
                    }
                } else {
                    givenShellsContainer.setVisibility(View.GONE);
                }

                purchaseButton.setText(item.product.price);
            }

            @Override
            public void initViews(View itemView) {
                productName = itemView.findViewById(R.id.tv_product_name);
                addSign = itemView.findViewById(R.id.tv_add_sign);
                givenSign = itemView.findViewById(R.id.tv_given_sign);
                givenCoinsView = itemView.findViewById(R.id.tv_given_info_coins);
                limitedSign = itemView.findViewById(R.id.tv_limited_purchase_sign);
                givenShellsContainer = itemView.findViewById(R.id.tv_given_info_shells_container);
                purchaseButton = itemView.findViewById(R.id.tv_purchase);
                // The holder is stored as the tag so the adapter-wide click listener can find the
                // row position. The cool-down is applied to the purchase button.
                purchaseButton.setTag(this);
                purchaseButton.setOnClickListener(ProductListAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(purchaseButton);
            }
        }
    }

    /**
     * One product row: the server product plus first-purchase bonus data copied in by loadPage.
     * limited marks a first-purchase offer and is reported as "first" in recharge tracking.
     */
    private static class ProductItem {

        int givenCoins;
        public List<ExSendItem> givenItems;
        ProductListResponse.Product product;
        String givenName;
        boolean limited;
    }

}
