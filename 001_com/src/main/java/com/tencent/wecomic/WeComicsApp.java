/*
 * Application entry point that builds process-wide state before any screen runs. attachBaseContext
 * restores the saved config file, the locale and the channel; onCreate then, only in the main
 * process, registers lifecycle observers, starts TLS setup on a background pool and runs
 * initMainApp2, which restores the device id, login token, user and guest ids and wires the
 * analytics, push, network and statistics clients. Other classes reach the loaded state through
 * getInstance and the getters. The activity callbacks reapply the chosen locale to each activity
 * created afterwards, and a response callback turns each HTTP result into analytics events and
 * crash reports.
 */
package com.tencent.wecomic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.appsflyer.AppsFlyerLib;
import com.tencent.mmkv.MMKV;
import com.tencent.wecomic.ad.RewardAdManager;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.module.core.ModuleRegistry;
import com.tencent.wecomic.module.impl.AppModule;
import com.tencent.wecomic.net.OkHttpEngine;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.CrashHelper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebasePushManager;
import com.tencent.wecomic.thirdparty.MidasPayManager;

import androidx.multidex.MultiDexApplication;

import app.config.AppConfigs;
import app.config.IoUtils;
import app.config.Logger;
import app.config.Prefs;
import app.net.request.ApiRequest;
import app.net.request.MetricsSink;
import app.net.request.RequestConfig;
import app.net.request.Response2;
import app.net.request.ResponseParser;
import app.engine.http.client.HttpEngines;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The main application
 *
 */
public class WeComicsApp extends MultiDexApplication implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    // Singleton instance
    private static WeComicsApp instance = null;
    // Tag used in logger
    private final static String TAG = "WeComicsApp";

    /**
     * Set in onCreate from getApplicationContext and handed to the managers built in initMainApp2;
     * it stays null in processes that skip main-app setup.
     */
    private Context appContext;

    // Device id of current device, either read from preferences, or generated
    private String deviceId;

    // Saved guest id
    private String guestId;
    // A new generated device id means current device is used to open current app for the first time
    private boolean newDevice;

    /**
     * Cached by getSupportedLocales on first call, so a later saveAppConfig does not change which
     * locales count as supported during this run.
     */
    private ArrayList<String> supportedLocales;
    /**
     * Locale built from localeTag by parseLocale; applyLocale writes it into each activity's
     * resources.
     */
    private Locale locale;
    /**
     * Locale id in "language_COUNTRY" form, picked by initLocale or set through setLanguage.
     */
    private String localeTag;

    // App configs, nullable
    private LegacyRecord appConfig;
    // App configs read from disk at startup, null means not exists
    private LegacyRecord savedConfig;

    private int sessionCount;

    /**
     * Weak so a stopped, finished activity can still be collected; it always holds the most
     * recently started activity.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Wall-clock time of the last process ON_START; appInBackground subtracts it to get how long
     * the app stayed in the foreground.
     */
    private long foregroundTime;

    // Current channel
    private String channel;
    // Area id
    private int areaId;

    /**
     * Built in initMainApp2 after the account manager, because it registers itself with that
     * manager.
     */
    private ReadHistoryManager userSession;

    private UserInfoManager accountManager;

    private boolean ready;

    private boolean appReady;

    /**
     * In-memory copy of the "_tk" preference; null means no usable token, and an empty stored
     * string also counts as null.
     */
    private String token;

    /**
     * Both are created near the end of initMainApp2, so their getters return null if called before
     * that or outside the main process.
     */
    private EventManager netClient;
    private DownloadHistoryManager dataStore;

    // Holds the exception of the last response parse
    private Exception[] pendingErrors = new Exception[1];

    public static WeComicsApp getInstance() {

        return instance;
    }

    /**
     * Returns the current process name, or null if it cannot be read. onCreate treats null the
     * same as the main process.
     */
    private static String readProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the platform reports the name directly, so the /proc read is only needed
            // on older releases.
            String processName = Application.getProcessName();
            return processName;
        } else {
            int pid = android.os.Process.myPid();
            String processName = null;
            BufferedReader reader = null;
            try {
                // The cmdline file holds the process name followed by NUL padding. One readLine
                // returns it with the NULs attached, and trim strips them because it drops every
                // char at or below the space character.
                reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
                processName = reader.readLine();
                if (processName != null && processName.length() > 0) {
                    processName = processName.trim();
                }
                return processName;
            } catch (Throwable throwable) {
                // Any read failure, including a missing file, is swallowed here and falls through
                // to the null return after the reader is closed.
                throwable.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
            return null;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The order below matters: AppConfigs, Prefs and SharedPrefs must be initialised before
        // loadAppConfig, initLocale and loadChannel read them. loadAppConfig must also run before
        // initLocale, because getSupportedLocales consults appConfig.ids to add candidate locales.
        super.attachBaseContext(base);
        Log.i(TAG, "attachBaseContext()");
        // Init app configs as early as possible
        AppConfigs.init(base);
        // Init preferences
        Prefs.init(base);
        // Init sp getter and setter
        SharedPrefs.init(base);
        // Disable logger
        Logger.setEnabled(false);
        // Set logger level
        Logger.setLevel(5);

        // Preload app configs first
        loadAppConfig(base);
        // Preload locale first
        initLocale();
        // Load channel
        loadChannel();
    }

    private void loadAreaId() {
        // Defaults to 0 when no area has been saved by saveAreaId.
        areaId = SharedPrefs.getInt("_area_id", 0);
    }

    /**
     * Picks the locale once per process start. A stored "_locale" is kept only while it is still
     * in the supported list; otherwise, or when nothing is stored, chooseLocale matches the system
     * locale against the list. The result is not written back to "_locale".
     */
    private void initLocale() {
        ArrayList<String> locales = getSupportedLocales();
        String useLanguage;
        String defaultLocale = AppConfigs.getConfig("DefaultLocale");
        if (Prefs.contains("_locale")) {
            useLanguage = Prefs.getString("_locale", null);
            if (!locales.contains(useLanguage)) {
                Logger.w(TAG, "Read language from preference, but changed to unknown language, read from default");
                useLanguage = chooseLocale(locales, defaultLocale);
            } else {
                Logger.d(TAG, "Read language from preference");
            }
        } else {
            Logger.d(TAG, "Read language according to system and config");
            useLanguage = chooseLocale(locales, defaultLocale);
        }
        localeTag = useLanguage;
        // parseLocale falls back to Locale.US when the tag does not split into exactly two parts,
        // so localeTag and locale can differ.
        locale = parseLocale(localeTag);
        if (Logger.enabled) {
            Logger.d(TAG, "Locale=" + localeTag);
        }

    }

    /**
     * Returns true only when a non-empty token is stored; initMainApp2 uses this to decide between
     * loading the saved user info and clearing it.
     */
    private boolean loadToken() {
        String token = Prefs.getString("_tk", null);
        Logger.d(TAG, "Token present=" + (token != null && token.length() > 0));
        if (token != null && token.length() > 0) {
            this.token = token;
        } else {
            this.token = null;
        }

        return this.token != null;
    }

    private void loadChannel() {
        this.channel = Prefs.getString("_channel", null);
        if (this.channel == null || this.channel.length() <= 0) {
            // The fallback is written to preferences so later starts read the same channel.
            this.channel = "GOOGLE";
            Prefs.putString("_channel", this.channel);
        }

        if (Logger.enabled) {
            Logger.d(TAG, "Channel=" + this.channel);
        }
    }

    /**
     * Reads the stored device id and sends first-, next-day and three-day open events. A missing
     * or empty id marks a fresh install: the field is left empty and newDevice is set.
     */
    private void initDeviceId() {
        String id = Prefs.getString("_device_id", null);

        if (id != null && id.length() > 0) {
            Logger.d(TAG, "Read device ID from preference");
            deviceId = id;

            // A missing first-open time reads as 0, which makes delt far larger than any window
            // below, so no retention event fires.
            long firstOpenTime = SharedPrefs.getLong("_first_open_time", 0L);
            long delt = System.currentTimeMillis() - firstOpenTime;
            // Windows are half-open in whole milliseconds. Example: first open at T and a relaunch
            // at T+30h gives delt 108000000, which falls in the 24–48 hour window. The stored flag
            // makes the next-day event fire at most once even over several relaunches in that
            // window.
            if (delt > 86400000L && delt <= 172800000L) {// 第一次打开app 24小时后重新打开app
                boolean isCheck = SharedPrefs.getBoolean("_2nd_day_open", false);
                if (!isCheck) {
                    FirebaseAnalyticsWrapper.logEventWithContext(this, "Next_day_retention");
                    FacebookAnalyticsWrapper.logEvent(this, "Next_day_retention");
                    SharedPrefs.putBoolean2("_2nd_day_open", true);
                }


            } else if (delt > 172800000L && delt <= 259200000L) {// 第一次打开app 48小时后重新打开 app
                boolean isCheck = SharedPrefs.getBoolean("_3rd_day_open", false);
                if (!isCheck) {
                    FirebaseAnalyticsWrapper.logEventWithContext(this, "Three_day_retention");
                    FacebookAnalyticsWrapper.logEvent(this, "Three_day_retention");
                    SharedPrefs.putBoolean2("_3rd_day_open", true);
                }


            }


        } else {
            // An empty id means no id has been stored yet. getAppDeviceId() creates and persists one
            // lazily on first request, so nothing here writes "_device_id".
            deviceId = "";
            Logger.d(TAG, "This is a new device.");
            // This first-open time is the base for the retention windows above on every later
            // start.
            SharedPrefs.putLong2("_first_open_time", System.currentTimeMillis());
            boolean isCheck = SharedPrefs.getBoolean("_1st_day_open", false);
            // The flag keeps First_open from firing twice if preferences lose "_device_id" but
            // keep this flag.
            if (!isCheck) {
                FirebaseAnalyticsWrapper.logEventWithContext(this, "First_open");
                SharedPrefs.putBoolean2("_1st_day_open", true);
            }
            SharedPrefs.putString2("_device_id_generated_v", "1.8.0.3");
            // newDevice is true only for the process start that found no stored device id.
            newDevice = true;
        }

        if (Logger.enabled) {
            Logger.d(TAG, "DeviceID=" + this.deviceId);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // instance is already set because onCreate assigns it before registering these callbacks.
        // Reapplying the locale here makes each new activity's resources use the app's chosen
        // language instead of the system one.
        instance.applyLocale(activity.getResources());
        MidasPayManager.getInstance(activity).init4(activity, false);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Overwritten on every start, so appInBackground sees whichever activity started last.
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Called by the process lifecycle owner when the whole app, not one activity, goes to the
     * background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackground() {
        Logger.d(TAG, "appInBackground");
        long now = System.currentTimeMillis();
        // Example: ON_START at 1000 and ON_STOP at 61000 gives delt 60000 ms of foreground time.
        long delt = now - foregroundTime;

        Activity mainActivity = null;
        if (activityRef != null) {
            Activity activity = activityRef.get();
            // The callback goes only to MainActivity, and only if it was the last started activity
            // and has not been collected. In any other case the background event is dropped.
            if (activity instanceof MainActivity) {
                mainActivity = activity;
            }
        }
        if (mainActivity != null) {
            ((MainActivity) mainActivity).onEnterBackground(delt);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        Logger.d(TAG, "appInForeground");

        // Reset on each ON_START, so delt in appInBackground covers only the most recent
        // foreground period.
        foregroundTime = System.currentTimeMillis();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long timeStart = SystemClock.uptimeMillis();
        Log.i(TAG, "onCreate()");
        // instance is published before anything else, so code run by the steps below can already
        // call getInstance.
        instance = this;

        appContext = getApplicationContext();

        String processName = readProcessName();
        Log.i(TAG, "Process: " + processName);

        // Only the main process, whose name equals the package name, runs the full setup.
        // Secondary processes of the same package keep instance and the early attachBaseContext
        // state but none of the managers, so their getters return null.
        if (processName == null || processName.equals(getPackageName())) {
            Log.i(TAG, "WeComicsMainApp");
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            registerActivityLifecycleCallbacks(this);
            // The executor must exist before initSslAsync submits work to it.
            ThreadPools.initExecutor();

            initSslAsync(this);
            initMainApp2();
            RewardAdManager.init(this);

            // timeEnd is read here, so the logged cost covers setup up to the reward-ad init and
            // excludes the HTTP engine and MMKV steps below.
            long timeEnd = SystemClock.uptimeMillis();
            HttpEngines.install(new OkHttpEngine(this),
                    RequestConfig.instance);
            MMKV.initialize(this);

            Log.i(TAG, "initMainApp() cost " + (timeEnd - timeStart) + " ms");
        }
    }

    private void initSslAsync(Application application) {
        // Runs off the main thread at background priority, so startup does not wait for the trust
        // manager to load. HTTPS connections opened before it finishes use the previous default
        // factory.
        ThreadPools.executor.execute(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            initSslSocketFactory();
        });
    }

    private static void initSslSocketFactory() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // A null KeyStore makes the factory load the platform's default trust store, so the
            // installed context trusts the same roots the system does.
            trustManagerFactory.init((KeyStore)null);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            // This changes the process-wide default used by every HttpsURLConnection opened
            // afterwards. On any exception the previous default stays in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initThirdParty() {
        CrashHelper.init(this);
    }

    /**
     * Main-process initialisation. The order is required: the device id must be read before the
     * check below, the token before the user info, and the account manager before the read history
     * and push listeners that attach to it.
     */
    void initMainApp2() {
        FirebaseAnalyticsWrapper.initialize(this);

        loadAreaId();


        com.facebook.FacebookSdk.sdkInitialize(this);

        BeaconWrapper.init(this);

        int policy = Prefs.getInt("_beacon_upload_enable_status", 2);
        // Uploads are enabled only when the stored value equals 2, which is also the default when
        // nothing is stored.
        BeaconWrapper.setFeatureEnabled(policy == 2);

        initDeviceId();
        initThirdParty();

        ModuleRegistry.register(new AppModule(this));

        // On a fresh install deviceId is still empty, so these parameters are skipped here.
        // getAppDeviceId() sets them once the id exists.
        if (deviceId.length() > 0) {
            CrashHelper.setUserId(this, deviceId);
            Map<String, String> params = new HashMap<>();
            params.put("device_id", deviceId);
            String adId = SharedPrefs.getString("_gg_ad_id", "");
            params.put("advertising_id", adId);
            BeaconWrapper.setAdditionalInfo(params);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 a WebView data directory suffix must be set before any WebView is
            // created in the process. Setting it here at startup keeps this process's WebView data
            // apart.
            WebView.setDataDirectorySuffix("wcmain");
        }

        long loadingTime = System.currentTimeMillis();
        // Both timestamps are taken back to back, so this logs a near-zero value.
        Logger.d("delt",(System.currentTimeMillis()-loadingTime)+"ms");

        // The shared request headers every RequestBuilder call sets (CommonHeaders.getInstance()).
        new CommonHeaders(appContext);

        RequestConfig.RequestConfigBuilder configBuilder = new RequestConfig.RequestConfigBuilder();
        // Only the config read from disk at startup feeds the request settings. A config saved
        // later through saveAppConfig takes effect on the next start.
        if (savedConfig != null) {
            configBuilder.setHttpDnsEnabled(savedConfig.enabled);
            configBuilder.setReportEnabled(savedConfig.visible);
            configBuilder.setReportRate(savedConfig.level);
        }
        RequestConfig.init(this, configBuilder.build());

        netClient = new EventManager();
        accountManager = new UserInfoManager(appContext);
        UserProfile user;

        // With a token, the stored user info is loaded and may still be null. Without one, stored
        // user info is cleared so a leftover profile cannot appear logged in.
        if (loadToken()) {
            accountManager.loadUserInfo();
            user = accountManager.getUserInfo();
            if (Logger.enabled) {
                if (user != null) {
                    Logger.d(TAG, "User[id=" + user.userId + "]");
                } else {
                    Logger.d(TAG, "User[Not logged in]");
                }
            }
        } else {
            accountManager.saveUserInfo(null);
            user = null;
            Logger.d(TAG, "User[Not logged in]");
        }
        // The id sent to analytics is the user id, else the saved guest id, else "0" when neither
        // exists.
        String uid;
        if (user != null) {
            uid = String.valueOf(user.userId);
        } else {
            uid = getGuestId();
            if(uid == null){
                uid = "0";
            }
        }
        BeaconWrapper.setUserId(uid);

        // appLaunch统计
        HashMap<String, String> params = new HashMap<>();
        params.put("path_name", "launch");
        params.put("time", String.valueOf(System.currentTimeMillis()));
        params.put("page_state", "1");
        params.put("data_type", "1");
        BeaconWrapper.trackEventWithParams("app_launch_path", params);

        // Routes request events from the network layer into the analytics wrapper; needExtraData
        // returning false asks for no extra payload.
        ApiRequest.setEventListener(new MetricsSink() {
            @Override
            public void logEvent(String eventId, HashMap<String, String> logMap) {
                BeaconWrapper.trackEventWithParams(eventId, logMap);
            }

            @Override
            public boolean needExtraData() {
                return false;
            }
        });

        userSession = new ReadHistoryManager(appContext);
        // The read history is loaded for the current user, or for null when nobody is logged in,
        // before it starts listening to account changes.
        userSession.loadLocal(user);
        userSession.registerWith(accountManager);

        FirebasePushManager pushManager = FirebasePushManager.getInstance(this);
        pushManager.registerListener(accountManager);
        // A logged-in user binds push to the user id; otherwise the push manager tries a guest
        // binding.
        if (user != null) {
            long userId = user.userId;
            pushManager.bindAccount(String.valueOf(userId));
        } else {
            pushManager.tryBindGuestAccount();
        }



        // The dev key comes from app configs. The customer id is set only for a logged-in user and
        // must be set before startTracking.
        AppsFlyerLib.getInstance().init(AppConfigs.getConfig("AFDevKey"), null, getApplicationContext());
        if (user != null) {
            AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(user.userId));
        }
        AppsFlyerLib.getInstance().startTracking(this);

        dataStore = new DownloadHistoryManager(appContext);
        // Downloads are reloaded at startup so getDataStore returns a manager that already holds
        // the saved list.
        dataStore.reloadDownloads();

        ApiStatisticsLogger logger = ApiStatisticsLogger.getInstance();
        logger.init(this);
        // The statistics logger is initialised before its upload loop starts, and before
        // setupHttpStatistics begins feeding it API events.
        logger.startUploadLoop();

        setupHttpStatistics();
    }

    /**
     * Installs the single parser callback. After this, every parsed HTTP response reports timing
     * to analytics, feeds the API statistics logger when the request carries an "_id" attribute,
     * and raises a custom crash report for failures or unexpected body codes.
     */
    private void setupHttpStatistics() {
        ResponseParser.ResponseCallback cb = new ResponseParser.ResponseCallback() {
            @Override
            public void onResponse(boolean responding, Response2 response, String body) {
                String url = response.getUrl();
                long timeRequest = response.getRequestTime();
                long timeResponse = response.getResponseTime();
                HashMap<String, Object> configParams = response.getRequest().getConfig().getAttributes();
                // Region and strategy come from the first value of their response headers; a
                // missing or empty header leaves "default" and "" respectively.
                String region = "default";
                List<String> headers = response.getHeader("Ark-Region");
                if(headers != null && headers.size() > 0) {
                    String h = headers.get(0);
                    if(h != null && h.length()>0) {
                        region = h;
                    }
                }
                String strategy = "";
                List<String> strategyHeaders = response.getHeader("Ark-Strategy");
                if(strategyHeaders != null && strategyHeaders.size() > 0) {
                    String h = strategyHeaders.get(0);
                    if(h != null && h.length()>0) {
                        strategy = h;
                    }
                }

                if (responding) {
                    // Success
                    HashMap<String, String> params = new HashMap<>();
                    params.put("url", url);
                    // Elapsed time comes from the response's own request and response timestamps,
                    // not from this callback's clock.
                    long delt = timeResponse - timeRequest;
                    params.put("time_cost", String.valueOf(delt));
                    params.put("status", "2");
                    params.put("ark_region", region);
                    params.put("ark_strategy", strategy);
                    params.put("resp_code", String.valueOf(response.getStatusCode()));
                    BeaconWrapper.trackEventWithParams("10007", params);

                    if(configParams != null) {
                        // The "_id" attribute must hold an Integer for the cast to succeed.
                        // Requests without it are sent to analytics but skipped by the API
                        // statistics logger.
                        Object logIdObj = configParams.get("_id");
                        if(logIdObj != null) {
                            int logId = (int)logIdObj;
                            ApiStatisticsLogger.getInstance().logApiEvent(logId, true, delt, region);
                            if (Logger.enabled) {
                                Logger.d(TAG, "ApiStatisticsLogger log suc for " + logId +
                                        ", region = " + region + ", strategy = " + strategy);
                            }
                        }
                    }

                    if (Logger.enabled) {
                        Logger.d(TAG, url + " succeeded, cost " + delt + " ms");
                    }

                    ServerResponse wecomicsServerResponse;
                    Exception error;
                    // pendingErrors is one shared slot, so parsing and reading it are done under
                    // the app's lock. Clearing it first keeps an error from an earlier response
                    // from being reported with this one.
                    synchronized (WeComicsApp.this) {
                        pendingErrors[0] = null;
                        wecomicsServerResponse = ServerResponse.parseJson(
                                body, ServerResponse.class, pendingErrors);
                        error = pendingErrors[0];
                    }
                    // A body that fails to parse, or parses with an errorCode other than 2, is
                    // reported with its URL, body, parse exception and all headers.
                    if (wecomicsServerResponse == null ||
                            wecomicsServerResponse.errorCode != 2) {
                        HashMap<String, String> outerParams = new HashMap<>();
                        outerParams.put("url", url);
                        outerParams.put("decoded_body", body);
                        if (error != null) {
                            outerParams.put("exception", "" + error.toString());
                        }
                        Map<String, List<String>> allHeaders = response.getHeaders();
                        if (allHeaders != null) {
                            StringBuilder headerBuilder = new StringBuilder();

                            // Headers are flattened as "key:value,value,;". For example
                            // {"A":["x","y"], "B":null} yields "A:x,y,;B:null;" in map iteration
                            // order.
                            for (Map.Entry<String, List<String>> entry : allHeaders.entrySet()) {
                                String key = entry.getKey();
                                List<String> values = entry.getValue();
                                headerBuilder.append(key);
                                headerBuilder.append(":");

                                if (values != null) {
                                    for (String value : values) {
                                        headerBuilder.append(value);
                                        headerBuilder.append(",");
                                    }
                                } else {
                                    headerBuilder.append("null");
                                }

                                headerBuilder.append(";");
                            }
                            outerParams.put("resp_headers", headerBuilder.toString());
                        }
                        CrashHelper.reportCustomException("HttpResp",
                                "Code Not 2", body, outerParams);
                    }
                } else {
                    // Failed requests are reported twice: once as a custom crash report carrying
                    // network and certificate flags, and once as the same analytics event as a
                    // success but with status "1".
                    HashMap<String, String> outerParams = new HashMap<>();
                    outerParams.put("url", url);
                    outerParams.put("http_response_code", String.valueOf(response.getStatusCode()));
                    outerParams.put("ark_region", region);
                    outerParams.put("ark_strategy", strategy);
                    outerParams.put("is_exp", "" + response.isNetworkError());
                    outerParams.put("is_cert_exp", "" + response.isCertError());
                    Exception e = response.getException();
                    if(e != null) {
                        outerParams.put("exp", "" + e.toString());
                    }
                    CrashHelper.reportCustomException("HttpResp",
                            "Failed(Debug=false)",
                            Build.VERSION.SDK_INT >= 21 ? "API>=21" : "API<21",
                            outerParams);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("url", url);
                    long delt = timeResponse - timeRequest;
                    params.put("time_cost", String.valueOf(delt));
                    params.put("status", "1");
                    params.put("ark_region", region);
                    params.put("ark_strategy", strategy);
                    params.put("resp_code", String.valueOf(response.getStatusCode()));
                    params.put("is_exp", "" + response.isNetworkError());
                    params.put("is_cert_exp", "" + response.isCertError());
                    if(e != null) {
                        params.put("exp", "" + e.toString());
                    }
                    BeaconWrapper.trackEventWithParams("10007", params);

                    if(configParams != null) {
                        Object logIdObj = configParams.get("_id");
                        if(logIdObj != null) {
                            int logId = (int)logIdObj;
                            // Failures are passed to the statistics logger with a time of 0
                            // instead of the measured delt.
                            ApiStatisticsLogger.getInstance().logApiEvent(logId, false, 0, region);
                            if (Logger.enabled) {
                                Logger.d(TAG, "ApiStatisticsLogger log failed for " + logId +
                                        ", region = " + region + ", strategy = " + strategy);
                            }
                        }
                    }

                    if (Logger.enabled) {
                        Logger.d(TAG, url + " failed, cost " + delt + " ms" +
                                ", is exception = " + response.isNetworkError() +
                                ", is cert exception = " + response.isCertError() +
                                ", exception = " + response.getException());
                    }
                }
            }

            @Override
            public void onDecodeError(HashMap<String, String> outerParams) {
                // Decode failures from the parser arrive here with the parser's own parameters and
                // are reported without a body.
                CrashHelper.reportCustomException("ResponseDecodeError", "bad base64", null, outerParams);
            }
        };
        ResponseParser.setCallback(cb);
    }

    public UserInfoManager getAccountManager() {
        return accountManager;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isNewDevice() {
        return newDevice;
    }

    public boolean isAppReady() {
        return appReady;
    }

    /**
     * Depends on the account manager, so it throws if called before initMainApp2 has created it.
     */
    public boolean isLoggedIn() {
        UserProfile user = getCurrentUser();

        return user != null;
    }

    /**
     * Changes only this run's locale fields. Nothing is written to "_locale", and activity
     * resources change only when applyLocale runs again, for example on the next created activity.
     */
    public void setLanguage(String language) {
        this.localeTag = language;
        this.locale = parseLocale(language);
    }

    /**
     * Example: "en_US" yields Locale("en", "US"), while "en" or "zh_Hant_TW" yield Locale.US
     * because they do not split into exactly two parts.
     */
    private Locale parseLocale(String localeTag) {
        String[] splits = localeTag.split("_");
        if (splits.length == 2) {
            Locale locale = new Locale(splits[0], splits[1]);

            return locale;
        } else {
            return Locale.US;
        }
    }

    public LegacyRecord getAppConfig() {
        return appConfig;
    }

    public String getChannel() {
        return channel;
    }

    public int getAreaId() {
        return areaId;
    }

    /**
     * Named apart from Context.getDeviceId(), the platform's virtual device id (an int).
     */
    public String getAppDeviceId() {
        // An empty deviceId is the "not yet generated" marker. The Beacon QIMEI is
        // preferred, and a random UUID is the fallback. Either one is written to "_device_id", so
        // the next start reads it in initDeviceId and does not count as a new device.
        if (deviceId.length() == 0) {
            String did = BeaconWrapper.getQimei();
            if (did.length() > 0) {
                Prefs.putString("_device_id", did);
                deviceId = did;
            } else {
                UUID uuid = UUID.randomUUID();

                String uid = uuid.toString();
                Prefs.putString("_device_id", uid);
                deviceId = uid;
            }

            // The crash and analytics identifiers skipped by initMainApp2 on a fresh install are
            // set here once the id exists.
            CrashHelper.setUserId(WeComicsApp.this, deviceId);
            Map<String, String> params = new HashMap<>();
            params.put("device_id", deviceId);
            String adId = SharedPrefs.getString("_gg_ad_id", "");
            params.put("advertising_id", adId);
            BeaconWrapper.setAdditionalInfo(params);

            Logger.d(TAG, "New device ID '" + deviceId + "' stored.");
        }

        return deviceId;
    }

    public DownloadHistoryManager getDataStore() {
        return dataStore;
    }

    public EventManager getNetClient() {
        return netClient;
    }

    /**
     * Returns the cached guest id, or reads it from the stored "<device id>=<guest id>" mapping.
     * The id is cached only when the stored device part equals the current deviceId; on a mismatch
     * or no mapping it returns null and reads preferences again on the next call.
     */
    public String getGuestId() {
        if (guestId == null) {
            // Stored as "<device id>=<guest id>"
            String guestMap = Prefs.getString("_guest_map", null);
            if (guestMap != null && guestMap.length() > 0) {
                // The last '=' separates the two parts, so a device part containing '=' still
                // splits correctly. Example: "a=b=42" gives device "a=b" and guest "42".
                int separator = guestMap.lastIndexOf("=");
                if (separator != -1) {
                    String mappedDeviceId = guestMap.substring(0, separator);
                    String mappedGuestId = guestMap.substring(separator + 1);
                    if (mappedDeviceId.equals(deviceId)) {
                        guestId = mappedGuestId;
                        if (Logger.enabled) {
                            Logger.d(TAG, "Guest ID=" + guestId);
                        }
                    }
                }
            }
        }
        return guestId;
    }

    /**
     * Works in place: updateConfiguration mutates the passed Resources object rather than
     * returning a new context.
     */
    public void applyLocale(Resources resources) {
        Locale locale = getLocale();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the locale list is also replaced with a single entry, so resource lookup
            // has no fallback to the system's other languages.
            conf.setLocale(locale);
            conf.setLocales(new LocaleList(locale));
        } else {
            conf.setLocale(locale);
        }

        // Update configuration.
        resources.updateConfiguration(conf, dm);
    }

    /**
     * Two-stage match against the system locale. An exact language and country match wins at once;
     * otherwise the first entry with the same language is used. Example: system fr_CA with [en_US,
     * fr_FR, fr_CA] returns fr_CA, while [en_US, fr_FR] returns fr_FR.
     */
    private String chooseLocale(ArrayList<String> locales, String defaultLocale) {
        Locale defaultSystemLocale = Locale.getDefault();
        String match = null;

        String lang = defaultSystemLocale.getLanguage();
        String country = defaultSystemLocale.getCountry();

        int localeCount = locales.size();
        for (int i = 0; i < localeCount; ++i) {
            String localeId = locales.get(i);

            String splitter = "_";
            String[] temp = localeId.split(splitter);

            // Each supported id is split on "_" and its second part read as the country, so
            // entries are expected in "language_COUNTRY" form.
            Locale locale = new Locale(temp[0], temp[1]);
            if (lang.equals(locale.getLanguage())) {
                if (match == null) {
                    match = localeId;
                }
                if (country.equals(locale.getCountry())) {
                    Logger.d(TAG, "Device language and country both match " + localeId);
                    return localeId;
                }
            }
        }

        if (match != null) {
            Logger.d(TAG, "Device language matches " + match);
            return match;
        } else {
            // With no language match, the configured default is used only if it is in the list.
            // Otherwise startup fails with a RuntimeException, because this runs inside
            // attachBaseContext.
            for (int i = 0; i < localeCount; ++i) {
                if (locales.get(i).equals(defaultLocale)) {
                    return defaultLocale;
                }
            }
            throw new RuntimeException("App configs error, config of 'DefaultLanguage'" +
                    " is not among 'SupportedLanguages' configs");
        }
    }

    /**
     * Builds the list once: the fixed supported locales plus each candidate locale whose language
     * id appears in the saved app config's ids. Candidates are skipped entirely when no config was
     * loaded or its ids are empty.
     */
    public ArrayList<String> getSupportedLocales() {
        if (supportedLocales == null) {
            ArrayList<String> supportedLocales = AppConfigs.getConfigList("SupportedLocales");

            ArrayList<String> candidateLanguages = AppConfigs.getConfigList("CandidateLocales");
            int count = candidateLanguages.size();
            if (count > 0 && appConfig != null && appConfig.ids != null && appConfig.ids.length > 0) {
                for (int i = 0; i < count; ++i) {
                    String language = candidateLanguages.get(i);
                    long languageId = LocaleUtil.getLanguageId(language);
                    long[] ids = appConfig.ids;
                    boolean existence = false;
                    for (long id : ids) {
                        if (languageId == id) {
                            existence = true;
                            break;
                        }
                    }
                    if (existence) {
                        supportedLocales.add(language);
                    }
                }
            }

            this.supportedLocales = supportedLocales;

            if (Logger.enabled) {
                StringBuilder supportedLanguagesBuilder = new StringBuilder();
                supportedLanguagesBuilder.append("[");
                for (String locale : this.supportedLocales) {
                    supportedLanguagesBuilder.append(locale);
                    supportedLanguagesBuilder.append(",");
                }
                supportedLanguagesBuilder.append("]");
                Logger.d(TAG, "All locales=" + supportedLanguagesBuilder.toString());
            }
        }

        return supportedLocales;
    }

    public String getToken() {
        return token;
    }

    public ReadHistoryManager getUserSession() {
        return userSession;
    }

    public Locale getLocale() {

        return locale;
    }

    public String getLocaleTag() {
        return localeTag;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    /**
     * Delegates to the account manager on every call, so it reflects logins and logouts made
     * through that manager.
     */
    public UserProfile getCurrentUser() {
        return accountManager.getUserInfo();
    }

    /**
     * Keeps a single device-to-guest mapping; saving a new guest id overwrites any earlier pair.
     */
    public void saveGuestId(long id) {
        guestId = String.valueOf(id);
        if (Logger.enabled) {
            Logger.d(TAG, "Save new guest ID=" + id);
        }

        // getAppDeviceId() may generate and persist the device id right here, so the mapping is
        // always keyed by the id that getGuestId later compares against.
        String citem = WeComicsApp.getInstance().getAppDeviceId() + "=" + guestId;
        Prefs.putString("_guest_map", citem);
    }

    public void saveAreaId(int id) {

        // Preferences are written before the field is updated, and loadAreaId reads the same key
        // on the next start.
        SharedPrefs.putInt2("_area_id", id);
        areaId = id;
    }

    /**
     * A null config deletes the file so the next start loads no config. This updates appConfig
     * only; savedConfig and the cached supported locales keep their startup values until the next
     * start.
     */
    public void saveAppConfig(LegacyRecord configs) {
        if (configs != null) {
            String json = configs.toJsonString();
            IoUtils.writeStringToFile(getFileStreamPath("app_config.json"), json);
        } else {
            deleteFile("app_config.json");
        }
        this.appConfig = configs;
    }

    private void loadAppConfig(Context context) {
        String json = IoUtils.readFileToString(context.getFileStreamPath("app_config.json"));
        if (json != null) {
            // Both fields start out as the same parsed object. A missing file leaves both null,
            // which later disables candidate locales and the request-config overrides.
            this.savedConfig = this.appConfig = BaseJsonModel.fromJson(json, LegacyRecord.class);
        }
    }

    /**
     * A null or empty token clears only the in-memory copy. Unlike clearToken, it leaves any
     * stored "_tk" in place, so the next start's loadToken can still find it.
     */
    public void saveToken(String newToken) {
        if (newToken == null || newToken.length() == 0) {
            Log.w(TAG, "Save token failed, null or empty token");
            this.token = null;
            return;
        }

        Prefs.putString("_tk", newToken);
        this.token = newToken;
    }

    public void clearToken() {
        // Clears both the field and the stored preference, so the next start's loadToken returns
        // false and the stored user info is cleared.
        this.token = null;
        Prefs.remove("_tk");
    }
}
