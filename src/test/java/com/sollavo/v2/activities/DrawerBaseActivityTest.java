/*
 * Drives the home TabsBaseActivity that AppStart opens, checking three parts of it: the drawer,
 * the toolbar menu and the mini player bar. setUp builds the activity and then runs the main
 * looper, and each test works on that instance. Drawer clicks and menu clicks are checked through
 * the intents they start, which are taken one at a time from the Robolectric queue. The mini
 * player bar is driven by playback-state broadcasts, and its buttons are checked through the
 * service actions they start; startedServiceActions empties that queue.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.v2.fragments.PrefsFragment;
import com.sollavo.v2.utils.AppStart;
import com.sollavo.v2.view.MiniPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The home page reached from the start: drawer, toolbar menu and mini player bar. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DrawerBaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TabsBaseActivity home;

    @Before
    public void setUp() {
        home = (TabsBaseActivity) AppStart.INSTANCE.home().get();
        // Runs the work that creation posted to the main looper, so the drawer and the mini bar
        // are filled in before a test reads them.
        ShadowLooper.idleMainLooper();
    }

    private Intent clickDrawerItem(int position) {
        ListView list = home.findViewById(R.id.drawer_list);
        // Passes a null view and uses the position as the row id, so the list's item listener gets
        // only the position.
        list.performItemClick(null, position, position);
        // Takes the next started intent off the queue, so each click is checked against its own
        // intent. If the click started nothing this returns null, and the caller's getComponent
        // then fails.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void drawerListsThePagesAndOpensEach() {
        ListView list = home.findViewById(R.id.drawer_list);
        List<String> titles = new ArrayList<>();
        // Reads each adapter item through String.valueOf, so the comparison below sees the titles
        // in drawer order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(String.valueOf(list.getAdapter().getItem(i)));
        assertEquals(List.of("Home", "Schedule", "Reminders", "Send us a message"), titles);

        // Position 3 is the fourth title, "Send us a message", and it must open
        // RecordVoiceActivity.
        assertEquals(RecordVoiceActivity.class.getName(), clickDrawerItem(3).getComponent().getClassName());

        Intent schedule = clickDrawerItem(1);
        assertEquals("SCHEDULE", schedule.getStringExtra(TabsBaseActivity.PAGE_TO_OPEN));
        // Builds the page from the started intent, so the PAGE_TO_OPEN extra is what sets the
        // page's title.
        TabsBaseActivity page = Robolectric.buildActivity(TabsBaseActivity.class, schedule).setup().get();
        assertEquals("Schedule", String.valueOf(page.getSupportActionBar().getTitle()));

        Intent test = clickDrawerItem(0);
        assertEquals(TabsBaseActivity.class.getName(), test.getComponent().getClassName());
        TabsBaseActivity testPage = Robolectric.buildActivity(TabsBaseActivity.class, test).setup().get();
        TextView error = testPage.findViewById(R.id.error_message);
        // The Home item's page is built from its intent alone and is expected to show the generic
        // content error text.
        assertEquals(app.getString(R.string.generic_content_error_message), error.getText().toString());
    }

    @Test
    public void toolbarSearchOpensSearchAndMoreOpensSettings() {
        assertNotNull(home.toolbar.getMenu().findItem(R.id.search_menu_item));
        shadowOf(home).clickMenuItem(R.id.search_menu_item);
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(home).clickMenuItem(R.id.moreMenuItem);
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), more.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, more).setup().get();
        // Runs the fragment transaction posted during setup; without this the container may not
        // yet hold PrefsFragment.
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof PrefsFragment);
    }

    private void broadcast(PlaybackState state) {
        // Sends the action and extra key that the bar is expected to listen for, then runs the
        // looper so the receiver runs before the asserts.
        app.sendBroadcast(new Intent("com.sollavo.playback.STATE_CHANGED").putExtra("PLAYBACK_STATE_KEY", state));
        ShadowLooper.idleMainLooper();
    }

    private List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        // Pops started services until the queue is empty, so a later call sees only services
        // started since this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void miniPlayerFollowsBroadcastsAndSendsItsButtonsToTheService() {
        MiniPlayerView bar = home.findViewById(R.id.mini_player);
        // Drops the services started while home was set up, so the contains checks below see only
        // clicks from this test.
        startedServiceActions();

        broadcast(PlaybackState.PLAYING);
        assertEquals(PlaybackState.PLAYING, bar.getPlaybackState());
        // While the state is PLAYING, the play button is hidden and pause is offered in its place.
        assertEquals(View.GONE, bar.findViewById(R.id.mini_player_play).getVisibility());
        bar.findViewById(R.id.mini_player_pause).performClick();
        assertTrue(startedServiceActions().contains("com.sollavo.core.player.action.PAUSE"));

        broadcast(PlaybackState.PAUSED);
        assertEquals(View.GONE, bar.findViewById(R.id.mini_player_pause).getVisibility());
        bar.findViewById(R.id.mini_player_play).performClick();
        assertTrue(startedServiceActions().contains("com.sollavo.core.player.action.RESUME"));
        // a resume with no preroll waits for an interstitial the app does not have: it goes on at once
        home.sendBroadcast(new Intent("com.sollavo.playback.STATE_CHANGED").putExtra("IS_ADVERTISING_KEY", true));
        // Delivers the advertising broadcast before the started services are read.
        ShadowLooper.idleMainLooper();
        assertTrue(startedServiceActions().contains("com.sollavo.core.player.action.PLAY_AFTER_AD"));

        bar.findViewById(R.id.mini_player_stop).performClick();
        // Stop is checked through PlaybackServiceHelper's last action, not through the
        // started-service queue.
        assertEquals("com.sollavo.core.player.action.STOP", PlaybackServiceHelper.getLastAction());

        broadcast(PlaybackState.INITIAL);
        // In the INITIAL state the stop button is hidden as well.
        assertEquals(View.GONE, bar.findViewById(R.id.mini_player_stop).getVisibility());
    }
}
