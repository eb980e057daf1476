// Stand-in for Google Mobile Ads' com.google.android.gms.ads.appopen.AppOpenAd (SDK <= 23.x API): an ad
// "loads" on the main thread for any non-empty unit id, and show(activity) puts a full-screen dialog over
// the activity until it is closed, reporting to the FullScreenContentCallback like the SDK does.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Unlike the SDK's AppOpenAd, it has no getResponseInfo or setOnPaidEventListener, and every ad
 * comes from the local load below.
 */
public abstract class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    /**
     * No request is sent, and context, request and orientation are ignored. After one main-thread
     * post, any non-empty id loads, whereas the SDK needs a network fill and can fail for other
     * reasons.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                        "Invalid request: missing ad unit id", "com.google.android.gms.ads", null));
            } else {
                loadCallback.onAdLoaded(new Loaded(adUnitId));
            }
        });
    }

    private static final class Loaded extends AppOpenAd {
        private final String adUnitId;
        private FullScreenContentCallback callback;
        private boolean shown;

        Loaded(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return callback;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            if (shown || activity.isFinishing()) {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 3,
                            shown ? "The ad has already been shown." : "The activity is finishing.",
                            "com.google.android.gms.ads"));
                }
                return;
            }
            shown = true;
            // A plain dialog showing the unit id and a Close button replaces the SDK's served
            // creative, and no impression or click is reported.
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setBackgroundColor(Color.DKGRAY);
            TextView text = new TextView(activity);
            text.setText("Ad (" + adUnitId + ")");
            text.setTextColor(Color.WHITE);
            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> dialog.dismiss());
            content.addView(text);
            content.addView(close);
            dialog.setContentView(content);
            dialog.setOnShowListener(d -> {
                if (callback != null) callback.onAdShowedFullScreenContent();
            });
            dialog.setOnDismissListener(d -> {
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
            dialog.show();
        }
    }
}
