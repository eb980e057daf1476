package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.ui.ads.appopen.AppOpenManager;

/**
 * The application: keeps the app context for code without one, starts the image pipeline and the
 * Mobile Ads and the app-open ads.
 */
public class SollavoApplication extends Application {
    private static Context appContext;
    private AppOpenManager appOpenManager;

    public static Context getAppContext() {
        return appContext;
    }

    public AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Fresco.initialize(this);
        MobileAds.initialize(this, status -> AdsManager.INSTANCE.isAdInitialised().set(true));
        appOpenManager = new AppOpenManager(this, AppConfigDataStore.getInstance().getAppOpenAdUnitId(), null);
        appOpenManager.fetchAd();
    }
}
