/*
 * Wraps the TradPlus rewarded-video SDK in a process-wide singleton that holds one shared TPReward
 * instance. initSdk or init must run first to pass consent flags and start the SDK; loadRewardAd,
 * showAd and preloadAd then create the instance on first use and drive loading. loadRewardAd and
 * showRewardedAd each replace both listeners on that shared instance, so whichever ran last
 * decides how callbacks are handled. Load, impression, click and failure callbacks are sent to
 * Beacon through sendReport, and the show path also posts AdItem events on EventBus.
 */
package com.tencent.wecomic.ad

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleObserver
import com.tencent.wecomic.R
import com.tencent.wecomic.log.AppLog
import com.tencent.wecomic.thirdparty.BeaconWrapper
import com.tradplus.ads.base.bean.TPAdError
import com.tradplus.ads.base.bean.TPAdInfo
import com.tradplus.ads.mobileads.TradPlusView
import com.tradplus.ads.mobileads.util.TestDeviceUtil
import com.tradplus.ads.open.LoadAdEveryLayerListener
import com.tradplus.ads.open.TradPlusSdk
import com.tradplus.ads.open.reward.RewardAdListener
import com.tradplus.ads.open.reward.TPReward
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit

object RewardAdManager {
    /**
     * Created lazily by the first of loadRewardAd or preloadAd and reused afterwards, so it stays
     * bound to the activity that first created it even when later calls pass a different one.
     */
    private var rewardAd: TPReward? = null
    /**
     * Besides creating TPReward, this id is copied into every Beacon report as ad_unit_id.
     */
    private const val adUnitId = "YOUR_TRADPLUS_AD_UNIT_ID"
    private const val missId = "YOUR_TRADPLUS_APP_ID"
    /**
     * The three consent flags and the GDPR listener are set before TradPlusSdk.initSdk is called,
     * so the listener is already registered when the SDK starts.
     */
    @JvmStatic
    fun initSdk(
        context: Context,
        isGdprChild: Boolean,
        isAgeRestricted: Boolean,
        isDoNotSell: Boolean
    ) {
        TradPlusSdk.setGDPRChild(context, isGdprChild)
        TradPlusSdk.setCOPPAIsAgeRestrictedUser(context, isAgeRestricted)
        TradPlusSdk.setCCPADoNotSell(context, isDoNotSell)
        TradPlusSdk.setGDPRListener(object : TradPlusSdk.TPGDPRListener {
            override fun success(s: String) {
                AppLog.logInfo("ad gdpr success:$s","TradPlus")
                if (TradPlusSdk.isEUTraffic(context)) {
                    AppLog.logInfo("欧盟用户")
                } else {
                    AppLog.logInfo("非欧盟用户","TradPlus")
                }
            }

            override fun failed(s: String) {
               AppLog.logInfo("ad gdpr failure:$s","TradPlus")
            }
        })

        //初始化SDK
        TradPlusSdk.initSdk(context, missId)
        TradPlusSdk.setIsCNLanguageLog(false)
        TestDeviceUtil.getInstance().setNeedTestDevice(false)
    }
    /**
     * Starts the SDK with all three consent flags false. Any exception is printed and swallowed,
     * so a failed init does not crash the caller.
     */
    @JvmStatic
    fun init(context: Context) {
        try {
            initSdk(context, false, false, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Builds a fresh string map for each event, so the empty error fields sent for non-error
     * events are explicit values, not missing keys.
     */
    private fun sendReport(action:String,networkName:String, pageId: String, modId: String, errorCode: String, errorMsg: String){
        val map=HashMap<String,String>()
        map["page_id"]=pageId
        map["mod_id"]=modId
        map["ad_unit_id"]=adUnitId
        map["ad_format_id"]="5"
        map["ad_network_id"]=networkName
        map["error_code"]=errorCode
        map["error_msg"]=errorMsg
        BeaconWrapper.trackEventWithParams(action,map)
    }
    /**
     * Maps the two source names it checks to report labels; any other name, or a null info, gives
     * an empty label.
     */
    private fun getNetworkName(tpAdInfo: TPAdInfo?): String {
        return if (tpAdInfo?.adSourceName == "admob") {
            "google"
        } else if (tpAdInfo?.adSourceName == "audience-network") {
            "facebook"
        } else {""}
    }
    /**
     * Installs load-time listeners that report to Beacon and retry failed loads, then starts a
     * load. The pageId and modId captured here are the ones reported until another call replaces
     * the listeners.
     */
    fun loadRewardAd(activity:FragmentActivity,pageId:String,modId:String
    ) {
        if (rewardAd == null) {
            rewardAd =TPReward(activity, adUnitId, false)
        }
        // The counter and the pending retry exist per call, so a new loadRewardAd call starts over
        // with zero attempts.
        var attemptCount = 0
        val maxAttempts = 3
        // Holds the Disposable returned by scheduleDirect, so a successful layer load can cancel a
        // retry that is still waiting.
        var retryTask: Any? = null
        rewardAd?.setAdListener(object : RewardAdListener {
            override fun onAdLoaded(tpAdInfo: TPAdInfo) {
            }

            override fun onAdFailed(tpAdError: TPAdError) {
            }

            override fun onAdClicked(tpAdInfo: TPAdInfo) {
                AppLog.logInfo("onInterstitialClicked ${tpAdInfo.adSourceName}","TradPlus")
                sendReport("OnTpAdClicked",getNetworkName(tpAdInfo), pageId, modId,"","")
            }

            override fun onAdImpression(tpAdInfo: TPAdInfo) {
                AppLog.logInfo("onInterstitialShown ${tpAdInfo.adSourceName}","TradPlus")
                sendReport("OnTpAdShowed",getNetworkName(tpAdInfo), pageId, modId,"","")
            }

            override fun onAdReward(tpAdInfo: TPAdInfo) {
                AppLog.logInfo("onInterstitialRewarded ${tpAdInfo.adSourceName}","TradPlus")
            }

            // Closing the ad starts the next load right away, so an ad may already be ready for
            // the next show.
            override fun onAdClosed(tpAdInfo: TPAdInfo) {
                AppLog.logInfo("onInterstitialDismissed ${tpAdInfo.adSourceName}","TradPlus")
                // 重新加载广告
                rewardAd?.loadAd()
            }

        })
        rewardAd?.setAllAdLoadListener(object : LoadAdEveryLayerListener {
            // Once any layer loads, the retry budget goes back to zero and any pending retry is
            // cancelled.
            override fun oneLayerLoaded(tpAdInfo: TPAdInfo) {
                // 重置尝试次数
                attemptCount = 0
                (retryTask as? Disposable)?.dispose()
                val msg = "RewardedVideo Loaded, channel:${tpAdInfo.adSourceName}"
                sendReport("OnTpAdLoaded",getNetworkName(tpAdInfo), pageId, modId,"","")
            }

            override fun oneLayerLoadFailed(tpAdError: TPAdError, tpAdInfo: TPAdInfo) {
                val msg =
                    ("RewardedVideo Failed " + tpAdInfo.adSourceName + ",code : " + tpAdError.errorCode + " msg:" + tpAdError.errorMsg)
                AppLog.logInfo(msg,"TradPlus")
                sendReport(
                    "OnTpAdLoadFailed", getNetworkName(tpAdInfo), pageId, modId,
                    tpAdError.errorCode.toString(), tpAdError.errorMsg
                )
            }

            // Example: the first failure of all layers finds attemptCount at 0 and schedules
            // loadAd 30000 ms later, and that task raises the count to 1. After three scheduled
            // retries the count is 3, and the next failure of all layers is only logged.
            override fun onAdAllLoaded(isAllLoaded: Boolean) {
                if (!isAllLoaded) {
                    if (attemptCount < maxAttempts) {
                        // 30 秒后重试加载
                        retryTask = AndroidSchedulers.mainThread().scheduleDirect(Runnable {
                            rewardAd?.loadAd()
                            attemptCount++
                            AppLog.logInfo("所有广告源加载失败后，尝试再次加载 $attemptCount","TradPlus")
                        }, 30000, TimeUnit.MILLISECONDS)
                    } else {
                        AppLog.logInfo("所有广告源都加载失败","TradPlus")
                    }
                }
            }

        })

        rewardAd?.loadAd()
    }

    /**
     * When no ad is ready, the caller's listener is not kept. The user sees a toast and a load
     * starts, so showAd must be called again once isRewardReady returns true.
     */
    fun showAd(
        activity: FragmentActivity,
        pageId: String,
        modId: String,
        listener: RewardAdListener2?
    ) {
        if (rewardAd?.isReady == true) {
            showRewardedAd(activity,pageId, modId, listener)
        } else {
            Toast.makeText(activity, R.string.ad_is_loading, Toast.LENGTH_LONG).show()
            loadRewardAd(activity,pageId, modId)
        }
    }
    /**
     * Replaces the listeners set by loadRewardAd, so the retry logic no longer applies after this
     * call. Each callback forwards to the caller's listener and posts an AdItem with its own type
     * code.
     */
    fun showRewardedAd(
        activity: FragmentActivity,
        pageId: String,
        modId: String,
        listener: RewardAdListener2?
    ) {
        // Set on impression; before that, layer load failures go only to the log and Beacon, not
        // to the listener or EventBus.
        var shown = false
        rewardAd?.setAdListener(object : RewardAdListener {
            override fun onAdLoaded(tpAdInfo: TPAdInfo) {

            }

            override fun onAdFailed(tpAdError: TPAdError) {
               
            }

            override fun onAdClicked(tpAdInfo: TPAdInfo) {
                AppLog.logInfo("showRewardedAd onInterstitialClicked  ${tpAdInfo.adSourceName} ${tpAdInfo.adSourceName}","TradPlus")
                listener?.onAdClicked()
                sendReport("OnTpAdClicked",getNetworkName(tpAdInfo), "", "", "","")
                EventBus.getDefault().post(AdItem( pageId, modId, 5,getNetworkName(tpAdInfo), "", ""))
            }

            override fun onAdImpression(tpAdInfo: TPAdInfo) {
                shown = true
                AppLog.logInfo("showRewardedAd onInterstitialShown  ${tpAdInfo.adSourceName} ${tpAdInfo.adSourceName}","TradPlus")
                sendReport("OnTpAdShowed",getNetworkName(tpAdInfo), "", "", "","")
                EventBus.getDefault().post(AdItem( pageId, modId, 1,getNetworkName(tpAdInfo), "", ""))
            }

            override fun onAdReward(tpAdInfo: TPAdInfo) {
                AppLog.logInfo("showRewardedAd onInterstitialRewarded ${tpAdInfo.adSourceName}","TradPlus")
                listener?.onRewardGranted()
                EventBus.getDefault().post(AdItem( pageId, modId, 3,getNetworkName(tpAdInfo), "", ""))
            }

            // The reload started here fires oneLayerLoadFailed with shown already true, so
            // failures of that reload reach the caller's onAdError.
            override fun onAdClosed(tpAdInfo: TPAdInfo) {
                AppLog.logInfo("showRewardedAd onInterstitialDismissed  ${tpAdInfo.adSourceName} ${tpAdInfo.adSourceName}","TradPlus")
                listener?.onAdClosed()
                EventBus.getDefault().post(AdItem( pageId, modId, 4,getNetworkName(tpAdInfo), "", ""))
                // 重新加载广告
                rewardAd?.loadAd()
            }

        })
        rewardAd?.setAllAdLoadListener(object : LoadAdEveryLayerListener {
            override fun oneLayerLoaded(tpAdInfo: TPAdInfo) {
                AppLog.logInfo("showRewardedAd onInterstitialLoaded  ${tpAdInfo.adSourceName} ${tpAdInfo.adSourceName}","TradPlus")
                sendReport("OnTpAdLoaded",getNetworkName(tpAdInfo), "", "", "","")
                EventBus.getDefault().post(AdItem( pageId, modId, 0,getNetworkName(tpAdInfo), "", ""))
            }

            override fun oneLayerLoadFailed(tpAdError: TPAdError, tpAdInfo: TPAdInfo) {
                AppLog.logInfo("showRewardedAd RewardedVideo  ${tpAdInfo.adSourceName } Failed ,code : ${tpAdError.errorCode} msg:${tpAdError.errorMsg}","TradPlus")
                if (shown) {
                    listener?.onAdError(tpAdError.errorCode.toString(), tpAdError.errorMsg)
                    EventBus.getDefault().post(AdItem( pageId, modId, 2,getNetworkName(tpAdInfo), tpAdError.errorCode.toString(), tpAdError.errorMsg))
                }
                sendReport("OnTpAdLoadFailed",getNetworkName(tpAdInfo), tpAdError.errorCode.toString(),
                    tpAdError.errorMsg,"","")
            }

            override fun onAdAllLoaded(isAllLoaded: Boolean) {
              
            }
        })
        // A null second argument passes no scenario id to showAd.
        rewardAd?.showAd(activity,null)
      

        // 移除上一次挂在 decorView 上的生命周期观察者
        val decorView: View = activity.window.decorView
        // The decorView's default tag slot remembers the observer from the previous show. Removing
        // it first keeps at most one RewardedAdLifecycleObserver per activity when showRewardedAd
        // runs repeatedly.
        val oldObserver = decorView.getTag()
        if (oldObserver is LifecycleObserver) {
            activity.getLifecycle().removeObserver(oldObserver)
        }

        // The observer receives the shared rewardAd and this call's listener, and it is stored
        // back on the decorView so the next show can find and remove it.
        val observer = RewardedAdLifecycleObserver(rewardAd,listener)
        activity.getLifecycle().addObserver(observer)
        activity.window.decorView.tag = observer
    }

    /**
     * Only creates the instance if needed and calls entryAdScenario with an empty scenario; it
     * sets no listeners and does not call loadAd.
     */
    fun preloadAd(activity: Activity) {
        if (rewardAd == null) {
            rewardAd = TPReward(activity,adUnitId, false)
        }
        rewardAd?.entryAdScenario("")
    }

    /**
     * Returns false both when no instance exists yet and when the instance is not ready.
     */
    fun isRewardReady(): Boolean {
        return rewardAd?.isReady?:false
    }
    /**
     * A null adView does nothing. Otherwise the AdLifecycleObserver stored under R.id.ad_lifecycle
     * is detached from the host activity's lifecycle and replaced with a fresh one for this view.
     */
    @JvmStatic
    fun releaseAdView(adView:ViewGroup?) {
        adView?.apply {
            val observer = (getTag(R.id.ad_lifecycle) as? AdLifecycleObserver)

            observer?.let {
                ((context) as FragmentActivity).lifecycle.removeObserver(it)
                setTag(R.id.ad_lifecycle, AdLifecycleObserver(this))
            }
            // The default tag may hold a TradPlusView, which is destroyed before the children are
            // removed. The tag is cleared either way, so a second release finds nothing to
            // destroy.
            val oldView = getTag()
            tag = null
            if (oldView == null) {
                removeAllViews()
            } else {
                (oldView as? TradPlusView)?.apply{
                    destroy()
                }
                removeAllViews()
            }
        }
    }
}
