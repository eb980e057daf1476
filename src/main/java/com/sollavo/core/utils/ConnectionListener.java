/*
 * Reads the active network from the system ConnectivityManager each time it is asked, with no
 * cached state, through one lazily made shared instance.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online now and over which kind of network.
 */
public class ConnectionListener {
    private static ConnectionListener instance;

    public static synchronized ConnectionListener getInstance() {
        if (instance == null) {
            instance = new ConnectionListener();
        }
        return instance;
    }

    public boolean checkConnection() {
        NetworkInfo info = activeNetwork(SollavoApplication.getAppContext());
        // Uses the app context, so it works without a screen. Having no active network counts as
        // offline.
        return info != null && info.isConnected();
    }

    /** "WIFI", "MOBILE", "ETHERNET", "OTHER" or "NONE". */
    public String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is not connected also counts as NONE.
        if (info == null || !info.isConnected()) return "NONE";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return "WIFI";
            case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET: return "ETHERNET";
            // Any other type, such as Bluetooth or VPN, gives OTHER.
            default: return "OTHER";
        }
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
