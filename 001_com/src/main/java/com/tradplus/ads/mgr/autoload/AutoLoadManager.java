/*
 * Keeps per-ad-unit auto-load state in loadStates and reacts to ad lifecycle events: it refreshes
 * timestamps, invalidates or reloads items, and schedules delayed retries of each item's load
 * task. The singleton's constructor starts a check that reschedules itself every five minutes and
 * invalidates any item whose cached ad AdCacheManager reports as timed out. Event methods do no
 * work on the caller's thread; each posts a task to TPTaskManager, and that task ignores null or
 * empty ids, unknown ids and disabled items. Items must already be in loadStates, put there by
 * other code, before events have any effect.
 */
package com.tradplus.ads.mgr.autoload;

import com.tradplus.ads.base.common.TPTaskManager;
import com.tradplus.ads.common.util.CustomLogUtils;
import com.tradplus.ads.core.AdCacheManager;
import com.tradplus.ads.mobileads.TradPlus;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AutoLoadManager {

    private static AutoLoadManager instance;
    /**
     * Five minutes in milliseconds, used for the first run and for every rescheduling.
     */
    private final long checkIntervalMillis = 5*60*1000;
    private Runnable checkTask;
    /**
     * Keyed by ad unit id, and read by the periodic check and by every event task.
     */
    public ConcurrentHashMap<String, AutoLoadItem> loadStates;
    private AutoLoadManager() {
        checkTask = new Runnable() {
            @Override
            public void run() {
                try {
                    CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.AUTOLOAD_BEGIN,"interval time:"+checkIntervalMillis);
                    // Iterating a ConcurrentHashMap does not throw ConcurrentModificationException
                    // if entries are added or removed meanwhile.
                    Iterator<Map.Entry<String, AutoLoadItem>> iterator = loadStates.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, AutoLoadItem> entry = iterator.next();
                        AutoLoadItem item = entry.getValue();
                        if (AdCacheManager.getInstance().checkAdCacheTimeout(item.adUnitId)) {
                            CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.AUTOLOAD_CHECK_EXPIRED,":"+item.adUnitId);
                            item.invalidate();
                        }
                    }
                } catch (Exception e) {
                    if (TradPlus.getLocalDebugMode()) {
                        e.printStackTrace();
                    }
                }
                // Rescheduled outside the try, so a pass that throws still leads to the next
                // check.
                TPTaskManager.getInstance().runOnThreadDelayed(checkTask, checkIntervalMillis);
            }
        };
        loadStates = new ConcurrentHashMap<>();
        TPTaskManager.getInstance().runOnThreadDelayed(checkTask, checkIntervalMillis);
    }

    public static AutoLoadManager getInstance() {
        // The first call builds the manager, which also schedules the first check; later calls
        // return the same instance.
        synchronized(AutoLoadManager.class) {
            if(instance == null) {
                synchronized(AutoLoadManager.class) {
                    instance = new AutoLoadManager();
                }
            }

            return instance;
        }
    }

    //刷新最后更新时间
    public final void onAdLoaded(final String adId) {
        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                if (adId != null && adId.length() > 0) {
                    AutoLoadItem item = loadStates.get(adId);
                    if (item != null && item.enabled) {
                        // Only the time is recorded; nothing is reloaded here.
                        item.lastUpdateTime = System.currentTimeMillis();
                    }
                }
            }
        });
    }

    //将failCount置0
    public final void resetFailCount(final String adId) {
        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                if (adId != null && adId.length() > 0) {
                    AutoLoadItem item = loadStates.get(adId);
                    if (item != null && item.enabled) {
                        // After this, the next failure starts again at RETRY_DELAYS[0].
                        item.failCount = 0;
                    }
                }
            }
        });
    }

    //isReady返回false
    public final void onAdNotReady(final String adId) {
        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                if (adId != null && adId.length() > 0) {
                    AutoLoadItem item = loadStates.get(adId);
                    if (item != null && item.enabled) {
                        CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.AUTOLOAD_ISRADEYFALSE,":"+item.adUnitId);
                        item.invalidate();
                    }
                }
            }
        });
    }

    //adClosed
    public final void onAdClosed(final String adId) {
        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                if (adId != null && adId.length() > 0) {
                    AutoLoadItem item = loadStates.get(adId);
                    if (item != null && item.enabled) {
                        CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.AUTOLOAD_ADCLOSED,":"+item.adUnitId);
                        try {
                            // Exceptions from reload are swallowed and printed only in local debug
                            // mode.
                            item.reload();
                        } catch (Exception e) {
                            if (TradPlus.getLocalDebugMode()) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    //load失败，需要二次加载
    public final void onLoadFailed(final String adId) {
        TPTaskManager.getInstance().runNormalTask(new Runnable() {
            @Override
            public void run() {
                if (adId != null && adId.length() > 0) {
                    AutoLoadItem item = loadStates.get(adId);
                    //当上次load失败后，failCount++,判断是否仍需要二次load
                    if (item != null && item.enabled) {
                        // RETRY_DELAYS holds per-attempt delays that are multiplied by 1000 for
                        // the millisecond scheduler. With failCount 0, the load task runs after
                        // RETRY_DELAYS[0]*1000 ms and failCount becomes 1. Once every delay has
                        // been used, this failure schedules nothing and resets the counter, so the
                        // next failure starts the sequence again.
                        if(item.failCount >= AutoLoadItem.RETRY_DELAYS.length) {
                            CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.AUTOLOAD_ALLFAILED,":"+item.adUnitId+" don't load, but reset num to 0, max num:"+item.failCount);
                            item.failCount = 0;
                        }else{
                            CustomLogUtils.getInstance().log(CustomLogUtils.TradPlusLog.AUTOLOAD_ALLFAILED,":"+item.adUnitId+" failed num:"+item.failCount+" delay time:"+ AutoLoadItem.RETRY_DELAYS[item.failCount]*1000);
                            TPTaskManager.getInstance().runOnThreadDelayed(item.loadTask, AutoLoadItem.RETRY_DELAYS[item.failCount]*1000);
                            // Incremented after scheduling, so the index used above is the current
                            // attempt's.
                            item.failCount++;
                        }
                    }
                }
            }
        });
    }

}
