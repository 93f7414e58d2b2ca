/*
 * Runs one delayed background job that refreshes splash banner data. scheduleJobs2 cancels the
 * app's pending jobs and queues a first run seconds away; onStartJob dispatches it to
 * refreshSplashBanner2, which fetches the startup list, writes it to a per-locale file and
 * preloads covers. scheduleNextSplashBanner then finishes the job and queues the next run an hour
 * later. Both a received result and an error end in that reschedule, which keeps the chain going.
 */
package com.tencent.wecomic;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tencent.wecomic.api.ComicApi;
import com.tencent.wecomic.bean.StartUpBean;
import com.tencent.wecomic.bean.StartUpItemBean;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.net.bean.BaseResult;
import com.tencent.wecomic.net.utils.RetrofitManager;
import com.tencent.wecomic.net.utils.SchedulerProviders;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import app.config.IoUtils;
import app.config.Logger;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

/**
 * The job service to run background tasks delayed.
 */
public class WeJobService extends JobService {

    private static final String TAG = "WeJobService";

    /**
     * The same id is used for the first schedule and every reschedule, so a new schedule replaces
     * a pending one; onStartJob recognises only this id.
     */
    private static final int JOB_ID_REFRESH_SPLASH_BANNER = 1227;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger.enabled) {
            Log.i(TAG, "onCreate()");
        }

        Handler handler = new Handler(this.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Logger.enabled) {
            Log.i(TAG, "onDestroy()");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (Logger.enabled) {
            Log.i(TAG, "onStartJob(), id = " + params.getJobId());
        }
        int jobId = params.getJobId();
        switch (jobId) {
            case JOB_ID_REFRESH_SPLASH_BANNER: {
                refreshSplashBanner2(params);
                break;
            }
            default: {
                Log.e(TAG, "Unknown job, id = " + jobId);
                // False tells the system no work is left running for an unknown id.
                return false;
            }
        }
        // True means the work continues asynchronously and ends only when jobFinished is called in
        // scheduleNextSplashBanner.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (Logger.enabled) {
            Log.i(TAG, "onStopJob(), id = " + params.getJobId());
        }
        // False asks the system not to reschedule a stopped job; the request already in flight is
        // not cancelled here.
        return false;
    }

    public static void scheduleJobs2(Context context) {
        if (Logger.enabled) {
            Log.i(TAG, "scheduleJobs()");
        }
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clears every job this app has scheduled, not just the banner job, before queuing a fresh
        // first run.
        js.cancelAll();

        ComponentName component = new ComponentName(context, WeJobService.class);
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID_REFRESH_SPLASH_BANNER, component);
        // The first run waits at least 6 seconds and, because of the override deadline, runs by 8
        // seconds even if the network constraint is unmet.
        jobInfoBuilder.setMinimumLatency(6000L);
        jobInfoBuilder.setOverrideDeadline(8000L);
        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // A scheduling failure is reported as event 10059 and never reaches the caller.
        try {
            js.schedule(jobInfoBuilder.build());
        } catch (Exception e) {
            HashMap<String, String> errParams = new HashMap<>();
            errParams.put("source", "WeJobService");
            errParams.put("exception:msg", "WeJobService service can not be scheduled");
            BeaconWrapper.trackEventWithParams("10059", errParams);
        }
    }

    private void refreshSplashBanner2(final JobParameters params) {
        Logger.i(TAG, "refreshSplashBanner() begins...");
        ComicApi service = RetrofitManager.getInstance().createService(ComicApi.class);
        service.getStartup()
                .compose(SchedulerProviders.applySchedulers())
                .subscribe(new Observer<BaseResult<StartUpBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseResult<StartUpBean> result) {
                        // The data is written before the list is checked, so an empty reply also
                        // overwrites the previous file.
                        String fileName = "_splash_banner_new_" + WeComicsApp.getInstance().getLocaleTag();
                        IoUtils.writeStringToFile(getFileStreamPath(fileName), AppUtils.toJson(result.data));
                        if (result.data == null || AppUtils.isListEmpty(result.data.startup_list)) {
                            // An empty result ends the job and queues the next one; a non-empty
                            // list does the same after its covers are preloaded.
                            scheduleNextSplashBanner(params);
                        } else {
                            for (StartUpItemBean adv : result.data.startup_list) {
                                GlideImageLoader.preload(WeComicsApp.getInstance(), adv.cover);
                            }
                            scheduleNextSplashBanner(params);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request leaves any earlier file in place but still finishes the
                        // job and queues the next attempt.
                        scheduleNextSplashBanner(params);
                    }

                    @Override
                    public void onComplete() {
                        // No more inner actions here.
                    }
                });
    }

    private void scheduleNextSplashBanner(JobParameters params) {
        if (Logger.enabled) {
            // This value is used only for the log line; the actual delay set below, 3600000 ms, is
            // the same hour.
            final long interval = 3600 * 1000L;
            Log.i(TAG, "Schedule next splash banner job in " + AppUtils.formatDuration(interval));
        }
        // Passing false ends this run without a system retry, so the schedule call below is what
        // brings the job back.
        jobFinished(params, false);

        JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName component = new ComponentName(this, WeJobService.class);
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(JOB_ID_REFRESH_SPLASH_BANNER, component);
        // No override deadline is set here, so this run waits at least an hour and then for any
        // network.
        jobInfoBuilder.setMinimumLatency(3600000L);
        jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        try {
            js.schedule(jobInfoBuilder.build());
        } catch (Exception e) {
            HashMap<String, String> errParams = new HashMap<>();
            errParams.put("source", "WeJobService");
            errParams.put("exception:msg", "WeJobService service can not be scheduled2");
            BeaconWrapper.trackEventWithParams("10059", errParams);
        }
    }
}
