package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.ui.ads.appopen.AppOpenManager;

/**
 * The application: keeps the app context for code without one, starts the image pipeline and the
 * app-open ads.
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
        appOpenManager = new AppOpenManager(this, AppConfigDataStore.getInstance().getAppOpenAdUnitId(), null);
        appOpenManager.fetchAd();
    }
}
