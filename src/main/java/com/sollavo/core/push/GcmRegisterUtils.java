package com.sollavo.core.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

/**
 * Push registration with the station server (push on/off is the user's choice, kept on the
 * device), plus the checks of whether the app or a screen is in the foreground, and the removal of
 * stored reminders.
 */
public class GcmRegisterUtils {
    private static final String PREFS = "push";

    public GcmRegisterUtils(AppCompatActivity activity) {
    }

    private static SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isPushEnabled() {
        return prefs().getBoolean("push_enabled", true);
    }

    public void setPushEnabled(boolean enabled) {
        prefs().edit().putBoolean("push_enabled", enabled).apply();
    }

    /** This device's push token (made once and kept). */
    private static String token() {
        String token = prefs().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs().edit().putString("token", token).apply();
        }
        return token;
    }

    /** Registers (or, with push off, unregisters) this device for the station's pushes. */
    public void checkGcm(String pushRegId, String pushSenderId) {
        if (TextUtils.isEmpty(pushSenderId)) {
            Logger.logD("GcmRegisterUtils: no push sender, skip registration");
            return;
        }
        ClientModel client = SollavoDataStore.getInstance().getClientModel(false);
        JSONObject body = new JSONObject();
        try {
            body.put("regId", pushRegId).put("senderId", pushSenderId).put("token", token())
                    .put("enabled", isPushEnabled()).put("appletId", AppConfigDataStore.getInstance().getAppletID())
                    .put("clientId", client == null ? null : client.getClientId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new ModelRequest("push/register", body, null, new ModelRequest.ResponseHandler() {
            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logD("GcmRegisterUtils: push registration failed: " + error);
            }
        }).execute();
    }

    /** True when the app's process is in the foreground. */
    public static boolean checkAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /** True when the screen can still show dialogs (not finishing nor destroyed). */
    public static boolean checkForLiveActivity(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Forgets every reminder kept on the device. */
    public static void removeReminderFromSp(Context context) {
        RemindersManager.getInstance().clearStored();
    }

    /** Cancels the alarms of every kept reminder. */
    public static void removeReminderFromManager(Context context) {
        RemindersManager.getInstance().cancelAlarms();
    }
}
