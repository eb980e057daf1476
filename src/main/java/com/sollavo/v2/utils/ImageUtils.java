package com.sollavo.v2.utils;

import androidx.annotation.DrawableRes;

/** Image address helpers for Fresco. */
public final class ImageUtils {
    private ImageUtils() {
    }

    /** The Fresco address of an app drawable ("res:///<id>"). */
    public static String generateLocalPath(@DrawableRes int resId) {
        return "res:///" + resId;
    }
}
