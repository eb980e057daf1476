/*
 * Reads the app's version name and its current network type through the application context.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * App facts for logs, reports and the settings page.
 */
public final class Utils {
    private Utils() {
    }

    public static String getVersionName() {
        Context context = SollavoApplication.getAppContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName and an unknown package both give an empty string, so callers
            // never get null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getNetworkType() {
        return ConnectionListener.getInstance().getNetworkType(SollavoApplication.getAppContext());
    }
}
