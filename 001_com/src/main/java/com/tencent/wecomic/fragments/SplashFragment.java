/*
 * Runs the launch splash screen. Once views are found it makes sure a qimei id exists, fires
 * background reports and config fetches, and may start an EU verification request and an A/B test
 * request. It then picks one of several paths: guided launch flows, a cached promotional banner
 * with a skip countdown, or the main UI. Background tasks report back through onPostResult by
 * code. Codes 1 and 2 are also bits in pendingRequests, which onRequestFinished clears; when the
 * mask reaches zero it computes the launch options. Both handlers run on the main thread and share
 * launchMainRunnable, which is always removed before it is reposted, so at most one launch is
 * queued.
 */
package com.tencent.wecomic.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.tencent.wecomic.ApiStatisticsLogger;
import com.tencent.wecomic.BaseJsonModel;
import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.LegacyRecord;
import app.config.Prefs;
import com.tencent.wecomic.R;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.TutorialConfig;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.bean.StartUpBean;
import com.tencent.wecomic.bean.StartUpItemBean;
import com.tencent.wecomic.comic.data.LossStateResponse;
import com.tencent.wecomic.comic.data.ReportConfig;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.VerifyStateResponse;
import com.tencent.wecomic.comic.data.WeGroupConfig;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.preset.InterceptRecommendModel;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.guide.GenresSelectFragment;
import com.tencent.wecomic.util2.AppUtils;
import com.tencent.wecomic.util2.DeviceUtils;
import com.tencent.wecomic.util2.FireMarkManager;
import com.tencent.wecomic.util2.FragmentLauncher;

import app.config.IoUtils;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Splash fragment.
 */
public class SplashFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Banner entry being shown. It is set only by showBannerIfAvailable; while it is null, a
     * banner click goes straight to the main launch.
     */
    private StartUpItemBean startUpItem;
    /**
     * Uptime in ms when the banner appeared. Countdown ticks are scheduled at absolute offsets
     * from it, so a late tick does not push back the ones after it.
     */
    private long launchStartTime;
    /**
     * Created in onCreate on the main thread, so every runnable posted here runs on the main
     * thread. onDestroy clears all of its callbacks.
     */
    private Handler mainHandler;
    /**
     * Request bits still outstanding. It starts equal to requestOptions and onRequestFinished
     * clears one bit per finished request.
     */
    private int pendingRequests;
    /**
     * Seconds shown on the skip label. The countdown handler reduces it by one per tick, and
     * clicks set it to 0 to stop the countdown.
     */
    private int countdownSeconds = 3;
    private SplashHandler countdownHandler = new SplashHandler(this);
    /**
     * Obtained from mBaseActivity in onCreate. It decides whether the GDPR check runs and adds the
     * carrier to its trusted list.
     */
    private EupHelper launchHelper;
    // Bit flags of the requests started at launch: 1 = EU verify, 2 = A/B test
    private int requestOptions;
    /**
     * 0 until the verify task finishes. The task sets 1 when the server answered with errorCode 2
     * and 2 in every other case. It is written on the background task thread.
     */
    private int eupVerifyState;
    /**
     * Server's needVerify flag. It is only meaningful while eupVerifyState is 1.
     */
    private boolean euRequired;
    /**
     * Hands control to the launch options' next step and finishes the splash activity. If the
     * activity is already gone it only logs and reports event 10059.
     */
    private Runnable launchMainRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBaseActivity != null) {
                StaticDataManager.getInstance().getLaunchOptions().launchNext2(SplashFragment.this);
                finishActivityWithDelay();
            } else {
                logE("mLaunchMainRunnable.run(), but base activity is null");

                HashMap<String, String> params = new HashMap<>();
                params.put("source", "SplashFragment");
                params.put("exception:msg", "Launch main UI, but activity is null");
                BeaconWrapper.trackEventWithParams("10059", params);
            }
        }
    };

    private ViewGroup bannerContainer;
    private ImageView bannerImage;
    private TextView skipText;
    private View bannerBottomLine;
    private View splashAppLogo;
    private View bottomAppLogo;

    /**
     * Reports screen resolution and density at most once per 7 days (604800000 ms = 7 × 24 × 3600
     * × 1000). The time is stored only after a response with errorCode 2, so a failed report is
     * retried on the next launch.
     */
    private void reportDeviceConfig() {
        long timestamp = Prefs.getLong("_dc_cfg_rp_time", -1L);
        long curr = System.currentTimeMillis();
        if (timestamp != -1) {
            long diff = curr - timestamp;
            // The diff > 0 test means a clock that moved backwards, giving a negative diff, also
            // lets the report through.
            if (diff > 0 && diff < 604800000L) {
                if (Logger.enabled) {
                    logW("Device config was submitted in the last 7 days.");
                }
                return;
            }
        }

        // Network call, so it runs on the shared executor and its result is never fed back into
        // the launch flow.
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("api/v1.4.0/ImageSwitch/report");
                builder.setMethod("POST");
                HashMap<String, Object> params = new HashMap<>();
                params.put("resolution", DeviceUtils.getScreenResolution(WeComicsApp.getInstance().getApplicationContext()));
                params.put("dpi", WeComicsApp.getInstance().getResources().getDisplayMetrics().density);
                builder.setParams(params);
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall httpCall = builder.build();
                ResponseParser parser = new ResponseParser(httpCall.execute2());

                Object raw = parser.parse();
                if (raw instanceof String) {
                    String json = (String) raw;
                    if (Logger.enabled) {
                        logI("Resp(api/v1.4.0/ImageSwitch/report) = " + json);
                    }

                    ServerResponse resp = ServerResponse.fromJson2(json, ServerResponse.class);
                    // errorCode 2 is treated as success here, as in every other response check in
                    // this class.
                    if (resp != null && resp.errorCode == 2) {
                        Prefs.putLong2("_dc_cfg_rp_time", System.currentTimeMillis());
                    }
                }
            }
        });
    }

    /**
     * True until "_tt_new_user_finished" is stored as true, which onRequestFinished does when the
     * A/B mark skips the tutorial.
     */
    private boolean isNewUser() {
        return !Prefs.getBoolean("_tt_new_user_finished", false);
    }

    /**
     * A saved non-empty qimei counts as available at once. Otherwise BeaconWrapper is asked
     * asynchronously with 2500 ms, and a non-empty result counts as success.
     */
    private void requestQimei() {
        final String qimei = Prefs.getString("_qimei", null);

        if (doLogsMatter()) {
            logI("Saved qimei = " + qimei);
        }
        if (qimei == null || qimei.length() <= 0) {
            BeaconWrapper.getQimeiAsync(new Handler(), 2500L, new BeaconWrapper.QimeiCallback() {
                @Override
                public void onQimeiResult(String result) {
                    final boolean success = (result != null && result.length() > 0);
                    // Posts to mainHandler so gatherLaunchInformation always runs on the main
                    // thread, whatever thread delivers the callback.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gatherLaunchInformation(success);
                        }
                    });
                }
            });
        } else {
            gatherLaunchInformation(true);
        }
    }

    /**
     * Fire-and-forget work. None of these calls touches pendingRequests, so the splash never waits
     * for them.
     */
    private void launchAppRequests() {
        logI("launchAppRequests()");

        reportDeviceConfig();
        reportUserLoss();
        fetchAdvertisingId();
        fetchConfigList();
        loadPresetData();
        preloadData();
    }

    /**
     * Loads remote configuration. On success it stores the beacon status, enables beacon reporting
     * only when apiReportState is 2, configures API statistics sampling, and saves the remaining
     * switches into the app config record.
     */
    private void fetchConfigList() {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v2/Config/getList");
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall httpCall = builder.build();
                ResponseParser parser = new ResponseParser(httpCall.execute2());

                Object raw = parser.parse();
                if (raw instanceof String) {
                    String json = (String) raw;
                    if (Logger.enabled) {
                        logI("Resp(v2/Config/getList) = " + json);
                    }

                    final ReportConfig data = ServerResponse.fromJson2(json, ReportConfig.class);
                    if (data != null && data.errorCode == 2) {
                        Prefs.putInt("_beacon_upload_enable_status", data.apiReportState);
                        BeaconWrapper.setFeatureEnabled(data.apiReportState == 2);
                        ApiStatisticsLogger.ApiConfig config = new ApiStatisticsLogger.ApiConfig();
                        config.setMaxRecordCount(data.serverReport.maxCount);
                        config.setHitRate(data.serverReport.sampling);
                        // reportTime arrives in seconds and the config wants ms. For example,
                        // 30 becomes 30000.
                        config.setUploadInterval(data.serverReport.reportTime * 1000L);
                        ApiStatisticsLogger.getInstance().setConfig(config);

                        LegacyRecord record = new LegacyRecord();
                        record.code = data.readingShowRatingTime;
                        record.tags = data.webviewApiList;
                        record.ids = data.languageCodes;
                        record.names = data.buglyPages;
                        record.options = data.webpConfig;
                        record.enabled = data.httpDnsSwitch;
                        record.visible = data.httpDnsReportSwitch;
                        record.level = data.httpDnsReportRate;
                        record.locked = data.imageRequestCollect;
                        record.count = data.imageRequestCollectRate;
                        record.archived = data.thirdPartyPaySwitch;
                        WeComicsApp.getInstance().saveAppConfig(record);
                    }
                }
            }
        });
    }

    /**
     * On the very first call the stored flag is false, so collection stays on. Every later launch
     * finds the flag true and disables collection. The flag is written again on each call.
     */
    private void loadPresetData() {
        final boolean success = Prefs.getBoolean("load_preset_data_call", false);
        if (success) {
            logI("loadCollectionPresetData()");

            FireMarkManager.getInstance().disableCollect();
        }

        Prefs.putBoolean2("load_preset_data_call", true);
    }

    /**
     * Starts the EU verification as background task code 1. Its result reaches onPostResult, which
     * reads eupVerifyState and euRequired rather than the returned value.
     */
    private void verifyEupState() {
        logI("loadEupVerifyState() begins...");
        final BackgroundTaskFragment btf = new BackgroundTaskFragment();
        btf.setTask(() -> {

            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v1/EuropeanUnion/verify");
            builder.setHeaders(CommonHeaders.getInstance());
            // Requests a minimum duration of 1000 ms and a cache duration of 6000 ms through
            // RequestBuilder.
            builder.setMinDuration(1000L);
            builder.setCacheDuration(6000L);
            HttpCall httpCall = builder.build();
            ResponseParser parser = new ResponseParser(httpCall.execute2());

            Object raw = parser.parse();
            if (raw instanceof String) {
                String json = (String) raw;
                if (doLogsMatter()) {
                    logI("Resp(v1/EuropeanUnion/verify) = " + json);
                }

                final VerifyStateResponse resp = ServerResponse.fromJson2(json, VerifyStateResponse.class);
                if (resp != null && resp.errorCode == 2) {
                    eupVerifyState = 1;
                    euRequired = resp.needVerify;
                }
            }
            // Any failure path (no string body, parse result null, other errorCode) ends in state
            // 2. After the task the state is therefore always 1 or 2.
            if (eupVerifyState != 1) {
                eupVerifyState = 2;
            }

            return 0;
        });
        // The task is only submitted while the activity is alive and not finishing.
        if (mBaseActivity != null && !mBaseActivity.isFinishing()) {
            Log.i("####dbg#####", " btf.execBackgroundTask");
            btf.execBackgroundTask3(this, null, 1);
        }
    }

    /**
     * AdvertisingIdClient blocks, so the lookup runs on the executor. A non-empty id is stored in
     * Prefs and attached to beacon events with the device id. Every exception is printed and
     * otherwise ignored.
     */
    private void fetchAdvertisingId() {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                            .getAdvertisingIdInfo(WeComicsApp.getInstance().getApplicationContext());
                    if (adInfo != null) {
                        final String adId = adInfo.getId();
                        if (adId != null && adId.length() > 0) {
                            Prefs.putString2("_gg_ad_id", adId);
                            Map<String, String> map = new HashMap<>();
                            map.put("device_id", WeComicsApp.getInstance().getAppDeviceId());
                            map.put("advertising_id", adId);

                            BeaconWrapper.setAdditionalInfo(map);
                        }
                    }
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    private void preloadData() {
        InterceptRecommendModel.refreshRecommend();
    }


    /**
     * Skipped when no user is logged in. On success it stores whether the server considers the
     * user lost.
     */
    private void reportUserLoss() {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (WeComicsApp.getInstance().getCurrentUser() == null) {
                    return;
                }

                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("v3/User/loss");
                builder.setHeaders(CommonHeaders.getInstance());
                HttpCall httpCall = builder.build();
                ResponseParser parser = new ResponseParser(httpCall.execute2());

                Object raw = parser.parse();
                if (raw instanceof String) {
                    String json = (String) raw;
                    LossStateResponse resp = ServerResponse.fromJson2(json, LossStateResponse.class);
                    if (resp != null && resp.errorCode == 2) {
                        Prefs.putBoolean2("_ur_maybe_lost", resp.isLoss);
                    }
                }
            }
        });
    }

    /**
     * Reads the banner list cached for the current locale tag and returns the first entry whose
     * time window contains now, or null. start_time and expired_time are in seconds, so start 1000
     * and expired 2000 cover now-values from 1000000 to 2000000 ms inclusive.
     */
    private StartUpItemBean loadCachedStartUp() {
        StartUpItemBean startUpItemBean = null;
        String startUpPath = "_splash_banner_new_" + WeComicsApp.getInstance().getLocaleTag();
        String file = IoUtils.readFileToString(WeComicsApp.getInstance().getFileStreamPath(startUpPath));
        // A missing or empty file, or a list that is null or empty, all mean no banner.
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        StartUpBean allStartUp = AppUtils.fromJson(file, StartUpBean.class);
        Log.i("dbg_splash", "all startUps:" + allStartUp);
        if (allStartUp == null || AppUtils.isListEmpty(allStartUp.startup_list)) {
            return null;
        }
        long currentTimeStamp = System.currentTimeMillis();
        for (StartUpItemBean item : allStartUp.startup_list) {
            if (item.start_time * 1000L <= currentTimeStamp && currentTimeStamp <= item.expired_time * 1000L) {
                startUpItemBean = item;
                break;
            }
        }
        return startUpItemBean;
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "SplashPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_splash;
    }

    @Override
    public String getPageName() {
        return "SplashPage";
    }

    @Override
    protected BaseFragment.FragmentMonitor onCreateFragmentMonitor() {
        return new BaseFragment.PageDurationMonitor(this);
    }

    @Override
    public boolean shouldReportOnPageEvent() {
        return false;
    }

    /**
     * mainHandler must exist before onFindViews calls requestQimei, which posts to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.enabled) {
            Configuration config = getResources().getConfiguration();
            logI("Config begins");
            logI("screenWidthDp=" + config.screenWidthDp);
            logI("screenHeightDp=" + config.screenHeightDp);
            logI("smallestScreenWidthDp=" + config.smallestScreenWidthDp);
            logI("Config ends");
        }
        launchHelper = EupHelper.getInstance(mBaseActivity);
        mainHandler = new Handler();
    }

    @Override
    public boolean onNavBack(boolean byPressBackButton) {
        return true;
    }

    @Override
    public boolean isRootPage() {
        return true;
    }

    /**
     * Dropping the view references makes showBannerIfAvailable's null check fail after
     * destruction. Clearing mainHandler removes any queued launchMainRunnable or delayed tutorial
     * launch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        bannerContainer = null;
        bannerImage = null;
        skipText = null;
        bannerBottomLine = null;
        splashAppLogo = null;
        bottomAppLogo = null;

        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Binds the banner, skip label and logos. Both clickable views get a click cool-down. The last
     * step starts the whole launch sequence.
     */
    @Override
    protected void onFindViews(View contentView) {
        bannerContainer = (ViewGroup) contentView.findViewById(R.id.fl_banner);

        splashAppLogo = contentView.findViewById(R.id.iv_splash_app_logo);
        bottomAppLogo = contentView.findViewById(R.id.iv_bottom_app_logo);


        bannerImage = (ImageView) bannerContainer.findViewById(R.id.iv_splash_banner);
        bannerImage.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(bannerImage);


        skipText = (TextView) bannerContainer.findViewById(R.id.tv_splash_skip);
        skipText.setOnClickListener(this);
        ViewClickCoolDownSet.setClickCoolDown(skipText);

        bannerBottomLine = contentView.findViewById(R.id.v_banner_bottom_line);


        requestQimei();
    }

    /**
     * A banner click with no item launches the main UI at once. Otherwise it tracks the click and
     * routes by link_type: 2 opens an external view intent if some activity resolves it, 3 opens
     * WebFragment, 4 opens InnerH5Fragment. Types 3 and 4 need a non-empty link and title; 4 also
     * needs the app config.
     */
    @Override
    public void onClick(View v) {
        boolean done = true;
        switch (v.getId()) {
            case R.id.iv_splash_banner:
                if (startUpItem == null) {
                    mainHandler.removeCallbacks(launchMainRunnable);
                    mainHandler.post(launchMainRunnable);
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("page_id", getPageName());
                String[] typeAndId = BeaconWrapper.PageRouteParser.parseRoute(startUpItem.link_type, startUpItem.link_uri);
                params.put("item_type", typeAndId[0]);
                params.put("item_id", typeAndId[1]);
                params.put("item_url", typeAndId[2]);

                BeaconWrapper.trackEventWithParams("OnClick", params);
                if (startUpItem.link_type == 2) {
                    if (startUpItem.link_uri != null) {
                        Uri landingPage = Uri.parse(startUpItem.link_uri);
                        if (landingPage != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, landingPage);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The intent is started only when an activity matches it with
                            // MATCH_DEFAULT_ONLY. Otherwise the click falls back to the main
                            // launch.
                            if (mBaseActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                intent.putExtra("_fragment_launch_main_ui", true);
                                startActivity(intent);
                            } else {
                                done = false;
                            }
                        } else {
                            done = false;
                        }
                    } else {
                        done = false;
                    }
                } else if (startUpItem.link_type == 3) {
                    if (startUpItem.link_uri != null && startUpItem.link_uri.length() > 0 &&
                            startUpItem.title != null && startUpItem.title.length() > 0) {
                        Bundle args = new Bundle();
                        args.putString("_title", startUpItem.title);
                        args.putString("_page_link", startUpItem.link_uri);
                        com.tencent.wecomic.util2.FragmentLauncher.startFragmentInActivity(getContext(), WebFragment.class, args, BaseActivity.class, true);
                    } else {
                        done = false;
                    }
                } else if (startUpItem.link_type == 4) {
                    if (startUpItem.link_uri != null && startUpItem.link_uri.length() > 0 &&
                            startUpItem.title != null && startUpItem.title.length() > 0 && WeComicsApp.getInstance().getAppConfig() != null) {

                        InnerH5Fragment.InnerH5Args innerH5Args = new InnerH5Fragment.InnerH5Args();
                        // Login is required when pre_login_required equals "2", compared as a
                        // string.
                        innerH5Args.requiredLogin = TextUtils.equals(startUpItem.pre_login_required, String.valueOf(2));
                        innerH5Args.url = startUpItem.link_uri;
                        innerH5Args.eventId = startUpItem.target_id;

                        Bundle args = new Bundle();
                        args.putParcelable("_inner_h5_obj", innerH5Args);
                        args.putString("_title", startUpItem.title);
                        args.putString("_page_link", startUpItem.link_uri);
                        com.tencent.wecomic.util2.FragmentLauncher.startFragmentInActivity(getContext(), InnerH5Fragment.class, args, BaseActivity.class, true);
                    } else {
                        done = false;
                    }
                } else {
                    done = false;
                }

                // On success the countdown and any queued launch are cancelled and the splash
                // finishes, leaving the opened page in front. On failure the main UI is launched
                // at once.
                if (done) {
                    countdownSeconds = 0;
                    // The null object makes this remove every what-0 message. That covers the
                    // first countdown tick and each later one, since Message.obtain() leaves what
                    // at 0.
                    countdownHandler.removeMessages(0, null);
                    mainHandler.removeCallbacks(launchMainRunnable);
                    finishActivityWithDelay();
                } else {
                    mainHandler.removeCallbacks(launchMainRunnable);
                    mainHandler.post(launchMainRunnable);
                }

                break;

            // Skip tracks the click, stops the countdown and launches the main UI immediately
            // instead of waiting for the timer.
            case R.id.tv_splash_skip:
                HashMap<String, String> params2 = new HashMap<>();
                params2.put("page_id", getPageName());
                String[] typeAndId2 = BeaconWrapper.PageRouteParser.parseRoute(startUpItem.link_type, startUpItem.link_uri);
                params2.put("item_type", typeAndId2[0]);
                params2.put("item_id", typeAndId2[1]);
                params2.put("item_url", typeAndId2[2]);
                BeaconWrapper.trackEventWithParams("OnPageClick", params2);


                countdownSeconds = 0;
                countdownHandler.removeMessages(0, null);
                mainHandler.removeCallbacks(launchMainRunnable);
                mainHandler.post(launchMainRunnable);
                break;
        }
    }

    /**
     * Collects launch state and decides whether to wait. Bit 1 is set when the GDPR check runs.
     * Bit 2 is set when the A/B test is fetched with force, which happens for new users or when no
     * cached config exists. With a cached config, fetchAbTest(false) refreshes it in the
     * background without being waited for. Without a qimei no A/B fetch happens at all.
     */
    private void gatherLaunchInformation(boolean qimeiAvailable) {
        launchAppRequests();

        launchHelper.hasPendingFailedData();
        int options = 0;

        if (launchHelper.needsGdprCheck()) {
            verifyEupState();
            options |= 1;
        }

        // Reads the same "abtest" file that saveAbTest writes, through the activity when it is
        // alive and through the application otherwise.
        String configRaw = IoUtils.readFileToString((mBaseActivity == null || mBaseActivity.isFinishing()) ?
                WeComicsApp.getInstance().getFileStreamPath("abtest") : mBaseActivity.getFileStreamPath("abtest"));

        WeGroupConfig abTest = BaseJsonModel.fromJson(configRaw, WeGroupConfig.class);

        if (qimeiAvailable) {
            if (abTest == null || isNewUser()) {
                options |= 2;
                fetchAbTest(true);
            } else {
                StaticDataManager.getInstance().setPopupConfig(abTest);
                fetchAbTest(false);
            }
        }


        // Only on a new device, and only while the activity is alive, three deferred deep-link
        // sources are registered. Each stores its link in the launch options for a later step.
        if (WeComicsApp.getInstance().isNewDevice()) {
            if (mBaseActivity != null && !mBaseActivity.isFinishing()) {
                logI("Splash page starts the first time...");
                AppLinkData.fetchDeferredAppLinkData(mBaseActivity, new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        if (appLinkData != null) {
                            Uri uri = appLinkData.getTargetUri();
                            if (uri != null) {
                                StaticDataManager.getInstance().getLaunchOptions().setFbDeepLink(uri);
                            }
                        }
                    }
                });

                Task<PendingDynamicLinkData> dynamicLinksTask = FirebaseDynamicLinks.getInstance().getDynamicLink(mBaseActivity.getIntent());
                dynamicLinksTask.addOnSuccessListener(mBaseActivity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        logI("Firebase dynamic links: onSuccess()");

                        Uri uri = null;
                        if (pendingDynamicLinkData != null) {
                            uri = pendingDynamicLinkData.getLink();
                        }

                        logI("Firebase dynamic links, uri = " + uri);
                        if (uri != null) {
                            // Keeps path, query and fragment but replaces the scheme with "ial"
                            // and the authority with "wecomics".
                            uri = uri.buildUpon().scheme("ial").authority("wecomics").build();
                            logI("Firebase dynamic links, after rebuilt, uri = " + uri);
                            StaticDataManager.getInstance().getLaunchOptions().setFirebaseDeepLink(uri);
                        }
                    }
                });

                dynamicLinksTask.addOnFailureListener(mBaseActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logW("Firebase dynamic links: onFailure(), e = " + e.getMessage());
                    }
                });

                AppsFlyerLib.getInstance().registerConversionListener(getContext(), new AppsFlyerConversionListener() {
                    @Override
                    public void onInstallConversionDataLoaded(Map<String, String> map) {

                        for (String attrName : map.keySet())
                            Logger.debug(AppsFlyerLib.class.getName(),
                                    "conversion_attribute: " + attrName + " = " + map.get(attrName));
                    }

                    @Override
                    public void onInstallConversionFailure(String s) {
                        Logger.error(AppsFlyerLib.class.getName(), "error onAttributionFailure : " + s);

                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {
                        if (map == null) return;
                        // Only a map containing deep_link_value sets a pending URI. The attributes
                        // are logged only in that case.
                        if (map.containsKey("deep_link_value")) {
                            String deep_link_value = map.get("deep_link_value");

                            StaticDataManager.getInstance().getLaunchOptions().setPendingUri(Uri.parse(deep_link_value));

                            for (String attrName : map.keySet())
                                Logger.debug(AppsFlyerLib.class.getName(),
                                        "onAppOpen_attribute: " + attrName + " = " + map.get(attrName));
                        }
                    }

                    @Override
                    public void onAttributionFailure(String s) {

                        Logger.error(AppsFlyerLib.class.getName(), "error onAttributionFailure : " + s);

                    }
                });

            }
        }

        if (doLogsMatter()) {
            logI("gatherLaunchInformation(), requestOptions = 0x" + Integer.toHexString(options));
        }
        // Both fields get the same mask: requestOptions remembers what was started, while
        // pendingRequests is cleared as results arrive.
        if (options != 0) {
            pendingRequests = requestOptions = options;
        } else {
            // With nothing to wait for, a new user without a qimei is marked into group new-201
            // and sent to genre selection after 1000 ms. Everyone else gets the banner or, failing
            // that, the main UI after 1000 ms.
            if (!qimeiAvailable && isNewUser()) {
                BeaconWrapper.markWeGroup("qimei-null");
                BeaconWrapper.markWeGroup("new-201");
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseFragment.FragmentLauncher launcher = new BaseFragment.FragmentLauncher(SplashFragment.this);
                        launcher.setFragmentClass(GenresSelectFragment.class);
                        launcher.setEnterTransition((Object) null);
                        launcher.setCommitNow(true);
                        launcher.build();
                    }
                }, 1000);
            } else {
                // Posted so the banner check runs on a later main-loop pass rather than inside
                // this call.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean showBanner = showBannerIfAvailable();
                        if (!showBanner) {
                            mainHandler.removeCallbacks(launchMainRunnable);
                            mainHandler.postDelayed(launchMainRunnable, 1000);
                        }
                    }
                });
            }
        }
    }

    /**
     * Forced fetches use code 2, which clears bit 2 in onRequestFinished. Unforced ones use code
     * 3, which only saves the result. The task returns null on any failure, and saveAbTest ignores
     * null, so the cached config is kept.
     */
    private void fetchAbTest(boolean forceUpdate) {
        BackgroundTaskFragment bgFragment = new BackgroundTaskFragment();
        bgFragment.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {
            @Override
            public Object run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("api/v1.8.0/AbTest/getAbTestInfo");
                builder.setHeaders(CommonHeaders.getInstance());
                builder.setMinDuration(1000L);
                HttpCall httpCall = builder.build();
                ResponseParser parser = new ResponseParser(httpCall.execute2());

                WeGroupConfig abTestData = null;
                Object raw = parser.parse();

                if (raw instanceof String) {
                    String json = (String) raw;
                    logI("Resp(api/v1.8.0/AbTest/getAbTestInfo) = " + json);

                    WeGroupConfig data = ServerResponse.fromJson2(json, WeGroupConfig.class);
                    if (data != null && data.errorCode == 2) {
                        abTestData = data;
                    }
                }

                return abTestData;
            }
        });
        bgFragment.execBackgroundTask3(this, null, forceUpdate ? 2 : 3);
    }

    /**
     * Code 1 adds the current carrier to the trusted list only when verification succeeded and the
     * server said no verification is needed. Codes 1 and 2 then clear their pending bits. Code 3
     * only saves. Code 4 casts the response to boolean and stores tutorial stage 4 when it is
     * true.
     */
    @Override
    protected void onPostResult(int code, String url, Object response, boolean isCache) {

        switch (code) {
            case 1:
                if (eupVerifyState == 1 && !euRequired) {
                    launchHelper.addCurrentCarrierToTrustedList();
                }

                onRequestFinished(1);
                break;

            case 2:
                saveAbTest(response);
                onRequestFinished(2);
                break;

            case 3:
                saveAbTest(response);
                break;

            case 4:
                boolean stageOneDone = (boolean) response;
                if (stageOneDone) {
                    TutorialConfig tutorialConfig = TutorialConfig.loadTutorialConfig(mBaseActivity);
                    if (tutorialConfig == null) {
                        tutorialConfig = new TutorialConfig();
                    }
                    tutorialConfig.stage = 4;
                    tutorialConfig.saveTutorialConfig(mBaseActivity);
                }
                break;
        }
    }

    /**
     * Marks the beacon group and writes the config to the "abtest" file that the next launch
     * reads. It also sets the in-memory popup config used by onRequestFinished.
     */
    private void saveAbTest(Object response) {
        if (response instanceof WeGroupConfig) {
            WeGroupConfig abTest = (WeGroupConfig) response;
            BeaconWrapper.markWeGroup(abTest.groupId);

            File pgConfig = ((mBaseActivity == null || mBaseActivity.isFinishing()) ?
                    WeComicsApp.getInstance().getFileStreamPath("abtest") : mBaseActivity.getFileStreamPath("abtest"));
            IoUtils.writeStringToFile(pgConfig, abTest.toJsonString());
            StaticDataManager.getInstance().setPopupConfig(abTest);
        }
    }

    /**
     * Clears the finished bit and continues only when none remain. For example, with
     * pendingRequests 3, code 1 leaves 3 & ~1 = 2 and returns; code 2 then leaves 0 and proceeds.
     * The resulting options use bit 1 for EU verification required, bit 2 for the tutorial, and 12
     * (bits 4 and 8) for a new device.
     */
    private void onRequestFinished(int code) {

        pendingRequests = pendingRequests & (~code);
        if (pendingRequests != 0) return;

        if (doLogsMatter()) {
            logI("onReqFinished(), All the requests have finished.");
        }

        int options = 0;
        WeGroupConfig abTest;
        // Bit 1 needs all three conditions: verification was started, it succeeded, and the server
        // requires it.
        if ((requestOptions & 1) != 0 && eupVerifyState == 1 && euRequired) {
            options |= 1;
        }


        boolean needTutorial = false;

        //新用户
        if (isNewUser()) {
            // A new user gets the tutorial by default. A "new_user_guide" scene whose mark is not
            // "new-201" cancels it and stores the tutorial as finished. A missing scene or config
            // keeps it and marks groups qimei-false and new-201.
            needTutorial = true;
            abTest = StaticDataManager.getInstance().getPopupConfig();
            if (abTest != null) {
                WeGroupConfig.SceneItem sceneItem = abTest.findScene("new_user_guide");
                if (sceneItem != null) {
                    BeaconWrapper.markWeGroup(sceneItem.testMark);
                    if (!sceneItem.testMark.equals("new-201")) {
                        needTutorial = false;
                        Prefs.putBoolean2("_tt_new_user_finished", true);
                    }
                } else {
                    BeaconWrapper.markWeGroup("qimei-false");
                    //异常情况，没有抽到ab
                    BeaconWrapper.markWeGroup("new-201");
                }
            } else {
                //异常
                BeaconWrapper.markWeGroup("qimei-false");
                BeaconWrapper.markWeGroup("new-201");
            }
        } else if (!isNewUser()) {
            logW("New user tutorial has already finished.");
        } else {
            logW("This is an old user, skip new user tutorial.");
        }

        if (needTutorial) {
            options |= 2;
        }

        if (WeComicsApp.getInstance().isNewDevice()) {
            // 12 sets bits 4 and 8 together (4 | 8).
            options |= 12;
        }

        if (doLogsMatter()) {
            logI("onReqFinished(), launchOptions = 0x" + Integer.toHexString(options));
        }
        // Any option hands control to the launch options chain and finishes the splash. With none,
        // the banner is tried and otherwise the main UI follows after 1000 ms.
        if (options != 0) {
            finishActivityWithDelay();
            StaticDataManager.getInstance().getLaunchOptions().addLaunchOptions(options);
            StaticDataManager.getInstance().getLaunchOptions().launchNext2(SplashFragment.this);
        } else {
            boolean showBanner = showBannerIfAvailable();
            if (!showBanner) {
                mainHandler.removeCallbacks(launchMainRunnable);
                mainHandler.postDelayed(launchMainRunnable, 1000);
            }
        }
    }


    /**
     * Returns true only when the views still exist and a cached entry is active now. In that case
     * it loads the cover, animates the container's bounds, starts the countdown, swaps the centre
     * logo for the bottom one, records the start time and tracks an OnView event. With no entry
     * the centre logo stays visible and false is returned.
     */
    private boolean showBannerIfAvailable() {
        StartUpItemBean item = loadCachedStartUp();
        if (bannerContainer != null && bannerImage != null
                && splashAppLogo != null && bottomAppLogo != null) {
            if (item != null) {
                startUpItem = item;

                GlideImageLoader.load(bannerImage, item.cover, false);

                TransitionManager.beginDelayedTransition(bannerContainer, new ChangeBounds());
                bannerImage.setVisibility(View.VISIBLE);
                bannerContainer.setVisibility(View.VISIBLE);


                // The cast requires the container's layout params to be ConstraintLayout params.
                // Height becomes the bottom edge of bannerBottomLine, which is only non-zero once
                // that view has been laid out.
                ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) bannerContainer.getLayoutParams();
                params.height = bannerBottomLine.getBottom();
                bannerContainer.setLayoutParams(params);

                // First tick, sent immediately with what 0 and the current seconds (3 by default)
                // as obj. Each later tick is scheduled by SplashHandler itself.
                Message.obtain(countdownHandler, 0, countdownSeconds).sendToTarget();
                splashAppLogo.setVisibility(View.INVISIBLE);
                bottomAppLogo.setVisibility(View.VISIBLE);

                // Uses uptimeMillis because sendMessageAtTime in SplashHandler expects that same
                // time base.
                launchStartTime = SystemClock.uptimeMillis();


                HashMap<String, String> params2 = new HashMap<>();
                params2.put("page_id", getPageName());
                String[] typeAndId = BeaconWrapper.PageRouteParser.parseRoute(item.link_type, item.link_uri);
                params2.put("item_type", typeAndId[0]);
                params2.put("item_id", typeAndId[1]);
                params2.put("item_url", typeAndId[2]);
                BeaconWrapper.trackEventWithParams("OnView", params2);

                return true;
            } else {
                splashAppLogo.setVisibility(View.VISIBLE);
                bottomAppLogo.setVisibility(View.INVISIBLE);
            }
        }

        return false;
    }

    /**
     * Holds the fragment only weakly, so a queued tick does not keep a destroyed fragment alive.
     * It stops ticking once the fragment or its activity is gone.
     */
    private static class SplashHandler extends Handler {

        private WeakReference<SplashFragment> activityRef;

        SplashHandler(SplashFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Each tick shows the current seconds, reduces the count and schedules the next tick at
         * launchStartTime + (3 − remaining) × 1000. Starting at T with 3: label 3, next at T+1000;
         * label 2, next at T+2000; label 1, count reaches 0, and the main launch is posted 1000 ms
         * later, about T+3000. The fixed 3 matches the initial countdownSeconds.
         */
        @Override
        public void handleMessage(Message msg) {
            final SplashFragment activity = activityRef.get();
            if (activity == null) return;
            if (activity.mBaseActivity == null) {
                return;
            }

            activity.skipText.setVisibility(View.VISIBLE);
            activity.skipText.setText(activity.getStringSafe(R.string.fmt_skip_seconds, activity.countdownSeconds));

            activity.countdownSeconds -= 1;
            if (activity.countdownSeconds > 0) {
                Message next = Message.obtain();
                next.arg1 = activity.countdownSeconds;
                sendMessageAtTime(next, activity.launchStartTime + (3 - activity.countdownSeconds) * 1000L);
            } else {
                activity.mainHandler.removeCallbacks(activity.launchMainRunnable);
                activity.mainHandler.postDelayed(activity.launchMainRunnable, 1000);
            }
        }
    }
}
