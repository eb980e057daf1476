/*
 * Robolectric tests that drive PlaybackService directly. setUp creates it through a
 * ServiceController. send delivers an intent with startCommand and a rising start id, then idles
 * the main looper so work posted by the command runs. What the service does in turn is read from
 * the application's started-service queue through lastSentAction, from its stopped-by-self state,
 * from the AlarmManager shadow and from the started-activity queue. Time moves through
 * ShadowLooper.idleMainLooper, so the sleep timer fires within the test without real waiting.
 */
package com.sollavo.v2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.v2.activities.AlarmActivity;
import com.sollavo.v2.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The sleep timer and the alarm's snooze / dismiss, sent to the playback service as intents. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SleepTimerAlarmTest {
    private Application app;
    private ServiceController<PlaybackService> service;
    /**
     * Rises with each send, so every command gets a new start id, the first being 1.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlaybackService.class).create();
    }

    private void send(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    /** The actions the app sent to the service since the last call (the last one, or null). */
    private String lastSentAction() {
        String action = null;
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) action = next.getAction();
        return action;
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItFires() {
        send(new Intent("com.sollavo.core.player.action.SLEEPTIMER_START").putExtra("sleepTimerTime", 30 * 60_000L));
        // Empties the queue so that only what the timer itself starts is seen below.
        lastSentAction();
        // 29 of the 30 minutes pass with nothing started; the next minute reaches the timer's end.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertNull(lastSentAction());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // Read directly rather than through lastSentAction so the STOP intent itself can be sent
        // back to the service.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.sollavo.core.player.action.STOP", stop.getAction());

        send(stop);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stoppedSleepTimerNeverFires() {
        send(new Intent("com.sollavo.core.player.action.SLEEPTIMER_START").putExtra("sleepTimerTime", 60_000L));
        send(new Intent("com.sollavo.core.player.action.SLEEPTIMER_STOP"));
        lastSentAction();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertNull(lastSentAction());
    }

    @Test
    public void snoozeSilencesTheAlarmAndRingsAgainLater() {
        // Taken before the snooze, so the trigger time is at least SNOOZE_MINUTES later; the
        // division floors away the milliseconds the test takes, e.g. N minutes and 12 ms gives N.
        long now = System.currentTimeMillis();
        send(new Intent("com.sollavo.core.alarm.ACTION_SNOOZE"));
        assertEquals("com.sollavo.core.player.action.STOP", lastSentAction());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        long inMinutes = (alarm.triggerAtTime - now) / 60_000L;
        assertEquals(AlarmWakeUpManager.SNOOZE_MINUTES, inMinutes);
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dismissStopsTheAlarmAndOpensTheApp() {
        send(new Intent("com.sollavo.core.alarm.ACTION_SNOOZE"));
        // Snoozing first leaves a pending alarm for dismiss to cancel.
        send(new Intent("com.sollavo.core.alarm.ACTION_DISMISS"));
        assertEquals("com.sollavo.core.player.action.STOP", lastSentAction());
        // The snoozed ring is dropped.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(opened.hasExtra("station_to_load")); // not the full radio app
    }
}
