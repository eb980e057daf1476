package com.sollavo.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.StringRes;

import java.util.Locale;

/**
 * Localised texts for the screens. Texts come from the app's resources in the device locale; a
 * text that is already resolved passes through unchanged.
 */
public class LocaleUtils {
    private static LocaleUtils instance;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    public String getString(@StringRes int resId) {
        return getString(SollavoApplication.getAppContext(), resId);
    }

    public String getString(Context context, @StringRes int resId) {
        Context ctx = context != null ? context : SollavoApplication.getAppContext();
        return ctx.getString(resId);
    }

    public String getString(CharSequence text) {
        return text == null ? "" : text.toString();
    }

    public boolean isRtlLocale() {
        Locale locale = SollavoApplication.getAppContext().getResources().getConfiguration().getLocales().get(0);
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }
}
