/*
 * Loads a Google Mobile Ads app-open ad and shows it each time the whole process returns to the
 * foreground. In init the manager registers for activity callbacks and the process lifecycle.
 * Activity callbacks remember the latest ToolbarActivity, and ON_START calls showAdIfAvailable.
 * That method either shows the cached ad over a splash overlay with native ads paused, or fetches
 * a new ad for next time. The full-screen callback then drops the used ad, fetches another,
 * records the ad time, notifies the listener and re-enables native ads after a delay. A cached ad
 * counts as usable only within four hours of loading.
 */
package com.sollavo.core.ui.ads.appopen

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.v2.activities.AlarmActivity
import com.sollavo.v2.activities.TabsBaseActivity
import com.sollavo.v2.activities.ToolbarActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.view.SplashView

import java.util.Date

class AppOpenManager(
    private val myApplication: SollavoApplication,
    var adUnitId: String = "",
    var completionListener: AdCompletionListener? = null
) : LifecycleEventObserver, Application.ActivityLifecycleCallbacks {
    private var appOpenAd: AppOpenAd? = null
    var isShowingAd = false
    /**
     * The load moment in epoch milliseconds, compared against the current time for expiry.
     */
    private var loadTime: Long = 0
    var allowNativeAd = true
    private var currentActivity: Activity? = null
    /**
     * Shows whether the ad reached the screen, so a failure after display does not repeat the
     * completion handling.
     */
    private var adDisplayedFullScreenContent = false
    private var splashView: SplashView? = null

    private val TAG = "AppOpenManager"

    private var allowDisplayingAd: Boolean = true

    /**
     * The splash is added to the activity's content root, covering the screen while the ad opens.
     */
    private fun attachLoadingSplash(activity: Activity) {
        splashView = SplashView(activity)
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
        rootView.addView(splashView)
    }

    private fun detachLoadingSplash() {
        if (currentActivity != null) {
            val rootView = currentActivity!!.findViewById<ViewGroup>(android.R.id.content)
            rootView.removeView(splashView)
        }
    }

    private fun disableNativeAdIfNeeded() {
        allowNativeAd = false
        val toolbarActivity = currentActivity as? TabsBaseActivity
        toolbarActivity?.disableNativeAd()
    }

    /**
     * Removes the splash at once, but restores native ads only after 15 seconds on the main
     * thread. The activity is read when the delay ends, not when it is posted.
     */
    private fun enableNativeAdIfNeeded() {
        detachLoadingSplash()
        Handler(Looper.getMainLooper()).postDelayed({
            allowNativeAd = true
            val toolbarActivity = currentActivity as? TabsBaseActivity
            toolbarActivity?.enableNativeAd()
        }, 15_000)
    }

    private fun getAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * A successful load stores the ad and its timestamp. A failure is only logged, and loading is
     * tried again on the next fetchAd call.
     */
    private val loadCallback: AppOpenAd.AppOpenAdLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
        override fun onAdLoaded(appOpenAd: AppOpenAd) {
            this@AppOpenManager.appOpenAd = appOpenAd
            loadTime = Date().time
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Logger.logE(
                "$TAG: Ad failed to load. Reason: ${loadAdError.responseInfo}"
            )
        }
    }

    private val isAdAvailable: Boolean
        get() = appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)

    private fun showAdIfAvailable() {
        // All four must hold: no ad on screen, an unexpired ad cached, displaying allowed, and the
        // ads SDK initialised.
        if (!isShowingAd && isAdAvailable && allowDisplayingAd && AdsManager.isAdInitialised.get()) {
            Logger.logD("$TAG: Will show app open ad.")
            val fullScreenContentCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Logger.logD("APP_OPEN: onAdDismissedFullScreenContent")
                    appOpenAd = null
                    isShowingAd = false
                    adDisplayedFullScreenContent = false
                    fetchAd()

                    // The same timestamp is stored as the last ad time and as the previous preroll
                    // time.
                    val time = System.currentTimeMillis()
                    PreferenceSettings.getInstance().lastAdTime = time
                    PreferenceSettings.getInstance().setPreviousPrerollTime(time)

                    completionListener?.onComplete()
                    enableNativeAdIfNeeded()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Logger.logD("APP_OPEN: onAdFailedToShowFullScreenContent")
                    // An ad that failed to show is dropped, and a new one fetched.
                    appOpenAd = null
                    fetchAd()
                    if (!adDisplayedFullScreenContent) {
                        isShowingAd = false
                        completionListener?.onComplete()
                        enableNativeAdIfNeeded()
                    }
                }

                override fun onAdShowedFullScreenContent() {
                    Logger.logD("APP_OPEN: onAdShowedFullScreenContent")
                    adDisplayedFullScreenContent = true
                    isShowingAd = true
                }
            }
            // The callback is attached before show so that no show event is missed.
            appOpenAd!!.fullScreenContentCallback = fullScreenContentCallback
            // A local copy allows a smart cast, because the field can change through lifecycle
            // callbacks.
            val currentActivity = currentActivity
            if (currentActivity != null) {
                adDisplayedFullScreenContent = false
                // On the alarm screen the ad is not shown and stays cached, so the next foreground
                // can still use it.
                if (currentActivity !is AlarmActivity) {
                    attachLoadingSplash(currentActivity)
                    disableNativeAdIfNeeded()
                    appOpenAd!!.show(currentActivity)
                } else {
                    Logger.logD("It's alarm activity. No need to show ad.")
                }
            }
        } else {
            Logger.logD("$TAG: Can not show app open ad.")
            // Even when showing is refused, a fetch is started; fetchAd itself returns early if a
            // valid ad already exists.
            fetchAd()
        }
    }

    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        // 4 hours gives 4 * HOUR_IN_MILLIS = 14400000 ms.
        return Date().time - loadTime < numHours * DateUtils.HOUR_IN_MILLIS
    }

    fun fetchAd() {
        // At most one unexpired ad is kept. With an empty adUnitId no load is ever made, so no ad
        // is ever shown.
        if (isAdAvailable || adUnitId.isEmpty()) {
            Logger.logD("Have unused ad or ad ID is empty, no need to fetch another.")
            return
        }
        val request = getAdRequest()
        AppOpenAd.load(
            myApplication, adUnitId, request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback
        )
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked toolbar activity clears the reference; others closing leave it untouched.
        if (activity is ToolbarActivity && activity === currentActivity) {
            currentActivity = null
        } else {
            Logger.logW("${activity.javaClass.simpleName} was closed. Ignore it")
        }
    }

    /**
     * Only ToolbarActivity instances are tracked, so dialogs or other activities never become the
     * ad host.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity is ToolbarActivity) {
            currentActivity = activity
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is ToolbarActivity) {
            currentActivity = activity
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            showAdIfAvailable()
            Logger.logD("$TAG: onStart")
        }
    }

    /**
     * Registration happens here, so a manager starts receiving callbacks from its construction.
     * onStateChanged then fires on each foreground entry of the process, not of a single activity.
     */
    init {
        myApplication.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityStopped(activity: Activity) {}

    /**
     * Called once an ad session ends, whether the ad was dismissed or failed before it was
     * displayed.
     */
    interface AdCompletionListener {
        fun onComplete()
    }
}
