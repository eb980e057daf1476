package com.sollavo.v2.fragments

import android.app.Activity
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import java.lang.ref.WeakReference

/**
 * Runs once Mobile Ads is initialised: loads the app-open ad, if none is waiting, so it is ready for the
 * next return to the foreground. The activity is held weakly, as initialisation may outlive it.
 */
class InitAdsCallback(activity: Activity) : OnInitializationCompleteListener {
    private val activityRef = WeakReference(activity)

    override fun onInitializationComplete(status: InitializationStatus) {
        Logger.logD("InitAdsCallback: Mobile Ads initialised")
        (activityRef.get()?.application as? SollavoApplication)?.appOpenManager?.fetchAd()
    }
}
