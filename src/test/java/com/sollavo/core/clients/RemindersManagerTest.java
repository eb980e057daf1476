/*
 * Tests the RemindersManager singleton against the local server's schedule and Robolectric's
 * shadow of the alarm manager. Once the schedule loads, a reminder for a future show becomes an
 * alarm at the show's start time and is later removed, and a show that has already started is
 * refused. The two GcmRegisterUtils calls at the end must remove a stored reminder along with its
 * alarm.
 */
package com.sollavo.core.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.testing.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RemindersManagerTest {

    /**
     * Looks up the loaded schedule by exact name and fails the test if nothing matches, so a
     * renamed show in the server data gives a clear error.
     */
    private static ShowModel find(String name) {
        for (ShowModel show : RemindersManager.getInstance().getSchedule()) {
            if (name.equals(show.getName())) return show;
        }
        throw new AssertionError(name + " not in the schedule");
    }

    @Test
    public void reminderIsAddedFoundAndRemoved() {
        TestEnv.startServer();
        RemindersManager reminders = RemindersManager.getInstance();
        AtomicBoolean loaded = new AtomicBoolean();
        // The listener only flags success; a failed load never sets the flag, so the wait below
        // cannot pass.
        reminders.setOnScheduleReadyListener(new RemindersManager.Listener() {
            @Override
            public void onScheduleLoaded() {
                loaded.set(true);
            }

            @Override
            public void onScheduleLoadFailed() {
            }
        });
        reminders.loadSchedule();
        TestEnv.await(loaded::get);
        // Cleared once the schedule is loaded, so the singleton keeps no reference to this test's
        // listener.
        reminders.setOnScheduleReadyListener(null);

        ShadowAlarmManager alarms = shadowOf((AlarmManager)
                SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE));
        ShowModel evening = find("Evening Jazz");
        assertTrue(reminders.scheduleReminder(evening, false));
        assertTrue(reminders.hasReminder(evening));
        // The next alarm must fire exactly at the show's start time, in milliseconds.
        assertEquals(evening.getCalendar().getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());

        ShowModel morning = find("Morning Coffee"); // started an hour ago
        // The refused show returns false, and no reminder is kept for it.
        assertFalse(reminders.scheduleReminder(morning, false));
        assertFalse(reminders.hasReminder(morning));

        reminders.removeReminders(evening);
        assertFalse(reminders.hasReminder(evening));
        // Removing the only reminder must also cancel its alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        assertTrue(reminders.scheduleReminder(find("Night Talk"), false));
        // After these two calls, the test expects neither the reminder nor any alarm to remain.
        GcmRegisterUtils.removeReminderFromSp(SollavoApplication.getAppContext());
        GcmRegisterUtils.removeReminderFromManager(SollavoApplication.getAppContext());
        assertFalse(reminders.hasReminder(find("Night Talk")));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
