/*
 * Opens ExpandedPlayerActivity in the ways the app does: for a played show, for the live station,
 * from the splash screen, from search results and from a video intent. It runs against the station
 * server that TestEnv runs in the same process. open builds the activity and lays its window out
 * at a fixed size, so that lists and dialogs have child views. find and tap then locate views by a
 * text prefix and click their clickable ancestor, and more uses them to work the actions sheet.
 * Clicks are checked in three ways: through the started-service and started-activity queues,
 * through the shared stores, and through the server's records. Tests that serve changed data call
 * TestEnv.stopServer in finally; the next startServer then serves the default data again.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.bralevio.v2.rc.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.player.intent.IntentParser;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.SpeedPlayerType;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.testing.PacedAudioTrack;
import com.sollavo.testing.TestEnv;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.view.MiniPlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;


/** The full player screen, opened from the intents the app builds, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExpandedPlayerActivityTest {
    /**
     * Prefix of the playback service actions; for example, nextService("PLAY") matches
     * "com.sollavo.core.player.action.PLAY".
     */
    private static final String ACTION = "com.sollavo.core.player.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ExpandedPlayerActivity> controller;
    private ServiceController<PlaybackService> service;

    @Before
    public void setUp() {
        // Blocks until the client reports LOADED, starting the server first if needed.
        TestEnv.loadClient();
        // Clears the played show so that no show left over from an earlier test changes what kind
        // of player opens.
        PlaybackDataStore.getInstance().setPlayedShow(null);
    }

    @After
    public void tearDown() {
        // open replaces this field. Tests that open a second activity therefore destroy the first
        // one themselves, and this tears down only the latest.
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private static ShowModel show(String text) throws Exception {
        // Runs the free-text search synchronously and takes the first hit; for example,
        // show("Tides") requests "search?genericID=$FreeTextSearch$Text=Tides$". A search with no
        // hits throws from get(0).
        return ((ShowsModel) new ModelRequest("search?genericID=$FreeTextSearch$Text=" + text + "$", ShowsModel.class,
                null).executeSync()).getShows().get(0);
    }

    /** Opens the player the way the mini player bar does, for the show the player holds. */
    private ExpandedPlayerActivity openFor(ShowModel played) {
        // The played show is set before the activity is built, so it is already in place when
        // setup runs.
        PlaybackDataStore.getInstance().setPlayedShow(played);
        return open(new Intent(app, ExpandedPlayerActivity.class));
    }

    private ExpandedPlayerActivity open(Intent intent) {
        controller = Robolectric.buildActivity(ExpandedPlayerActivity.class, intent).setup();
        // setup only runs the lifecycle, so the layout here gives the views real sizes before
        // tests search them.
        layout(controller.get().getWindow().getDecorView());
        return controller.get();
    }

    private static void layout(View root) {
        // Runs posted work first, so views added after creation are part of the measure.
        ShadowLooper.idleMainLooper();
        // Measures the window exactly at 1080 by 1920; with no size, lists would create no rows
        // for find and tap to reach.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Runs the work posted by the layout pass, such as binding the rows.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View find(View root, String text) {
        // Matches on a prefix, searching depth first and returning the first hit. The match is
        // case-sensitive, so "Download" finds "Download" and "Download in progress" but never
        // "Remove download".
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view holding the text (its clickable row or button); the view, or null when absent. */
    private static View tap(View root, String text) {
        View v = find(root, text);
        // Climbs from the matched text to the first ancestor that has a click listener, and clicks
        // only that one. If the text is absent, v is null and nothing is clicked.
        for (View row = v; row != null; row = row.getParent() instanceof View ? (View) row.getParent() : null) {
            if (row.hasOnClickListeners()) {
                row.performClick();
                break;
            }
        }
        // Runs the looper even when nothing was clicked, so the caller sees the effects of the
        // click and a null return still means "not offered".
        ShadowLooper.idleMainLooper();
        return v;
    }

    /** Taps "more" and then the named row of the actions sheet; null when the row is not offered. */
    private View more(ExpandedPlayerActivity a, String row) {
        a.findViewById(R.id.moreActions).performClick();
        ShadowLooper.idleMainLooper();
        // The actions sheet is looked up by its tag, and the row is searched in the sheet dialog's
        // window. If the sheet did not open, sheet is null and this throws.
        DialogFragment sheet = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("actions_dialog");
        return tap(sheet.getDialog().getWindow().getDecorView(), row);
    }

    private static WebView webView(View root) {
        if (root instanceof WebView) return (WebView) root;
        // The instanceof check is part of the loop condition, so a leaf that is not a WebView ends
        // the loop at once and returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private Intent nextService(String action) {
        // Consumes every queued intent up to and including the match. The non-matching ones are
        // lost, so calls must ask for actions in the order they were started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if ((ACTION + action).equals(i.getAction())) return i;
        }
        // The queue ran empty without the action.
        throw new AssertionError("no " + action + " sent to the playback service");
    }

    private static Dialog latestDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be on screen and must contain the text, or the test fails here.
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), text));
        return dialog;
    }

    @Test
    public void showOpensWithTitleDescriptionAndDate() throws Exception {
        ExpandedPlayerActivity a = openFor(show("Tides"));
        assertEquals(MiniPlayerView.PlayerType.POSTPLAYER, a.getMiniPlayerView().getPlayerType());
        assertEquals("Science Hour: Tides", text(a, R.id.playerAboutTitle));
        assertEquals("Why the sea rises twice a day.", text(a, R.id.playerAboutDescription));
        // The date text is only required to be non-empty, so its format is not tied to the locale.
        assertFalse(text(a, R.id.playerAboutDate).isEmpty());
        // The switch indicator is expected to be visible when the player opens for a played
        // episode.
        assertEquals(View.VISIBLE, a.findViewById(R.id.playerSwitchIndicator).getVisibility());
    }

    @Test
    @Config(shadows = PacedAudioTrack.class)
    public void playedEpisodeShowsItsDuration() throws Exception {
        Path data = TestEnv.copyOfData();
        // Serves live.wav's bytes as the episode's audio. The test then expects the player to show
        // a duration of "0:03".
        Files.copy(data.resolve("media/live.wav"), data.resolve("media/show.wav"), StandardCopyOption.REPLACE_EXISTING);
        TestEnv.serve(data);
        try {
            ExpandedPlayerActivity a = openFor(show("Tides"));
            // The test creates the service itself, because Robolectric only records startService
            // calls.
            service = Robolectric.buildService(PlaybackService.class).create();
            a.getMiniPlayerView().findViewById(R.id.mini_player_play).performClick();
            // Passes the PLAY intent that the play click queued to the service, with flags 0 and
            // start id 1.
            service.withIntent(nextService("PLAY")).startCommand(0, 1);
            // PacedAudioTrack plays frames at the sample rate, and its await moves the Robolectric
            // clock with real time for up to 30 s, so the duration appears as playback starts.
            PacedAudioTrack.await(() -> a.findViewById(R.id.playerAboutDuration).getVisibility() == View.VISIBLE);
            assertEquals("0:03", text(a, R.id.playerAboutDuration));
        } finally {
            // Drops the changed data, so the next startServer serves the default data again.
            TestEnv.stopServer();
        }
    }

    private ExpandedPlayerActivity openLive() {
        // Waits for the live show to load. setUp cleared the played show, so the activity then
        // opens as the live player.
        TestEnv.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        return open(new Intent(app, ExpandedPlayerActivity.class));
    }

    @Test
    public void liveStationOpensAsLivePlayer() {
        ExpandedPlayerActivity a = openLive();
        assertEquals(MiniPlayerView.PlayerType.LIVEPLAYER, a.getMiniPlayerView().getPlayerType());
        // The title reaches the page after loading, so the test waits for it instead of reading it
        // at once.
        TestEnv.await(() -> "Blue Harbour".equals(text(a, R.id.playerAboutTitle)));
        assertEquals("The Tidemarks", text(a, R.id.playerAboutSubtitle));
        assertEquals(View.GONE, a.findViewById(R.id.playerPlaylistButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.playerFavoritesStation).getVisibility());
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The drawer stays locked closed in the live player that is opened with no page.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void gameUrlOpensTheWebPage() {
        ExpandedPlayerActivity a = openLive();
        a.getMiniPlayerView().findViewById(R.id.mini_player_logo).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Searches the whole printed extras bundle, so the test does not depend on which extra key
        // holds the URL.
        assertTrue(web.getExtras().toString().contains("http://127.0.0.1:18080/game?client=c-5f1e2d3a"));
    }

    @Test
    public void homeModeUnlocksDrawerAndKeepsFavouriteStation() throws Exception {
        // Serves data whose features add a FULLPLAYERHOME page, so the splash screen goes on to
        // the player instead of the tabs.
        TestEnv.serve(TestEnv.fullPlayerHomeData());
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // peek leaves the intent on the queue for the getNextStartedActivity call below.
            TestEnv.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
            ExpandedPlayerActivity a = open(shadowOf(splash).getNextStartedActivity());
            DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

            ImageView favourite = a.findViewById(R.id.favoriteStationActions);
            assertEquals(View.VISIBLE, a.findViewById(R.id.playerFavoritesStation).getVisibility());
            // The first click adds the station to favourites and swaps in the "added" icon; the
            // second click removes it and restores the plain icon.
            favourite.performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));
            // getCreatedFromResId tells which drawable resource the icon was loaded from.
            assertEquals(R.drawable.ic_favorite_station_added, shadowOf(favourite.getDrawable()).getCreatedFromResId());
            favourite.performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));
            assertEquals(R.drawable.ic_favorite_station, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        } finally {
            TestEnv.stopServer();
        }
    }

    @Test
    public void transportButtonsReachThePlaybackService() throws Exception {
        ShowModel episode = show("Tides");
        ExpandedPlayerActivity a = openFor(episode);
        MiniPlayerView player = a.getMiniPlayerView();
        player.findViewById(R.id.mini_player_play).performClick();
        // The PLAY intent must carry the same show that the player was opened for.
        assertEquals(episode, nextService("PLAY").getParcelableExtra(IntentParser.SHOW));
        player.findViewById(R.id.mini_player_pause).performClick();
        nextService("PAUSE");
        player.findViewById(R.id.mini_player_next).performClick();
        nextService("NEXT");
        player.findViewById(R.id.mini_player_previous).performClick();
        nextService("PREVIOUS");
        // From here a PlaybackService exists, and tearDown destroys it. The forward-30 click has
        // no assertion, and STOP is still read from the started-service queue.
        service = Robolectric.buildService(PlaybackService.class).create();
        player.findViewById(R.id.mini_player_forward30).performClick();
        player.findViewById(R.id.mini_player_stop).performClick();
        nextService("STOP");
    }

    @Test
    public void likeAndDislikeReachTheServer() throws Exception {
        ExpandedPlayerActivity a = openFor(show("Tides"));
        View like = a.findViewById(R.id.likeAction);
        View dislike = a.findViewById(R.id.dislikeAction);
        like.performClick();
        // Each rating is a server round trip, so the test waits until the button shows as
        // selected.
        TestEnv.await(like::isSelected);
        assertFalse(dislike.isSelected());
        dislike.performClick();
        TestEnv.await(dislike::isSelected);
        assertFalse(like.isSelected());
        // Read last: the second-to-last rating is expected to be the like and the last one the
        // dislike. The first message prints the whole list if the check fails.
        List<String> ratings = TestEnv.server().records("rating");
        assertTrue(ratings.toString(), ratings.get(ratings.size() - 2).contains("LIKE"));
        assertTrue(ratings.get(ratings.size() - 1).contains("DISLIKE"));
    }

    @Test
    public void playlistListsPostsAndPlaysOne() throws Exception {
        ExpandedPlayerActivity a = openFor(show("Tides"));
        RecyclerView list = a.findViewById(R.id.player_items_list);
        // Waits for the two posts to load, then lays the page out again so their rows exist for
        // tap.
        TestEnv.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        layout(a.getWindow().getDecorView());
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(a.findViewById(R.id.bottom_sheet));
        a.findViewById(R.id.playlist).performClick();
        // Gives the bottom sheet a second of clock time to settle into the expanded state.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());

        tap(list, "Jazz Legends trailer");
        // Without a subscription, the premium trailer shows the subscribers-only dialog and starts
        // no playback.
        latestDialog("Subscribers only");
        tap(list, "Live session");
        // The "Live session" row plays the show the player is holding, and the sheet collapses
        // afterwards.
        assertEquals("Science Hour: Tides", ((ShowModel) nextService("PLAY").getParcelableExtra(IntentParser.SHOW)).getName());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        // a signed-in subscriber, opening the player from a drawer screen's mini bar, plays the premium post
        PreferenceSettings.getInstance().setUser(new JSONObject().put("name", "Subscriber"));
        // apply updates the in-memory preferences at once, so the rest of the test reads the
        // token.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("subs_token", "paid").apply();
        // Destroys the first activity before open replaces the controller field.
        controller.pause().stop().destroy();
        TabsBaseActivity home = Robolectric.buildActivity(TabsBaseActivity.class).setup().get();
        // The home bar's info area starts the player activity, and its intent is opened here.
        home.findViewById(R.id.mini_player_info).performClick();
        RecyclerView posts = open(shadowOf(home).getNextStartedActivity()).findViewById(R.id.player_items_list);
        TestEnv.await(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 2);
        layout(controller.get().getWindow().getDecorView());
        // Snapshot of the dialog count: if it is unchanged after the tap, no subscribers-only
        // dialog was shown.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(posts, "Jazz Legends trailer");
        assertEquals("Jazz Legends", ((ShowModel) nextService("PLAY").getParcelableExtra(IntentParser.SHOW)).getName());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void moreMenuSharesContactsAndSetsSpeed() throws Exception {
        ExpandedPlayerActivity a = openFor(show("Tides"));
        more(a, "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, and the episode name must appear in that intent's
        // text.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("Science Hour: Tides"));
        more(a, "Contact us");
        assertEquals("mailto:science@sollavo.fm", shadowOf(a).getNextStartedActivity().getDataString());

        more(a, "Playback speed");
        Dialog speeds = latestDialog("1.5x");
        layout(speeds.getWindow().getDecorView());
        tap(speeds.getWindow().getDecorView(), "1.5x");
        // Speed choices are stored by position. The audio list puts 1.5x at position 4, while the
        // video test below stores 3 for the same label.
        assertEquals(4, PreferenceSettings.getInstance().getSpeedPosition(SpeedPlayerType.AUDIO));
        assertFalse(speeds.isShowing());
        more(a, "Playback speed");
        layout(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Reopens the dialog and checks that the row holding "1.5x" is marked selected.
        assertTrue(((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1.5x").getParent()).isSelected());
    }

    @Test
    public void moreMenuDownloadsAndRemovesTheEpisode() throws Exception {
        ShowModel episode = show("Tides");
        ExpandedPlayerActivity a = openFor(episode);
        ShowsDownloadManager downloads = ShowsDownloadManager.getInstance(a, true);
        more(a, "Download");
        // The download runs against the server, so the test waits for DOWNLOADED and then runs the
        // looper so that the sheet offers "Remove download".
        TestEnv.await(() -> downloads.getStatus(episode) == ShowsDownloadManager.STATUS_DOWNLOADED);
        ShadowLooper.idleMainLooper();
        assertNotNull(more(a, "Remove download"));
        assertEquals(ShowsDownloadManager.STATUS_NONE, downloads.getStatus(episode));
        // Removing the download clears its status and deletes the file, and "Download" is then
        // offered again.
        assertFalse(downloads.getFile(episode).exists());
        assertNotNull(more(a, "Download"));

        // opened before the client's features have loaded, the page offers no download
        Field features = SollavoDataStore.class.getDeclaredField("clientFeatures");
        // Sets clientFeatures to null by reflection to stand for features that have not loaded
        // yet; finally puts the loaded value back.
        features.setAccessible(true);
        Object loaded = features.get(SollavoDataStore.getInstance());
        features.set(SollavoDataStore.getInstance(), null);
        try {
            controller.pause().stop().destroy();
            // A null from more means no row starting with "Download" was offered.
            assertNull(more(openFor(episode), "Download"));
        } finally {
            features.set(SollavoDataStore.getInstance(), loaded);
        }
    }

    @Test
    public void moreMenuReminderAndVoiceCommand() throws Exception {
        Field reminders = RemindersManager.class.getDeclaredField("instance");
        reminders.setAccessible(true);
        // Clears the reminders instance so that the reload below fetches the schedule again.
        reminders.set(null, null); // no schedule from an earlier test
        TestEnv.loadClient();
        // the start loads the schedule, which airs the episode again later
        TestEnv.await(() -> RemindersManager.getInstance().getSchedule().size() == 5);
        ShowModel episode = show("Tides");
        ExpandedPlayerActivity a = openFor(episode);
        more(a, "Reminder");
        tap(latestDialog("Add reminder").getWindow().getDecorView(), "OK");
        assertEquals("Reminder added", ShadowToast.getTextOfLatestToast());
        // Adding a reminder, then removing it, both go through an OK in a confirmation dialog.
        assertTrue(RemindersManager.getInstance().hasReminder(episode));
        more(a, "Reminder");
        tap(latestDialog("Remove reminder").getWindow().getDecorView(), "OK");
        assertFalse(RemindersManager.getInstance().hasReminder(episode));

        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        // Registers a recognition service with the package manager, so that a speech recognizer
        // can be created; its shadow records the intent it was started with.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        more(a, "Voice command");
        Intent listen = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
    }

    @Test
    public void closingWhileDownloadingAsksFirst() throws Exception {
        // Binds a free port and never accepts on it, so the download sent there gets no response
        // and stays in progress.
        try (ServerSocket silent = new ServerSocket(0)) {
            JSONObject json = new JSONObject(show("Tides").toJson())
                    .put("downloadURL", "http://127.0.0.1:" + silent.getLocalPort() + "/slow.wav");
            ShowModel episode = new ShowModel(json);
            ExpandedPlayerActivity a = openFor(episode);
            more(a, "Download");
            // Back during a download asks for confirmation first, and the activity stays open
            // until the user chooses.
            a.onBackPressed();
            Dialog dialog = latestDialog("Download in progress");
            assertFalse(a.isFinishing());
            tap(dialog.getWindow().getDecorView(), "Cancel download");
            assertTrue(a.isFinishing());
            // Cancelling finishes the activity, and the download's status returns to NONE.
            TestEnv.await(() -> ShowsDownloadManager.getInstance(a, true).getStatus(episode) == ShowsDownloadManager.STATUS_NONE);
        }
    }

    /** Taps the only result of a search for text; the results page. */
    private BrowseActivity tapResult(String text) {
        // Uses the same free-text genericID format as show(), this time through BrowseActivity's
        // extra.
        Intent search = new Intent(app, BrowseActivity.class).putExtra("genericID", "$FreeTextSearch$Text=" + text + "$");
        BrowseActivity results = Robolectric.buildActivity(BrowseActivity.class, search).setup().get();
        RecyclerView list = results.findViewById(R.id.browse_list);
        // Waits for exactly one result, and lays the page out so that child 0 exists to be
        // clicked.
        TestEnv.await(() -> list.getAdapter().getItemCount() == 1);
        layout(results.getWindow().getDecorView());
        list.getChildAt(0).performClick();
        return results;
    }

    /** Taps the only result of a search for text, which opens the full player to play it. */
    private ExpandedPlayerActivity openFromSearch(String text) {
        return open(shadowOf(tapResult(text)).getNextStartedActivity());
    }

    @Test
    public void searchResultPlaysWithItsAudioPrerollNamed() throws Exception {
        // a premium result plays nothing for a listener who is not a signed-in subscriber
        BrowseActivity results = tapResult("Jazz");
        // Runs the work posted by the click, such as showing the dialog.
        ShadowLooper.idleMainLooper();
        latestDialog("Subscribers only");
        assertNull(shadowOf(results).getNextStartedActivity());
        // Neither an activity nor a service was started for the gated result.
        assertNull(shadowOf(app).getNextStartedService());
        // nothing in the app sets the subscription token: the test does
        PreferenceSettings.getInstance().setUser(new JSONObject().put("name", "Subscriber"));
        // With the user and the token set, the same click is expected to open the player.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("subs_token", "paid").apply();
        ((RecyclerView) results.findViewById(R.id.browse_list)).getChildAt(0).performClick();
        ExpandedPlayerActivity a = open(shadowOf(results).getNextStartedActivity());
        // Waits without consuming, because getAllStartedServices leaves the queue for nextService
        // below.
        TestEnv.await(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(i -> (ACTION + "PLAY").equals(i.getAction())));
        assertEquals("Jazz Legends", ((ShowModel) nextService("PLAY").getParcelableExtra(IntentParser.SHOW)).getName());
        assertEquals("http://127.0.0.1:18080/ad?id=ad1", a.preRollIntent.getStringExtra("PREROLL_CLICK_URL_KEY"));
        // The preroll extras are expected to hold the ad's click URL and a duration of 1.
        assertEquals(1, a.preRollIntent.getIntExtra("PREROLL_DURATION_KEY", 0));
    }

    @Test
    public void searchResultAutoplaysAfterItsWebPreroll() throws Exception {
        Path data = TestEnv.copyOfData();
        Files.writeString(data.resolve("preroll.json"), "{\"id\": \"ad2\", \"iFrameUrl\": \"${BASE}ad?id=ad2\", \"duration\": 2}");
        TestEnv.serve(data);
        try {
            openFromSearch("Tides");
            TestEnv.await(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            WebView web = webView(dialog.getWindow().getDecorView());
            assertEquals("http://127.0.0.1:18080/ad?id=ad2", shadowOf(web).getLastLoadedUrl());
            // nothing plays while the ad is shown
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                assertFalse((ACTION + "PLAY").equals(i.getAction()));
            }
            // Moves the clock 2 s, the preroll's duration; the dialog must then be closed and PLAY
            // sent.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertFalse(dialog.isShowing());
            assertEquals("Science Hour: Tides", ((ShowModel) nextService("PLAY").getParcelableExtra(IntentParser.SHOW)).getName());
        } finally {
            TestEnv.stopServer();
        }
    }

    @Test
    public void videoIntentRunsTheYouTubePath() {
        TestEnv.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        ExpandedPlayerActivity a = open(ExpandedPlayerActivity.getVideoIntent(app,
                "https://www.youtube.com/watch?v=ohh5BqVjsfI", "Live session", "Blue Harbour", false, true, true));
        assertEquals(View.GONE, a.findViewById(R.id.showDetailsHeroView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.youtube_player_view).getVisibility());
        assertEquals("Live session", a.getSupportActionBar().getTitle());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        List<String> calls = new ArrayList<>();
        YouTubePlayer player = (YouTubePlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{YouTubePlayer.class}, (p, m, args) -> {
                    calls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
                    return m.getReturnType() == boolean.class ? true : null;
                });
        // The player callbacks are invoked by hand, because no real player exists in the test.
        a.onReady(player);
        assertTrue(calls.toString(), calls.contains("cueVideo[ohh5BqVjsfI, 0.0]"));
        a.onStateChange(player, PlayerConstants.PlayerState.VIDEO_CUED);
        assertTrue(calls.contains("play"));
        // A duration callback of 212.7 s must make the duration text visible and non-empty.
        a.onVideoDuration(player, 212.7f);
        assertEquals(View.VISIBLE, a.findViewById(R.id.playerAboutDuration).getVisibility());
        assertFalse(text(a, R.id.playerAboutDuration).isEmpty());
        a.getMiniPlayerView().findViewById(R.id.mini_player_forward30).performClick();
        // The forward-30 button seeks the video to 30.0 s instead of starting a service.
        assertTrue(calls.contains("seekTo[30.0]"));

        more(a, "Playback speed");
        Dialog speeds = ShadowDialog.getLatestDialog();
        layout(speeds.getWindow().getDecorView());
        tap(speeds.getWindow().getDecorView(), "1.5x");
        assertTrue(calls.contains("setPlaybackRate[RATE_1_5]"));
        // The video list puts 1.5x at position 3, and it sets RATE_1_5 on the player.
        assertEquals(3, PreferenceSettings.getInstance().getSpeedPosition(SpeedPlayerType.VIDEO));

        a.getMiniPlayerView().findViewById(R.id.mini_player_next).performClick();
        // Next cues the following video in the list, again from 0.0.
        assertTrue(calls.contains("cueVideo[dQw4w9WgXcQ, 0.0]"));

        // a playlist opens in the web page, and so does the next, other playlist
        for (int i = 0; i < 3; i++) a.getMiniPlayerView().findViewById(R.id.mini_player_next).performClick();
        ShadowLooper.idleMainLooper();
        List<String> pages = new ArrayList<>();
        // Drains every started activity and collects the "url" extra of each one.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) pages.add(i.getStringExtra("url"));
        assertEquals(Arrays.asList("https://www.youtube.com/playlist?list=PLjazznights", // latest first
                "https://www.youtube.com/playlist?list=PLsessions"), pages);
    }
}
