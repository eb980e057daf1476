/*
 * Builds a full-screen cover from the splash_view layout and switches it between two states: a
 * progress view while loading, or a message with a retry button after an error. showLoading and
 * showError each set the visibility of all three child views, so the cover can move between the
 * two states any number of times and in either order.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;

/** Full-screen loading cover (logo and progress); it swallows touches. Can show an error with a retry button. */
public class SplashView extends FrameLayout {
    private final View progress;
    private final TextView message;
    private final TextView retry;

    public SplashView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.splash_view, this, true);
        // Being clickable makes the cover consume touches, so views beneath it receive none while
        // it is shown.
        setClickable(true);
        progress = findViewById(R.id.splash_progress);
        message = findViewById(R.id.splash_message);
        retry = findViewById(R.id.splash_retry);
        retry.setText(LocaleUtils.getInstance().getString(R.string.splash_retry));
    }

    public void showError(String text, View.OnClickListener onRetry) {
        progress.setVisibility(GONE);
        message.setText(text);
        message.setVisibility(VISIBLE);
        retry.setVisibility(VISIBLE);
        // The listener is replaced on each call, so only the latest retry action runs; showLoading
        // hides the button but leaves that listener in place.
        retry.setOnClickListener(onRetry);
    }

    public void showLoading() {
        progress.setVisibility(VISIBLE);
        message.setVisibility(GONE);
        retry.setVisibility(GONE);
    }
}
