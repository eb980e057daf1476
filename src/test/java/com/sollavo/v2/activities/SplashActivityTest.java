/*
 * Robolectric tests of the app's start, run against TestEnv's server. startSplash builds a
 * SplashActivity and keeps its controller in started. awaitHomeIntent polls the application's
 * started-activity queue until the splash has asked for a screen. Tests then check that intent's
 * target class and its DrawerBaseActivity.HOME_KEY extra, and the first test replays the intent
 * into a TabsBaseActivity. tearDown takes every kept controller down and then calls
 * TestEnv.startServer; this matters after fullPlayerPageMakesTheFullPlayerHome, which ends by
 * stopping the server.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.testing.TestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;


/** The app's start: SplashActivity loads the station and opens the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller a test built, in build order, so tearDown can run each one down whether or
     * not the test passed.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Pause, stop and destroy, in the order Android takes a resumed activity down.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        TestEnv.startServer();
    }

    private SplashActivity startSplash() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        started.add(c);
        return c.get();
    }

    private Intent awaitHomeIntent() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so it is stored in the
        // one-element array on the same call that finds it; a lambda cannot assign a plain local.
        TestEnv.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void startReachesTabsHomeShowingFirstPage() {
        TestEnv.startServer();
        SplashActivity splash = startSplash();
        Intent home = awaitHomeIntent();
        assertEquals(TabsBaseActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(DrawerBaseActivity.HOME_KEY, false));
        assertTrue(splash.isFinishing());

        // Robolectric only records the intent and does not launch the activity, so the test builds
        // TabsBaseActivity from that same intent to see what home shows.
        ActivityController<TabsBaseActivity> c = Robolectric.buildActivity(TabsBaseActivity.class, home).setup();
        started.add(c);
        TabsBaseActivity tabs = c.get();
        // default data: the first tab page is TEST "Home", which has no fragment of its own
        assertEquals("Home", String.valueOf(tabs.getSupportActionBar().getTitle()));
        TextView error = tabs.findViewById(R.id.error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.generic_content_error_message), error.getText().toString());
    }

    @Test
    public void serverDownSaysSoAndRetryOrLaterStartReachesHome() {
        TestEnv.stopServer();
        SplashActivity splash = startSplash();
        TextView message = splash.findViewById(R.id.splash_message);
        TestEnv.await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.splash_load_failed), message.getText().toString());
        // A failed load queues no screen, so the app stays on the splash with its message.
        assertNull(shadowOf(app).getNextStartedActivity());

        TestEnv.startServer();
        splash.findViewById(R.id.splash_retry).performClick();
        assertEquals(TabsBaseActivity.class.getName(), awaitHomeIntent().getComponent().getClassName());

        // A new splash after the failed one, with the server now up, also reaches home.
        startSplash();
        assertEquals(TabsBaseActivity.class.getName(), awaitHomeIntent().getComponent().getClassName());
    }

    @Test
    public void fullPlayerPageMakesTheFullPlayerHome() throws Exception {
        TestEnv.serve(TestEnv.fullPlayerHomeData());
        try {
            startSplash();
            Intent home = awaitHomeIntent();
            assertEquals(ExpandedPlayerActivity.class.getName(), home.getComponent().getClassName());
            assertTrue(home.getBooleanExtra(DrawerBaseActivity.HOME_KEY, false));
        } finally {
            TestEnv.stopServer();
        }
    }
}
