// Stand-in for Play Core 1.x com.google.android.play.core.appupdate.AppUpdateManagerFactory and the Play
// Store behind it. It answers from the SharedPreferences file "play_update_stub": int
// "available_version_code" (an update exists when it is above the installed versionCode; none by default),
// int "update_priority" (0-5), int "install_status" (kept here: DOWNLOADED after a flexible download) and
// long "download_bytes" (size of the flexible download). A started flow asks for the Play Store's update
// screen with startActivityForResult; a flexible flow then downloads, reporting progress to the listeners.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.CompletableTask;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers update checks from the prefs file instead of the Play Store. Unlike Play Core,
 * startUpdateFlowForResult checks only availability, not whether the update type is allowed. A
 * flexible flow at once reports PENDING, then half and then all of download_bytes, then
 * DOWNLOADED, whatever the user picks on the update screen; with the default of 4,000,000 bytes
 * that is 0, 2,000,000 and 4,000,000. Instead of installing and restarting the app, completeUpdate
 * reports INSTALLING and INSTALLED and removes available_version_code, so the next
 * getAppUpdateInfo reports no update.
 */
public final class AppUpdateManagerFactory {
    public static final String PREFS = "play_update_stub";
    public static final String ACTION_UPDATE_FLOW = "com.google.android.play.core.appupdate.UPDATE_FLOW";

    public static AppUpdateManager create(Context context) {
        return new StoreManager(context.getApplicationContext());
    }

    private static final class StoreManager implements AppUpdateManager {
        private final Context context;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

        StoreManager(Context context) {
            this.context = context;
        }

        private SharedPreferences prefs() {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        private AppUpdateInfo read() throws PackageManager.NameNotFoundException {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            int available = prefs().getInt("available_version_code", 0);
            int availability = available > installed
                    ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
            return new AppUpdateInfo(available, availability,
                    prefs().getInt("install_status", InstallStatus.UNKNOWN), prefs().getInt("update_priority", 0));
        }

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            CompletableTask<AppUpdateInfo> task = new CompletableTask<>();
            main.post(() -> {
                try {
                    task.complete(read(), null);
                } catch (Exception e) {
                    task.complete(null, e);
                }
            });
            return task;
        }

        @Override
        public void registerListener(InstallStateUpdatedListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(InstallStateUpdatedListener listener) {
            listeners.remove(listener);
        }

        private void report(int status, long done, long total) {
            main.post(() -> {
                if (status == InstallStatus.DOWNLOADED || status == InstallStatus.INSTALLED) {
                    prefs().edit().putInt("install_status", status).apply();
                }
                InstallState state = new InstallState(status, done, total);
                for (InstallStateUpdatedListener l : new ArrayList<>(listeners)) l.onStateUpdate(state);
            });
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity,
                                                int requestCode) {
            if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                    && info.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                return false;
            }
            activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW).setPackage("com.android.vending")
                    .putExtra("update_type", appUpdateType)
                    .putExtra("version_code", info.availableVersionCode()), requestCode);
            if (appUpdateType == AppUpdateType.FLEXIBLE) {
                long total = prefs().getLong("download_bytes", 4_000_000L);
                report(InstallStatus.PENDING, 0, total);
                report(InstallStatus.DOWNLOADING, total / 2, total);
                report(InstallStatus.DOWNLOADING, total, total);
                report(InstallStatus.DOWNLOADED, total, total);
            }
            return true;
        }

        @Override
        public Task<Void> completeUpdate() {
            CompletableTask<Void> task = new CompletableTask<>();
            if (prefs().getInt("install_status", InstallStatus.UNKNOWN) != InstallStatus.DOWNLOADED) {
                task.complete(null, new IllegalStateException("No downloaded update to install"));
                return task;
            }
            report(InstallStatus.INSTALLING, 0, 0);
            report(InstallStatus.INSTALLED, 0, 0);
            main.post(() -> prefs().edit().remove("available_version_code").apply());
            main.post(() -> task.complete(null, null));
            return task;
        }
    }
}
