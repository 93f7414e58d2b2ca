/*
 * Runs a three-part diagnostic: an external storage check, a ping of each listed domain and a load
 * of each listed image url. The collected TestRecords are published through a LiveData and can be
 * posted as a feedback report. setupTestItems must run first, since it creates the three TestItems
 * and the record list that startTests and every check use. startTests fetches the domain and image
 * lists from the server while the storage check runs on a worker thread. Each finished check adds
 * its record and bumps finishedCount, and the call that brings it to three posts the records and
 * resets the count.
 */
package com.tencent.wecomic.networkcheck;

import android.app.Application;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.tencent.lib.multi.MultiTypeAdapter;
import com.tencent.mmkv.MMKV;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.setting.testing.CollectionUtilsKt;
import com.tencent.wecomic.setting.testing.TestItem;
import com.tencent.wecomic.setting.testing.model.TestRecord;
import com.tencent.wecomic.util2.AppUtils;

import app.config.Logger;
import app.net.http.client.Http;
import app.net.http.client.HttpCallback;
import app.net.http.client.HttpRequest;
import app.net.http.client.HttpResponse;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetworkCheckViewModel extends AndroidViewModel {

    /**
     * Shared ping helper used by every domain check; being static, one instance serves every view
     * model.
     */
    public static final PingTool Companion = new PingTool();
    private final Lazy testItemList$delegate = LazyKt.lazy(TestItemListFactory.INSTANCE);
    private final Lazy resultLiveData$delegate = LazyKt.lazy(RecordLiveDataFactory.INSTANCE);
    private TestItem mDomainTestItem;
    private TestItem mImageTestItem;
    private TestItem mSDcardTestItem;
    /**
     * Counts finished checks of the current run; notifyIfFinished swaps it back to 0 when it
     * reaches mTestingItemCount, so startTests never has to reset it.
     */
    private final AtomicInteger finishedCount = new AtomicInteger(0);
    /**
     * Set to 3 by setupTestItems; the value finishedCount must reach before results are posted.
     */
    private int mTestingItemCount;
    private List<TestRecord> mRecords;
    /**
     * These lists survive across runs, so a list parsed or read from cache earlier stays in use
     * when a later response omits it, because the cache fallback only runs while the field is
     * null.
     */
    private List<String> domainList;
    private List<String> imageUrlList;

    public NetworkCheckViewModel(Application application) {
        super(application);
    }

    /**
     * Fetches the domains and image urls to check; every outcome either starts both network checks
     * or counts both as finished, so finishedCount can still reach its target.
     */
    private final void loadCheckItems() {
        Http.get("/api/v1.7.0/check/getCheckItemList").enqueue(
                new HttpCallback() {
                    @Override
                    public void onFailure(HttpResponse response) {
                        Toast.makeText(WeComicsApp.getInstance(), R.string.load_check_item_list_err, Toast.LENGTH_SHORT).show();
                        TestRecord testRecord = new TestRecord("网络错误:" + response.errorMessage);
                        testRecord.ok = false;
                        mRecords.add(testRecord);
                        mDomainTestItem.notifyStatusChanged(3);
                        mImageTestItem.notifyStatusChanged(3);
                        // On failure both network checks are marked failed and count as finished;
                        // the run is published once the SD card check has finished too.
                        finishedCount.addAndGet(2);
                        notifyIfFinished(finishedCount);
                    }

                    @Override
                    public void onSucceed(HttpResponse res) {
                        // The lists arrive as JSON strings under data.domain_list and
                        // data.image_list and are parsed into lists of strings.
                        String data = res.getField("data");
                        if (data != null) {
                            String domainJson = res.getFieldOf(data, "domain_list");
                            String imageJson = res.getFieldOf(data, "image_list");
                            Logger.log("===>", "domainJson:" + domainJson);
                            Logger.log("===>", "imageJson:" + imageJson);
                            if (domainJson != null) {
                                domainList = res.parseList(domainJson, String.class);
                                if (domainList != null) {
                                    // Each parsed list is cached in MMKV as a string set under its
                                    // own key, which the fallback below reads on a later run.
                                    Set<String> domainSet = CollectionUtilsKt.listToSet(domainList);
                                    MMKV mmkv = MMKV.defaultMMKV();
                                    if (mmkv != null) {
                                        mmkv.putStringSet("domain_list", domainSet);
                                    }
                                }
                            }
                            if (imageJson != null) {
                                imageUrlList = res.parseList(imageJson, String.class);
                                if (imageUrlList != null) {
                                    Set<String> imageUrlSet = CollectionUtilsKt.listToSet(imageUrlList);
                                    MMKV mmkv = MMKV.defaultMMKV();
                                    if (mmkv != null) {
                                        mmkv.putStringSet("image_url_list", imageUrlSet);
                                    }
                                }
                            }
                        }
                        // Fall back to the lists cached by an earlier successful load
                        if (domainList == null) {
                            MMKV mmkv = MMKV.defaultMMKV();
                            Set<String> domainList = mmkv != null ? mmkv.getStringSet("domain_list", null) : null;
                            if (domainList != null) {
                                NetworkCheckViewModel.this.domainList = CollectionUtilsKt.setToList(domainList);
                                Logger.log("===>", "獲取本地默認domain：" + domainList.size());
                            }
                        }
                        if (imageUrlList == null) {
                            MMKV mmkv = MMKV.defaultMMKV();
                            Set<String> imageUrlList = mmkv != null ? mmkv.getStringSet("image_url_list", null) : null;
                            if (imageUrlList != null) {
                                NetworkCheckViewModel.this.imageUrlList = CollectionUtilsKt.setToList(imageUrlList);
                                Logger.log("===>", "獲取本地默認imageUrl：" + imageUrlList.size());
                            }
                        }
                        // If either list is still missing, neither network check starts: a failed
                        // record is added and both are marked failed, as when the request fails.
                        if (domainList != null && imageUrlList != null) {
                            if (domainList != null) {
                                startDomainTests(domainList);
                            }
                            if (imageUrlList != null) {
                                startImageTests(imageUrlList);
                            }
                            return;
                        }
                        Toast.makeText(WeComicsApp.getInstance(), R.string.load_check_item_list_err, Toast.LENGTH_SHORT).show();
                        TestRecord testRecord = new TestRecord(WeComicsApp.getInstance().getString(R.string.load_check_item_list_err));
                        testRecord.ok = false;
                        mRecords.add(testRecord);
                        mDomainTestItem.notifyStatusChanged(3);
                        mImageTestItem.notifyStatusChanged(3);
                        finishedCount.addAndGet(2);
                        notifyIfFinished(finishedCount);
                    }
                });
    }

    private void runSdcardTest() {
        // Reads the external storage state on a worker thread, alongside the list request; its
        // outcome does not depend on the network.
        mSDcardTestItem.runOnWorkerThread(new Runnable() {
            @Override
            public final void run() {
                TestRecord sdcardRecord = new TestRecord("--SDCard检测记录--");
                Logger.log("===>", "SD卡测试开始");
                TestRecord.CheckItem result = new TestRecord.CheckItem();
                String state = Environment.getExternalStorageState();
                result.msg = "SDcard State：" + state;
                // Only mounted or mounted read-only set success; any other state leaves the item's
                // success as constructed.
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    result.success = true;
                }
                Logger.log("===>", String.valueOf(result));
                // The record's ok mirrors its single item, and the item status becomes 2 on
                // success or 3 otherwise.
                sdcardRecord.ok = result.success;
                mSDcardTestItem.updateStatus(sdcardRecord.ok ? 2 : 3);
                sdcardRecord.checkItems.add(result);
                mRecords.add(sdcardRecord);
                finishedCount.incrementAndGet();
                notifyIfFinished(finishedCount);
            }
        });
    }

    /**
     * Requires setupTestItems to have run. It clears the previous run's records, sets all three
     * items to status 1, then starts the asynchronous list request and the storage check; the two
     * network checks start only from the request's callback.
     */
    public final void startTests() {
        Logger.log("===>", "開始測試。。。");
        mRecords.clear();
        mDomainTestItem.notifyStatusChanged(1);
        mImageTestItem.notifyStatusChanged(1);
        mSDcardTestItem.notifyStatusChanged(1);

        loadCheckItems();

        runSdcardTest();
    }

    private final void startImageTests(List<String> urls) {
        // Completion is counted per url in ImageTestRunnable's listener and reported back through
        // tryNotifyImageFinished.
        mImageTestItem.runOnWorkerThread(new ImageTestRunnable(this, urls));
    }

    /**
     * Empties the shared record list, so a report sent afterwards contains no records until tests
     * run again.
     */
    public final void clearRecords() {
        Logger.log("===>", "onDestroyView");
        mRecords.clear();
    }

    /**
     * Serializes whatever records are present, finished run or not, to JSON and posts them as the
     * content parameter; FeedbackCallback shows the outcome.
     */
    public final void sendReport() {
        String report = AppUtils.toJson(mRecords);
        Logger.log("===>", "生成報告：" + report);
        HttpRequest request = Http.post("/v1/Feedback/add");
        request.addParam("content", report);
        request.enqueue(new FeedbackCallback());
    }

    // Completes the image test once every url has reported back
    void tryNotifyImageFinished(AtomicInteger current, int total, TestRecord record) {
        Logger.log("===>", "tryNotifyTestImageFinished:current=" + current + " total=" + total);
        // compareAndSet lets exactly one callback finish the image check: with 4 urls, the
        // callback that moves the counter to 4 swaps it to 0 and goes on, while callbacks that saw
        // 1 to 3 return.
        if (current.compareAndSet(total, 0)) {
            Iterable<TestRecord.CheckItem> checkItems = record.checkItems;
            Iterator<TestRecord.CheckItem> it = checkItems.iterator();
            while (it.hasNext()) {
                // One failed url is enough to mark the whole image record not ok.
                if (!it.next().success) {
                    record.ok = false;
                }
            }
            mImageTestItem.notifyStatusChanged(record.ok ? 2 : 3);
            mRecords.add(record);
            finishedCount.incrementAndGet();
            notifyIfFinished(finishedCount);
        }
    }

    public final void setupTestItems(Resources resources) {
        // Each TestItem gets the shared adapter and its position; adding at positions 0, 1 and 2
        // in that order lists storage, domain, then image.
        List<TestItem> items = new ArrayList<>(3);
        mSDcardTestItem =  new TestItem(resources.getString(R.string.setting_test_title_read_sdcard), getTestItemList(), 0);
        mDomainTestItem = new TestItem(resources.getString(R.string.setting_test_title_network_env_test), getTestItemList(), 1);
        mImageTestItem = new TestItem(resources.getString(R.string.setting_test_title_image_test), getTestItemList(), 2);
        items.add(mSDcardTestItem.position, mSDcardTestItem);
        items.add(mDomainTestItem.position, mDomainTestItem);
        items.add(mImageTestItem.position, mImageTestItem);
        // Becomes 3, the number of finishedCount increments a full run produces.
        mTestingItemCount = items.size();
        // The checks add their records from different threads.
        mRecords = Collections.synchronizedList(new ArrayList<>(items.size()));
        getTestItemList().setDatas(items);
    }

    private final void notifyIfFinished(AtomicInteger current) {
        Log.e("===>", "tryNotifyFinished :" + current + " mTestingItemCount=" + mTestingItemCount);
        // Example: storage done (1), domain done (2), image done (3) equals mTestingItemCount, so
        // the count resets to 0 and the records are posted; after a failed list request, the +2
        // plus storage also reach 3, in either order.
        if (current.compareAndSet(mTestingItemCount, 0)) {
            // postValue works from the worker and callback threads these calls run on; observers
            // receive the shared record list itself.
            getResultLiveData().postValue(mRecords);
        }
    }

    private void startDomainTests(List<String> domains) {
        // Hosts are pinged one after another on the item's single thread, each bounded by ping's
        // four-second deadline.
        mDomainTestItem.runOnSingleThread(new Runnable() {
            @Override
            public final void run() {
                TestRecord record = new TestRecord("--域名检测记录--");
                Iterator<String> it = domains.iterator();
                while (it.hasNext()) {
                    String url = it.next();
                    TestRecord.CheckItem pingResult = new TestRecord.DomainItem(url);
                    String pingR = Companion.pingHost(url);
                    pingResult.msg = pingR;
                    // A host passes only when ping reports no loss. A host that cannot be
                    // resolved, or a command that fails, gives no such line and counts as failed.
                    if (pingR.contains(" 0% packet loss")) {
                        pingResult.success = true;
                    }
                    Logger.log("===>", String.valueOf(pingResult));
                    record.checkItems.add(pingResult);
                }
                // Any failed host marks the whole domain record not ok, giving status 3 instead of
                // 2.
                Iterable<TestRecord.CheckItem> checkItems = record.checkItems;
                Iterator<TestRecord.CheckItem> it2 = checkItems.iterator();
                while (it2.hasNext()) {
                    if (!it2.next().success) {
                        record.ok = false;
                    }
                }
                mDomainTestItem.updateStatus(record.ok ? 2 : 3);
                mRecords.add(record);
                finishedCount.incrementAndGet();
                notifyIfFinished(finishedCount);
            }
        });
    }

    public final MultiTypeAdapter<TestItem> getTestItemList() {
        // Created lazily on the first call, with the same adapter returned after that;
        // setupTestItems hands it to each TestItem and fills it.
        return (MultiTypeAdapter) (this.testItemList$delegate.getValue());
    }

    public final MutableLiveData<List<TestRecord>> getResultLiveData() {
        // One LiveData per view model, created on first call; notifyIfFinished posts each
        // completed run to it.
        return (MutableLiveData) (this.resultLiveData$delegate.getValue());
    }

    /**
     * Runs the system ping binary and captures its standard output as one string.
     */
    public static final class PingTool {
        private PingTool() {
        }

        // Pings the host once and returns the command output, or the error message on failure
        public final String pingHost(String ip) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                // -c 1 sends a single echo request and -w 4 caps the whole command at four
                // seconds, so an unreachable host cannot hold the domain thread much longer.
                Process pro = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-w", "4", ip});
                InputStream input = pro.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(input);
                reader = new BufferedReader(inputStreamReader);
                String data;

                // Lines are joined with no separator; the caller only searches the text for the
                // packet-loss phrase, so line breaks are not needed.
                while (true) {
                    data = reader.readLine();
                    if (data == null) {
                        break;
                    }
                    sb.append(data);
                }
            } catch (Exception ex) {
                sb.append(ex.getMessage());
            } finally {
                // reader is still null when exec itself throws, hence the check.
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }

            }

            return sb.toString();
        }

    }
}
