/*
 * Shows the coin wallet page as a list: a header with the user's coin balance, then purchasable
 * coin products, then footer rows for more payment options and locale tips. The adapter's loadPage
 * fetches the product list over HTTP, starts an asynchronous price lookup through the payment
 * library, and waits up to about 15 s for first-purchase gift data before merging gifts into
 * products by coin amount. The balance is queried in a background task fragment tagged with
 * coinsQueryTag, and the reply comes back as an event that sets coinsLoadState and coinsBalance,
 * which the header holder reads. Login, logout and successful purchases reset this shared state
 * and reload the balance or the whole list. Header updates are pushed as integer payloads whose
 * meanings are set in CoinsHolder.bindPayloads.
 */
package com.tencent.wecomic.coins;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.transition.Slide;

import com.tencent.midas.oversea.api.APMidasPayAPI;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseListAdapter;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.ProductListResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.fragments.CoinsRecordsFragment;
import com.tencent.wecomic.fragments.FeedbackCheckFragment;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.fragments.RouterArgsFragment;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.me.coin.bean.MidasProductInfo;
import com.tencent.wecomic.me.coin.bean.MidasProductInfoResult;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;
import com.tencent.wecomic.util2.AppUtils;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import app.config.IoUtils;
import app.config.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的金币钱包页面
 */
public class CoinsFragment extends RouterArgsFragment implements View.OnClickListener {
    // 未登录时提示文字的字号，印尼语文案较长，使用较小的字号
    private static final int titleTextSize = WeComicsApp.getInstance().getLocaleTag().equals("id_ID") ? 17 : 22;
    /**
     * 本页面发起的金币余额查询所带的标签，用于识别查询结果
     */
    String coinsQueryTag;
    /**
     * Created in onFindViews and then used by every listener and holder to push header payloads,
     * reload the list or read the loaded products.
     */
    ProductAdapter adapter;
    /**
     * 赠送信息是否已经查询完毕（无论成功与否）
     */
    boolean givenInfoReady;
    /**
     * Gift entries from the first-purchase query. Null until that callback succeeds, and set back
     * to null after a successful purchase or a logout with no products. loadPage merges them into
     * products by coin amount, and the header notification shows only when the list is non-empty
     * and givenInfoFromServer is true.
     */
    List<MidasPayManager.FirstPurchaseItem> givenInfoList;
    /**
     * Source flag passed by the first-purchase callback; the header notification needs it to be
     * true as well as a non-empty givenInfoList.
     */
    boolean givenInfoFromServer;
    /**
     * Balance query state as assigned in this class: 0 after logout, 1 while the background query
     * runs, 2 after a success event, 3 after a failure event. Only 2 lets the header show
     * coinsBalance and lets loadCoins(false) skip a new query.
     */
    private int coinsLoadState;
    /**
     * Balance taken from the last success event; the header shows it only while coinsLoadState is
     * 2, and logout zeroes it.
     */
    private int coinsBalance;
    // 是否展示更多支付方式的入口
    private boolean payMoreEnabled;
    /**
     * 标识头部是否已经显示了
     */
    private boolean coinsHeaderShown;
    /**
     * Registered for event types 100 and 101 in onRegisterEventWatchers.
     */
    private EventManager.Watcher loginListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            // Type 100 sets up the payment manager again, shows "--" in the header through payload
            // 4 and forces a new balance query even if one already loaded. Any other registered
            // type (101) puts the login prompt back through payload 3.
            if (type == 100) {
                MidasPayManager.getInstance(mBaseActivity).init3(mBaseActivity, () -> {
                    logI("Re-provide callback detected");
                    // The task is given this page, whose context and query tag it uses.
                    ThreadPools.executor.execute(new DeferredTask(CoinsFragment.this));
                }, true);
                adapter.notifyPayload(0, 4);
                loadCoins(true);
            } else {
                adapter.notifyPayload(0, 3);
            }
        }
    };
    /**
     * Registered for event type -99; clears the shown balance and, if no products are loaded,
     * restarts the product load.
     */
    private EventManager.Watcher logoutListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            loadCoins(false);
            // 清除上一个用户的余额并重新显示登录提示
            coinsLoadState = 0;
            coinsBalance = 0;
            // Payload 3 makes the header show the login prompt at the smaller titleTextSize.
            adapter.notifyPayload(0, 3);

            // Only when the list holds no products is the gift state cleared and loadPage run
            // again. A list that already loaded keeps its products and gift data.
            if (adapter.getDataCount() == 0) {
                // 恢复到首次进入页面的状态
                givenInfoReady = false;
                if (givenInfoList != null) {
                    givenInfoList.clear();
                    givenInfoList = null;
                }
                givenInfoFromServer = false;
                adapter.reload();
            }
        }
    };
    /**
     * 金币余额查询结果
     */
    private EventManager.Watcher coinsQueryListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            // Both registered event types, 211 and 212, must carry a CoinBalance as their first
            // argument.
            MidasPayManager.CoinBalance coinBalance = (MidasPayManager.CoinBalance) args[0];
            // Accepts results tagged with this page's own tag or with "QueryCoinsAsync". A reply
            // carrying another instance's tag, such as "MyCoinsQuery#" with a different hash, is
            // ignored.
            if (coinsQueryTag.equals(coinBalance.extraTag) || "QueryCoinsAsync".equals(coinBalance.extraTag)) {
                // Type 211 stores the balance and sends payload 1 to display it; any other type
                // sets state 3 and sends payload 2, which shows "--".
                if (type == 211) {
                    coinsLoadState = 2;
                    coinsBalance = coinBalance.coins;
                    adapter.notifyPayload(0, 1);
                } else {
                    coinsLoadState = 3;
                    adapter.notifyPayload(0, 2);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Each toolbar button reports a click with its own button_id before opening its page.
        int i = v.getId();
        if (i == R.id.tv_coins_feedback) {
            HashMap<String, String> args = new HashMap<>();
            args.put("page_id", getPageName());
            args.put("mod_id", "10110001");
            args.put("mod_name", "buttontools");
            args.put("button_id", "contact_us");
            BeaconWrapper.trackEventWithParams("OnPageClick", args);
            // The feedback page opens without a back stack entry and without enter or exit
            // transitions.
            FragmentLauncher l = new FragmentLauncher(this);
            l.setFragmentClass(FeedbackCheckFragment.class);
            l.setAddToBackStack(false);
            l.setReplace(false);
            l.setEnterTransition(null);
            l.setExitTransition(null);
            l.build();
        } else if (i == R.id.tv_coins_records) {
            HashMap<String, String> args = new HashMap<>();
            args.put("page_id", getPageName());
            args.put("mod_id", "10110001");
            args.put("mod_name", "buttontools");
            args.put("button_id", "record");
            BeaconWrapper.trackEventWithParams("OnPageClick", args);
            // The records page slides in from the end edge and is put over this page with
            // setCover(true) instead of replacing it.
            FragmentLauncher l = new FragmentLauncher(this);
            l.setFragmentClass(CoinsRecordsFragment.class);
            l.setEnterTransition(new Slide(Gravity.END));
            l.setReplace(false);
            l.setCover(true);
            l.build();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the identity hash in hex; for example, hash 0x1f3a gives "MyCoinsQuery#1f3a".
        // It is set here, before onFindViews can call loadCoins, because coinsQueryListener calls
        // equals on it.
        coinsQueryTag = "MyCoinsQuery#" + Integer.toHexString(hashCode());

        Bundle bundle = new Bundle();
        bundle.putString("page_id", getPageName());
        FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity, "Visit_coin_store", bundle);
        FacebookAnalyticsWrapper.logEvent(mBaseActivity, "Initial Checkout");

        // The more-options row is enabled only when the app config exists and its archived flag is
        // true. The value is read only here, so refreshCoinsState and getItemViewType use the
        // value from page creation.
        if (WeComicsApp.getInstance().getAppConfig() != null) {
            payMoreEnabled = WeComicsApp.getInstance().getAppConfig().archived;
        }
    }

    @Override
    protected FragmentMonitor onCreateFragmentMonitor() {
        // Adds module fields and the previous page name as "refer" to the page-duration report.
        return new PageDurationMonitor(this) {
            @Override
            protected void appendReportParams(HashMap<String, String> args) {
                args.put("mod_id", "10110000");
                args.put("mod_name", "entire");
                args.put("refer", getPrevPageNameSafe());
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onFindViews(View contentView) {
        View productListView = contentView.findViewById(R.id.product_list);
        (adapter = new ProductAdapter(this, productListView)).startLoading();
        View records = contentView.findViewById(R.id.tv_coins_records);
        records.setOnClickListener(this);
        // Both toolbar buttons get a click cool-down so a quick double tap does not open two
        // pages.
        ViewClickCoolDownSet.setClickCoolDown(records);
        View feedback = contentView.findViewById(R.id.tv_coins_feedback);
        feedback.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(feedback);

        // 已登录时加载金币余额
        if (WeComicsApp.getInstance().getCurrentUser() != null) {
            loadCoins(false);
        }
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "CoinsPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_coins;
    }

    @Override
    public String getPageName() {
        return "CoinPayPage";
    }

    @Override
    public void onPause() {
        super.onPause();

        // Logged on every pause of this page, not only when it is left for good.
        FirebaseAnalyticsWrapper.logCommonEvent("OnCoinPage");
    }

    @Override
    protected void onRegisterEventWatchers() {
        // The watchers go on the event center returned by getNetClient. Each register here is
        // paired with an unregister below for the same type and watcher, so no watcher stays
        // registered after this page unregisters.
        EventManager eventCenter = WeComicsApp.getInstance().getNetClient();
        eventCenter.register(100, loginListener);
        eventCenter.register(101, loginListener);
        eventCenter.register(-99, logoutListener);
        eventCenter.register(211, coinsQueryListener);
        eventCenter.register(212, coinsQueryListener);
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventCenter = WeComicsApp.getInstance().getNetClient();
        eventCenter.unregister(100, loginListener);
        eventCenter.unregister(101, loginListener);
        eventCenter.unregister(-99, logoutListener);
        eventCenter.unregister(211, coinsQueryListener);
        eventCenter.unregister(212, coinsQueryListener);
    }

    /**
     * 刷新金币区域的状态，前提是产品信息必须已经就绪
     */
    private void refreshCoinsState() {
        // Adapter rows exist only while the view is attached, so nothing is added before the view
        // is attached or after it is gone.
        if (!mViewAttached) {
            return;
        }

        // When loadPage returned null the list is empty, and no header or footer is added.
        if (adapter.getDataCount() > 0) {
            // 首次执行时添加头部、更多支付方式与提示条目，之后只刷新通知区域
            if (!coinsHeaderShown) {
                // The header goes in as view type 1; getItemViewType reports every index below the
                // header count as type 1.
                adapter.addHeaderItem(null, 1);
                if (payMoreEnabled) {
                    // The pay-more entry is appended before the tips row, the same order
                    // getItemViewType expects.
                    adapter.addFooterItem(null, 3);
                }

                // The tips footer is always last. getItemViewType returns 4 for every index past
                // the products and the optional pay-more row.
                adapter.addFooterItem(null, 4);
                coinsHeaderShown = true;
            } else {
                // Later loads, after a reload on logout or purchase, keep the existing header.
                // Payload 5 only updates the notification, because the gift data was fetched
                // again.
                adapter.notifyPayload(0, 5);
            }
        }
    }

    /**
     * 获取各个产品的指定货币单位的现价，结果返回后刷新 UI
     *
     * @param pwList 产品列表
     */
    private void fetchProductPrices(final ArrayList<ProductItem> pwList) {
        // IDs are collected in product order. An item with null productInfo adds an empty string,
        // so the ID list stays as long as the product list.
        List<String> productIds = new ArrayList<String>(pwList.size());
        for (ProductItem pw : pwList) {
            ProductListResponse.Product pi = pw.productInfo;
            productIds.add(pi == null ? "" : pi.productId);
        }

        // The lookup is asynchronous, and its callback can run after loadPage has returned and the
        // list is shown, so the callback refreshes the adapter itself.
        APMidasPayAPI.singleton().getProductInfo("gwallet", productIds, resp -> {
            Logger.log(getLogTag(), "getProductInfo:" + resp);
            MidasProductInfoResult result = AppUtils.fromJson(resp, MidasProductInfoResult.class);
            // When the response fails or has no entries, the products keep the price strings from
            // the server product list.
            if (!result.isSuccessful()) {
                return;
            }

            if (AppUtils.isListEmpty(result.productInfoList)) {
                return;
            }

            // Matches by product ID in a nested loop; every local item with that ID gets the
            // payment library's price string.
            for (MidasProductInfo mpi : result.productInfoList) {
                for (ProductItem pi : pwList) {
                    if (mpi.productId.equals(pi.productInfo.productId)) {
                        pi.productInfo.price = mpi.price;
                    }
                }
            }
            // Only notifies when the adapter already has rows.
            if (adapter.getItemCount() > 0) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 通过支付库拉取金币余额
     */
    private void loadCoins(boolean force) {
        // A non-forced call returns early only in state 2 (loaded). States 0, 1 and 3 go on to
        // query, and the login watcher forces a query after an account change.
        if (!force && coinsLoadState == 2) {
            return;
        }

        FragmentManager fm = getFragmentManager();
        // A background task fragment already under this tag means a query is still running, so
        // only one runs at a time.
        if (fm != null && fm.findFragmentByTag("BTF_Coins_LoadCoins") != null) {
            logW("A BTF loading coins is already there, skip.");
            return;
        }

        // State 1 stays until coinsQueryListener moves it to 2 or 3, or a logout resets it to 0.
        coinsLoadState = 1;
        BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                MidasPayManager mpm = MidasPayManager.getInstance(mBaseActivity);
                // The balance is not returned from this body; it arrives as a 211 or 212 event
                // carrying coinsQueryTag, so run returns null.
                mpm.queryCoins(coinsQueryTag);
                return null;
            }
        });
        // Starts the body under the same tag that the duplicate check above looks for.
        btf.execBackgroundTask3(this, "BTF_Coins_LoadCoins", 0);
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_my_coins;
    }

    class ProductAdapter extends BaseListAdapter<Void, ProductItem, Void> implements View.OnClickListener {
        ProductAdapter(Fragment fragment, View listView) {
            super(fragment, listView);
        }

        @Override
        protected void registerLayouts(SparseIntArray layouts) {
            // View types: 1 is the balance header, 2 a product row, 3 the more-options footer and
            // 4 the tips footer. getItemViewType and createViewHolder use the same numbers.
            layouts.put(1, R.layout.item_coins_panel);
            layouts.put(2, R.layout.item_product);
            layouts.put(3, R.layout.item_pay_more_options);
            layouts.put(4, R.layout.item_coins_tips);
        }

        /**
         * 定义两个动作，一是产品清单的获取，一是赠送信息的获取，两者齐备之后，开始绘制界面，如果
         * 任何一个获取失败，则以整体失败来看待
         *
         * @param pageStart 页面起始下标
         * @param pageSize  拉取单页的最大连续项目量
         * @return 产品列表，失败时可能为 null
         */
        @Override
        protected ArrayList<ProductItem> loadPage(int pageStart, int pageSize) {
            // 提前发起赠送信息的查询，无论成功与否，回调后都标记为已就绪
            MidasPayManager.getInstance(mBaseActivity).queryFirstPurchase(new MidasPayManager.QueryCallback() {
                @Override
                public void onQuerySuccess(List<MidasPayManager.FirstPurchaseItem> purchaseItemList, boolean fromServer) {
                    // The list and its source flag are stored before givenInfoReady is set, so the
                    // waiting loop in loadPage, which stops on givenInfoReady, reads them after
                    // they are assigned.
                    givenInfoList = purchaseItemList;
                    givenInfoFromServer = fromServer;
                    givenInfoReady = true;
                }

                @Override
                public void onQueryError(final String err) {
                    // An error marks the query done but leaves givenInfoList null, and loadPage
                    // treats that as a failure of the whole page.
                    givenInfoReady = true;
                }
            });

            // pList stays null unless the body parses and the errorCode check passes; a null
            // return is the adapter's sign of a failed load.
            ArrayList<ProductItem> pList = null;
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v2/Pay/getItemList");
            builder.setHeaders(CommonHeaders.getInstance());
            builder.putAttribute("_id", 13);
            HttpCall call = builder.build();
            // execute2 runs the request before this line continues; only a String result from the
            // parser is handled, and any other result leaves pList null.
            Object resp = new ResponseParser(call.execute2()).parse();
            if (resp instanceof String) {
                final String resp2 = (String) resp;
                if (Logger.enabled)
                    logI("Resp(v2/Pay/getItemList) = " + resp2);
                ProductListResponse response = ServerResponse.fromJson2(resp2, ProductListResponse.class);
                // Products are built only when errorCode equals 2. Each product is wrapped in a
                // ProductItem whose gift fields stay at their defaults until the merge below.
                if (response != null && response.errorCode == 2) {
                    final int pSize = response.products.size();
                    pList = new ArrayList<ProductItem>(pSize);
                    for (int i = 0; i < pSize; ++i) {
                        ProductItem pItem = new ProductItem();
                        pItem.productInfo = response.products.get(i);
                        pList.add(pItem);
                    }
                }
            }

            // An empty or null list skips the price lookup and the wait, and returns as it is.
            if (pList != null && pList.size() > 0) {
                // 请求产品的真实价格
                fetchProductPrices(pList);

                logI("Product list got from server, check whether given info callback has returned");
                // 等待赠送信息查询完毕，最多等待约 15 秒
                final int loopCycle = 50; // 毫秒
                // 15000 / 50 = 300 checks, so the wait lasts about 15 s at most, and this method
                // blocks its thread for that long.
                final int loopCount = 15000 / loopCycle;
                int logged = 0;
                int outterLoop = 0;
                // Example: if the gift callback already ran, the loop never starts and outterLoop
                // stays 0. If it runs during the third sleep, the loop ends with outterLoop 3. If
                // it never runs, the counter reaches 301 and the loop breaks.
                while (!givenInfoReady) {
                    if (logged == 0) {
                        logI("Wait for given info callback to be invoked...");
                        logged = 1;
                    }

                    try {
                        Thread.sleep(loopCycle);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed; the loop keeps counting and checking.
                        e.printStackTrace();
                    }

                    if (++outterLoop > loopCount) {
                        break;
                    }
                }

                // On timeout the whole product list is dropped even though the server returned it,
                // so a missing gift answer fails the page.
                if (outterLoop > loopCount) {
                    logW("Time out to get the given info, mark as error");
                    pList = null;
                } else {
                    if (outterLoop == 0) {
                        logI("Given info callback has already invoked");
                    } else {
                        logI("Given info callback successfully invoked, loop count = " + outterLoop);
                    }

                    // 按金币数量把赠送信息合并到对应的产品上
                    if (givenInfoList != null) {
                        // Each gift entry goes to the first product with the same coin count, and
                        // break stops the search there. Example: with products of 100, 500 and 500
                        // coins and a gift entry for 500, only the second row gets the gift.
                        for (MidasPayManager.FirstPurchaseItem item : givenInfoList) {
                            for (ProductItem pw : pList) {
                                if (pw.productInfo.coins == item.num) {
                                    pw.genCoins = item.sendNum;
                                    pw.givenNote = item.exSendName;
                                    pw.limitedPurchase = item.firstPurchase;//限定一次性购买
                                    pw.shellGifts = item.exSendItems;
                                    break;
                                }
                            }
                        }
                    } else {
                        // A failed gift query also turns the page into a failed load.
                        logW("Given info callback is a failure, mark as error");
                        pList = null;
                    }
                }
            } else {
                logW("Failed to get product list");
            }

            return pList;
        }

        @Override
        protected int getItemViewType(int index) {
            // Index order is headers, products, the optional pay-more row, then tips. Example with
            // 1 header, 5 products and payMoreEnabled: index 0 gives 1, indexes 1–5 give 2, index
            // 6 gives 3 and index 7 gives 4.
            final int headers = getHeaderCount();
            final int products = getDataCount();
            if (index < headers) {
                return 1;
            }

            if (index < headers + products) {
                return 2;
            }

            // When payMoreEnabled is false, index headers + products falls through to 4. This
            // matches refreshCoinsState, which then adds only the tips footer.
            if (index < headers + products + 1 && payMoreEnabled) {
                return 3;
            }

            return 4;
        }

        @Override
        protected ViewHolder createViewHolder(int layout) {
            // The value passed in is the view type from getItemViewType; 4, or any value not
            // handled above, gets a TipsHolder.
            if (layout == 1) {
                return new CoinsHolder();
            }
            if (layout == 2) {
                return new ProductHolder();
            }
            if (layout == 3) {
                return new MoreOptionsHolder();
            }

            return new TipsHolder();
        }

        @Override
        protected void onLoadDone(boolean firstPage, boolean noMoreData) {
            // Runs after every load, including reloads after logout or purchase.
            refreshCoinsState();
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.tv_purchase) {
                // Buying needs a logged-in user; otherwise the login page opens and no click is
                // reported.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(CoinsFragment.this.getContext(), LoginFragment.class);
                    return;
                }
                // The holder was stored as the button's tag in ProductHolder.initViews.
                ProductHolder purchaseHolder = (ProductHolder) v.getTag();
                int position = purchaseHolder.getPosition();
                // Adapter positions count header rows, so the header count is subtracted. Example:
                // one header and position 3 give product index 2.
                ProductItem pw = getItem(position - getHeaderCount());

                HashMap<String, String> args = new HashMap<>();
                args.put("page_id", getPageName());
                args.put("mod_id", "10110001");
                args.put("mod_name", "buttontools");
                args.put("button_id", "coin_price");
                args.put("coin_amount", String.valueOf(pw.productInfo.coins));
                args.put("gen_coin_amount", String.valueOf(pw.genCoins));
                args.put("point_amount", "0");
                BeaconWrapper.trackEventWithParams("OnPageClick", args);

                // 数据平台，针对支付的统计
                Bundle params = new Bundle();
                // The price string is the server value until fetchProductPrices replaces it with
                // the payment library's price.
                params.putString("currency", pw.productInfo.currency);
                params.putString("value", pw.productInfo.price);
                FacebookAnalyticsWrapper.logEventWithParams(mBaseActivity, "Purchase", params);

                Bundle params2 = new Bundle();
                params2.putString("page_id", getPageName());
                params2.putString("currency", pw.productInfo.currency);
                params2.putString("value", pw.productInfo.price);
                FirebaseAnalyticsWrapper.logEventWithContextAndParams(mBaseActivity, "Payment", params2);

                // Marks a purchase of one given product and carries that product and its gift
                // coins. The same map is reused if the user retries from the cancel dialog.
                final HashMap<String, Object> reserved = new HashMap<String, Object>();
                reserved.put("_is_specific_p", true);
                reserved.put("_specific_p", pw.productInfo);
                reserved.put("_given_coins", pw.genCoins);
                MidasPayManager.getInstance(mBaseActivity).pay2(mBaseActivity, reserved, new MidasPayManager.PayResultListener() {
                    @Override
                    public void onPayResult(final int code, final int err, final String message) {
                        // Kept so that a retry passes this same listener to pay2, and its result
                        // goes through this same handling.
                        final MidasPayManager.PayResultListener that = this;

                        HashMap<String, String> args = new HashMap<>();
                        args.put("page_id", getPageName());
                        args.put("mod_id", "10110002");
                        args.put("mod_name", "results");
                        // Example: code 1 gives "true", code 2 gives "cancel" and any other code
                        // gives "false".
                        args.put("recharge_status", (code == 1 ? Boolean.TRUE : (code == 2 ? "cancel" : Boolean.FALSE)).toString());
                        args.put("coin_amount", String.valueOf(pw.productInfo.coins));
                        args.put("gen_coin_amount", String.valueOf(pw.genCoins));
                        args.put("point_amount", "0");
                        args.put("err_code", String.valueOf(err));
                        args.put("err_msg", "" + message);
                        // Set to "first" only for first-purchase-only products.
                        args.put("ext1", pw.limitedPurchase ? "first" : "");
                        BeaconWrapper.trackEventWithParams("OnRecharge", args);

                        if (code == 1) {
                            FirebaseAnalyticsWrapper.logEvent("OnRecharge", FirebaseAnalyticsWrapper.toBundle(args));
                        }

                        if (code == 1) {
                            // After a successful payment a new balance query is started through
                            // the payment manager.
                            MidasPayManager.getInstance(mBaseActivity).startCoinQuery();
                        }

                        final View contentView = CoinsFragment.this.getView();
                        // With the view gone or detached no dialog is shown; the reporting and the
                        // balance query above have already run.
                        if (contentView == null || !mViewAttached) {
                            return;
                        }

                        // 延后 200 毫秒弹出支付结果提示
                        contentView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final ConfirmDialogFragment dlg = new ConfirmDialogFragment();
                                if (code == 1) {
                                    // After success the gift state is cleared and the list
                                    // reloaded, so loadPage fetches products and first-purchase
                                    // data again. refreshCoinsState then sends payload 5 for the
                                    // notification.
                                    givenInfoReady = false;
                                    if (givenInfoList != null) {
                                        givenInfoList.clear();
                                        givenInfoList = null;
                                    }
                                    givenInfoFromServer = false;
                                    adapter.reload();
                                    dlg.setMessage(getStringSafe(R.string.top_up_suc));
                                    dlg.setRightButtonText(R.string.dlg_btn_got_it);
                                } else if (code == 2) {
                                    // A cancel reports the popup and asks whether to buy again
                                    // instead of just informing the user.
                                    HashMap<String, String> args = new HashMap<>();
                                    args.put("page_id", getPageName());
                                    args.put("mod_id", "10110004");
                                    args.put("mod_name", "cancelpopup");
                                    args.put("button_id", "coins");
                                    BeaconWrapper.trackEventWithParams("OnPageMod", args);

                                    dlg.setMessage(getStringSafe(R.string.dlg_content_confirm_cancel_purchasing));
                                    dlg.setRightButtonText(R.string.purchase);
                                    dlg.setLeftButtonText(R.string.cancel);
                                    dlg.setCallback(new ConfirmDialogFragment.DialogCallback() {
                                        @Override
                                        public void onLeftButtonClick() {
                                            HashMap<String, String> args = new HashMap<>();
                                            args.put("page_id", getPageName());
                                            args.put("mod_id", "10110004");
                                            args.put("mod_name", "cancelpopup");
                                            args.put("button_id", "cancel");
                                            BeaconWrapper.trackEventWithParams("OnPageClick", args);
                                        }

                                        @Override
                                        public boolean confirmRightButton() {
                                            HashMap<String, String> args = new HashMap<>();
                                            args.put("page_id", getPageName());
                                            args.put("mod_id", "10110004");
                                            args.put("mod_name", "cancelpopup");
                                            args.put("button_id", "purchase");
                                            BeaconWrapper.trackEventWithParams("OnPageClick", args);

                                            // 用原来的参数重新发起支付
                                            MidasPayManager.getInstance(mBaseActivity).pay2(mBaseActivity, reserved, that);

                                            return true;
                                        }
                                    });
                                } else {
                                    dlg.setMessage(getStringSafe(R.string.top_up_failed));
                                    dlg.setRightButtonText(R.string.dlg_btn_got_it);
                                }
                                // The dialog can only be closed with its buttons.
                                dlg.setCancelable(false);
                                // An exception from show is logged and not thrown, so it cannot
                                // undo the payment result handled above.
                                try {
                                    dlg.show(getFragmentManager(), "WDF");
                                } catch (Exception e) {
                                    logE("onPayResult(), show pay tips error: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }, 200L);
                    }
                });
            } else if (id == R.id.tv_pay_more_options) {
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(CoinsFragment.this.getContext(), LoginFragment.class);
                    return;
                }
                // 更多支付方式，不指定具体产品
                final HashMap<String, Object> reserved = new HashMap<String, Object>();
                // Only a flag is sent here: no product and no gift coins are attached.
                reserved.put("_is_specific_p", false);
                MidasPayManager.getInstance(mBaseActivity).pay2(mBaseActivity, reserved, new MidasPayManager.PayResultListener() {
                    @Override
                    public void onPayResult(final int code, final int err, final String message) {
                        // A successful payment starts a balance query. Unlike the product path,
                        // there is no reporting and no list reload.
                        if (code == 1) {
                            MidasPayManager.getInstance(mBaseActivity).startCoinQuery();
                        }

                        final View contentView = CoinsFragment.this.getView();
                        if (contentView == null || !mViewAttached) {
                            return;
                        }

                        // 延后 200 毫秒弹出支付结果提示
                        contentView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final ConfirmDialogFragment dlg = new ConfirmDialogFragment();
                                // Code 1 means success and 3 means failure, and every other code
                                // is shown as canceled. The product path instead treats 2 as
                                // cancel and every other code except 1 as failure.
                                if (code == 1) {
                                    dlg.setMessage(getStringSafe(R.string.top_up_suc));
                                } else if (code == 3) {
                                    dlg.setMessage(getStringSafe(R.string.top_up_failed));
                                } else {
                                    dlg.setMessage(getStringSafe(R.string.top_up_canceled));
                                }
                                dlg.setRightButtonText(R.string.dlg_btn_got_it);
                                dlg.setCancelable(false);
                                try {
                                    dlg.show(getFragmentManager(), "WDF");
                                } catch (Exception e) {
                                    logE("onPayResult(), show pay tips error: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }, 200L);
                    }
                });
            } else if (id == R.id.tv_coins_count) {
                // A tap on the balance only does something for a logged-out user, by opening the
                // login page.
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(CoinsFragment.this.getContext(), LoginFragment.class);
                    return;
                }
            }
        }

        private class CoinsHolder extends BaseListAdapter<Void, ProductItem, Void>.HeaderViewHolder {
            private TextView coinsCountView;
            private View notificationView;

            @Override
            protected void bindData(Void item, int position, int layout) {
                // A logged-in user gets the large text size. The balance shows only in state 2,
                // and "--" shows while loading, after a failure or after a reset.
                if (WeComicsApp.getInstance().getCurrentUser() != null) {
                    coinsCountView.setTextSize(35);
                    if (coinsLoadState == 2) {
                        coinsCountView.setText(AppUtils.formatNumber(coinsBalance));
                    } else {
                        coinsCountView.setText("--");
                    }
                } else {
                    coinsCountView.setTextSize(titleTextSize);
                    coinsCountView.setText(R.string.login_to_check_coins);
                }
                // The notification needs a non-empty gift list that came from the server.
                if (givenInfoList != null && givenInfoList.size() > 0 && givenInfoFromServer) {
                    notificationView.setVisibility(View.VISIBLE);
                } else {
                    notificationView.setVisibility(View.GONE);
                }
            }

            @Override
            public void initViews(View root) {
                coinsCountView = root.findViewById(R.id.tv_coins_count);
                coinsCountView.setOnClickListener(ProductAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(coinsCountView);
                notificationView = root.findViewById(R.id.tv_coins_notification);
            }

            @Override
            protected void bindPayloads(Void item, List<Object> payloads) {
                // Payloads come from notifyPayload(0, n): 1 shows the balance, 2 and 4 show "--",
                // 3 shows the login prompt and 5 updates the notification. Other values are
                // ignored. Payloads are applied in order, so the last one that sets the text wins.
                if (payloads.size() > 0) {
                    for (Object obj : payloads) {
                        if (obj instanceof Integer) {
                            int value = (Integer) obj;
                            if (value == 1) {
                                coinsCountView.setTextSize(35);
                                coinsCountView.setText(AppUtils.formatNumber(coinsBalance));
                            } else if (value == 2) {
                                coinsCountView.setTextSize(35);
                                coinsCountView.setText("--");
                            } else if (value == 3) {
                                coinsCountView.setTextSize(titleTextSize);
                                coinsCountView.setText(R.string.login_to_check_coins);
                            } else if (value == 4) {
                                coinsCountView.setTextSize(35);
                                coinsCountView.setText("--");
                            } else if (value == 5) {
                                if (givenInfoList != null && givenInfoList.size() > 0 && givenInfoFromServer) {
                                    notificationView.setVisibility(View.VISIBLE);
                                } else {
                                    notificationView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }

        private class ProductHolder extends BaseListAdapter<Void, ProductItem, Void>.ItemViewHolder {
            private TextView nameView;
            private TextView purchaseView;
            private TextView givenCoinsView;
            private TextView limitedView;//首购标志
            private View addSignView, givenSignView;
            private LinearLayout shellsContainer;

            @Override
            protected void bindData(ProductItem data, int position, int layout) {
                // The product name shows its formatted coin count.
                nameView.setText(getStringSafe(R.string.fmt_coins_amount2, AppUtils.formatNumber(data.productInfo.coins)));
                // Both badges are hidden first because holders are reused across rows.
                limitedView.setVisibility(View.INVISIBLE);
                givenSignView.setVisibility(View.INVISIBLE);

                Log.i("dev", "itemWrapper.mLimitedPurchase:" + data.limitedPurchase);
                // 是否需要显示（加）赠送金币
                boolean hasGenCoins = data.genCoins > 0;
                //是否需要显示辅助赠送内容
                boolean hasGenShells = data.shellGifts != null && data.shellGifts.size() > 0;
                // The first-purchase badge comes before the gift badge; a row never shows both.
                if (data.limitedPurchase) {
                    limitedView.setVisibility(View.VISIBLE);
                } else if (hasGenCoins || hasGenShells) {
                    givenSignView.setVisibility(View.VISIBLE);
                }
                if (hasGenCoins) {
                    addSignView.setVisibility(View.VISIBLE);
                    givenCoinsView.setVisibility(View.VISIBLE);
                    givenCoinsView.setText(AppUtils.formatNumber(data.genCoins));
                } else {
                    addSignView.setVisibility(View.GONE);
                    givenCoinsView.setVisibility(View.GONE);
                }

                if (hasGenShells) {
                    shellsContainer.setVisibility(View.VISIBLE);
                    // Truncation replaces data.shellGifts with a sublist of the first three, so
                    // the item itself keeps at most three entries from its first bind on.
                    if (data.shellGifts.size() > 3) {
                        //最多显示 3 个赠送内容
                        List<MidasPayManager.FirstPurchaseItem.ExSendItem> shellShowsList = data.shellGifts.subList(0, 3);
                        data.shellGifts = shellShowsList;
                    }
                    //去掉所有赠送内容为空的
                    List<MidasPayManager.FirstPurchaseItem.ExSendItem> shellShowsList = new ArrayList<>();
                    for (MidasPayManager.FirstPurchaseItem.ExSendItem shellList : data.shellGifts) {
                        if (!TextUtils.isEmpty(shellList.name)) {
                            shellShowsList.add(shellList);
                        }
                    }

                    // All children are hidden first so gift views left from a row bound earlier
                    // with more entries do not stay visible.
                    int viewCount = shellsContainer.getChildCount();
                    for (int i = 0; i < viewCount; i++) {
                        shellsContainer.getChildAt(i).setVisibility(View.GONE);
                    }

                    for (int i = 0; i < shellShowsList.size(); i++) {
                        if (!TextUtils.isEmpty(shellShowsList.get(i).name)) {
                            shellsContainer.getChildAt(i).setVisibility(View.VISIBLE);
                        } else {
                            shellsContainer.getChildAt(i).setVisibility(View.GONE);
                        }

                        // Each child must be a ViewGroup with the icon at index 0 and the count
                        // text at index 1. The container needs at least as many children as shown
                        // entries, at most three.
                        ViewGroup vg_item = (ViewGroup) shellsContainer.getChildAt(i);
                        ImageView ic_shell = (ImageView) vg_item.getChildAt(0);
                        TextView tv_shell_count = (TextView) vg_item.getChildAt(1);
                        tv_shell_count.setText(shellShowsList.get(i).count);
                        GlideImageLoader.load(ic_shell, shellShowsList.get(i).url, false);
                    }
                } else {
                    shellsContainer.setVisibility(View.GONE);
                }

                // Shows the price string, which changes once fetchProductPrices finishes and the
                // adapter is notified.
                purchaseView.setText(data.productInfo.price);
            }

            @Override
            public void initViews(View root) {
                nameView = root.findViewById(R.id.tv_product_name);
                addSignView = root.findViewById(R.id.tv_add_sign);
                givenSignView = root.findViewById(R.id.tv_given_sign);
                givenCoinsView = root.findViewById(R.id.tv_given_info_coins);
                limitedView = root.findViewById(R.id.tv_limited_purchase_sign);
                shellsContainer = root.findViewById(R.id.tv_given_info_shells_container);
                purchaseView = root.findViewById(R.id.tv_purchase);
                // The holder is stored as the tag so ProductAdapter.onClick can find the row's
                // position.
                purchaseView.setTag(this);
                purchaseView.setOnClickListener(ProductAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(purchaseView);
            }
        }

        private class MoreOptionsHolder extends BaseListAdapter<Void, ProductItem, Void>.FooterViewHolder {
            @Override
            public void initViews(View root) {
                // This row binds no data; it only forwards taps to ProductAdapter.onClick.
                View productView = root.findViewById(R.id.tv_pay_more_options);
                productView.setOnClickListener(ProductAdapter.this);
                ViewClickCoolDownSet.setClickCoolDown(productView);
            }
        }

        private class TipsHolder extends BaseListAdapter<Void, ProductItem, Void>.FooterViewHolder {
            private TextView tipsView;

            @Override
            protected void bindData(Void item, int position, int layout) {
                // Assets are read through the activity, so the text is set only while the view is
                // attached.
                if (mViewAttached) {
                    // 按当前语言读取 assets 中的提示文案
                    try {
                        // For locale tag "id_ID" the asset read is "c_tips_id_ID.txt". A missing
                        // file throws IOException, which is printed, and the tips text stays as it
                        // was.
                        String tips = IoUtils.readStreamAsString(mBaseActivity.getAssets().open("c_tips_" + WeComicsApp.getInstance().getLocaleTag() + ".txt"));
                        tipsView.setText(tips);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void initViews(View root) {
                tipsView = root.findViewById(R.id.tv_coins_tips);
            }
        }
    }

    /**
     * Wraps one server product together with the gift data merged in loadPage. genCoins is 0,
     * limitedPurchase false and shellGifts null until a gift entry with the same coin count is
     * merged.
     */
    static class ProductItem {
        ProductListResponse.Product productInfo;
        /**
         * Extra coins given with this product; 0 hides the plus sign and the count.
         */
        int genCoins;
        String givenNote;
        boolean limitedPurchase;//是否是第一次才可购买
        /**
         * Extra gift items; ProductHolder.bindData cuts this list down to at most three.
         */
        public List<MidasPayManager.FirstPurchaseItem.ExSendItem> shellGifts;

        /**
         * Only code inside this file creates items, in loadPage.
         */
        private ProductItem() {}
    }
}
