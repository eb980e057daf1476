// Stand-in for Play Core 1.x com.google.android.play.core.install.model.ActivityResult (same value).
package com.google.android.play.core.install.model;

public final class ActivityResult {
    public static final int RESULT_IN_APP_UPDATE_FAILED = 1;
}
