/*
 * Loads the station schedule into a volatile list and reports the outcome to one optional
 * listener. Reminders are strings of the form "start millis|show name". They are kept in two
 * string sets in a private preferences file: one the UI reads, one for alarms set with
 * AlarmManager. scheduleReminder writes both sets and sets an RTC_WAKEUP alarm whose PendingIntent
 * opens SplashActivity. removeReminders and cancelAlarms rebuild the same PendingIntent from a
 * stored entry to cancel it.
 */
package com.sollavo.core.clients;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.activities.SplashActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The station's schedule and the listener's reminders. A reminder is kept for the next scheduled
 * start of a show (stored in shared preferences) and an alarm opens the app at that time.
 */
public class RemindersManager {
    public interface Listener {
        /** May be called off the main thread. */
        void onScheduleLoaded();

        /** Called on the main thread. */
        void onScheduleLoadFailed();
    }

    private static final String PREFS = "reminders";
    private static final String KEY_REMINDERS = "reminders";
    private static final String KEY_ALARMS = "alarms";
    private static RemindersManager instance;

    /**
     * Replaced whole on each successful load and not edited here, so it stays empty until the
     * first load succeeds.
     */
    private volatile List<ShowModel> schedule = new ArrayList<>();
    /**
     * Only one listener is held; setting another replaces it.
     */
    private volatile Listener listener;

    public static synchronized RemindersManager getInstance() {
        if (instance == null) {
            instance = new RemindersManager();
        }
        return instance;
    }

    public void setOnScheduleReadyListener(Listener listener) {
        this.listener = listener;
    }

    public void unregisterScheduleListener() {
        listener = null;
    }

    public List<ShowModel> getSchedule() {
        return schedule;
    }

    /** Fetches the schedule, then tells the listener. */
    public void loadSchedule() {
        new ModelRequest("schedule", ShowsModel.class, new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest request, Model model) {
                schedule = ((ShowsModel) model).getShows();
                // Read once into a local, so an unregister between the null check and the call
                // cannot lead to calling null.
                Listener l = listener;
                if (l != null) l.onScheduleLoaded();
            }

            @Override
            public void onFailure(ModelRequest request, Throwable error, String content) {
                Logger.logD("RemindersManager: schedule failed: " + error);
                Listener l = listener;
                if (l != null) l.onScheduleLoadFailed();
            }
        }).execute();
    }

    /**
     * Adds a reminder for the next start of the show in the schedule. Without allowPast only a
     * future start counts. False when the schedule has no such start.
     */
    public boolean scheduleReminder(ShowModel show, boolean allowPast) {
        // A show without a name cannot be matched against the schedule, so it gets no reminder.
        if (show == null || TextUtils.isEmpty(show.getName())) return false;
        long now = System.currentTimeMillis();
        ShowModel next = null;
        for (ShowModel s : schedule) {
            if (!show.getName().equals(s.getName()) || s.getCalendar() == null) continue;
            long start = s.getCalendar().getTimeInMillis();
            // Keeps the earliest qualifying start. With starts at now-1h, now+2h and now+5h it
            // picks now+2h, or now-1h when allowPast is true.
            if ((allowPast || start > now) && (next == null || start < next.getCalendar().getTimeInMillis())) next = s;
        }
        if (next == null) return false;
        long start = next.getCalendar().getTimeInMillis();
        String reminder = start + "|" + show.getName();
        // Copies are edited because the set returned by SharedPreferences.getStringSet must not be
        // modified in place.
        Set<String> reminders = new HashSet<>(stored(KEY_REMINDERS));
        Set<String> alarms = new HashSet<>(stored(KEY_ALARMS));
        // Adding the same start and name again leaves a single entry, since a set holds no
        // duplicates.
        reminders.add(reminder);
        alarms.add(reminder);
        prefs().edit().putStringSet(KEY_REMINDERS, reminders).putStringSet(KEY_ALARMS, alarms).apply();
        alarmManager().set(AlarmManager.RTC_WAKEUP, start, alarmIntent(start, show.getName()));
        Logger.logD("RemindersManager: reminder for " + show.getName() + " at " + start);
        return true;
    }

    /** True when a reminder for a coming start of the show is kept. */
    public boolean hasReminder(ShowModel show) {
        if (show == null) return false;
        long now = System.currentTimeMillis();
        for (String r : stored(KEY_REMINDERS)) {
            // Only entries whose start is still ahead count, so a reminder whose time has passed
            // stays stored but reads as absent.
            if (nameOf(r).equals(show.getName()) && timeOf(r) > now) return true;
        }
        return false;
    }

    /** Removes every reminder of the show and its alarms. */
    public void removeReminders(ShowModel show) {
        if (show == null) return;
        Set<String> reminders = new HashSet<>(stored(KEY_REMINDERS));
        Set<String> alarms = new HashSet<>(stored(KEY_ALARMS));
        // Walks the stored set while removing from the copy, so the loop never modifies the set it
        // iterates.
        for (String r : stored(KEY_ALARMS)) {
            if (nameOf(r).equals(show.getName())) {
                alarms.remove(r);
                // Cancelling matches the original alarm because alarmIntent rebuilds the same
                // intent and request code from the stored start and name.
                alarmManager().cancel(alarmIntent(timeOf(r), nameOf(r)));
            }
        }
        reminders.removeIf(r -> nameOf(r).equals(show.getName()));
        prefs().edit().putStringSet(KEY_REMINDERS, reminders).putStringSet(KEY_ALARMS, alarms).apply();
    }

    /** Forgets every stored reminder (their alarms stay until cancelAlarms). */
    public void clearStored() {
        // Only the reminder set is removed; the alarm set is kept so cancelAlarms can still find
        // and cancel the alarms.
        prefs().edit().remove(KEY_REMINDERS).apply();
    }

    /** Cancels every reminder alarm set. */
    public void cancelAlarms() {
        for (String r : stored(KEY_ALARMS)) alarmManager().cancel(alarmIntent(timeOf(r), nameOf(r)));
        prefs().edit().remove(KEY_ALARMS).apply();
    }

    private Set<String> stored(String key) {
        return prefs().getStringSet(key, new HashSet<>());
    }

    private static String nameOf(String reminder) {
        // The name is everything after the first '|', so a name that itself contains '|' comes
        // back whole.
        return reminder.substring(reminder.indexOf('|') + 1);
    }

    private static long timeOf(String reminder) {
        // Parses the millis before the first '|'; an entry without '|' makes substring(0, -1)
        // throw.
        return Long.parseLong(reminder.substring(0, reminder.indexOf('|')));
    }

    private Context context() {
        return SollavoApplication.getAppContext();
    }

    private SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent alarmIntent(long start, String name) {
        Intent intent = new Intent(context(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code combines the start in seconds with the name's hash, so alarms for
        // different shows or starts normally get different PendingIntents. For example, a start of
        // 1000000 ms gives 1000, XOR the name's hash. FLAG_UPDATE_CURRENT makes a repeated
        // reminder for the same start and name reuse the existing PendingIntent.
        return PendingIntent.getActivity(context(), (int) (start / 1000) ^ name.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
