package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under one tag, so a problem report's logcat dump holds it.
 */
public final class Logger {
    private static final String TAG = "Sollavo";

    private Logger() {
    }

    public static void logD(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logD(String message, Throwable error) {
        Log.d(TAG, String.valueOf(message), error);
    }

    public static void logV(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logW(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void logE(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logE(String message, Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }
}
