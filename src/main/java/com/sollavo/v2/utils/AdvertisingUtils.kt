package com.sollavo.v2.utils

import android.app.Activity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.sollavo.core.ui.ads.AdsManager

object AdvertisingUtils {

    /**
     * Initialises Mobile Ads even if it ran before (e.g. after the consent choice changed), marks ads as
     * initialised and then hands over to the callback.
     */
    fun forceMobileAdInitialization(activity: Activity, callback: OnInitializationCompleteListener) {
        MobileAds.initialize(activity) { status ->
            AdsManager.isAdInitialised.set(true)
            callback.onInitializationComplete(status)
        }
    }
}
