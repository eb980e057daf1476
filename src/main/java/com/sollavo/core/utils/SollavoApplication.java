package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.ui.ads.appopen.AppOpenManager;
import com.sollavo.v2.common.PreferenceSettings;

/**
 * The application: keeps the app context for code without one, applies the saved theme, starts
 * the image pipeline and the Mobile Ads and the app-open ads.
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
        AppCompatDelegate.setDefaultNightMode(PreferenceSettings.getInstance().getUiMode());
        Fresco.initialize(this);
        MobileAds.initialize(this, status -> AdsManager.INSTANCE.isAdInitialised().set(true));
        appOpenManager = new AppOpenManager(this, AppConfigDataStore.getInstance().getAppOpenAdUnitId(), null);
        appOpenManager.fetchAd();
    }
}
