// Stand-in for Google UMP's com.google.android.ump.UserMessagingPlatform. The consent state lives in the
// SharedPreferences file "ump_stub": boolean "privacy_options_required" (the region needs a privacy
// options entry point; false by default) and boolean "consent", the choice made in the privacy form.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class UserMessagingPlatform {
    public static final String PREFS = "ump_stub";
    public static final String KEY_REQUIRED = "privacy_options_required";
    public static final String KEY_CONSENT = "consent";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        return () -> prefs(app).getBoolean(KEY_REQUIRED, false)
                ? ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
                : ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /** Shows the privacy options form; the listener gets null once the user has chosen and closed it. */
    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        if (!prefs(activity).getBoolean(KEY_REQUIRED, false)) {
            listener.onConsentFormDismissed(new FormError(FormError.INVALID_OPERATION,
                    "Privacy options form is not required."));
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Privacy options")
                .setMessage("Allow personalised ads?")
                .setPositiveButton("Consent", (d, w) -> prefs(activity).edit().putBoolean(KEY_CONSENT, true).apply())
                .setNegativeButton("Do not consent", (d, w) -> prefs(activity).edit().putBoolean(KEY_CONSENT, false).apply())
                .setOnDismissListener(d -> listener.onConsentFormDismissed(null))
                .show();
    }
}
