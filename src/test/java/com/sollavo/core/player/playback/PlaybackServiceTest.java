/*
 * Drives the playback service with the same action intents and media-button intents the app and
 * the system send, against a local server that serves WAV streams. Outcomes are read from the
 * broadcasts the service sends. send creates the service on first use and hands each intent to
 * startCommand with a rising start id. await wraps every wait in PacedAudioTrack.await and first
 * pumps any services the app has started, so intents sent through PlaybackServiceHelper reach the
 * service. states, saw and count turn STATE_CHANGED broadcasts into "STATE@stream" strings, which
 * lets tests assert both order and repeat counts.
 */
package com.sollavo.core.player.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.view.KeyEvent;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.testing.PacedAudioTrack;
import com.sollavo.testing.TestEnv;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Issue 5: the playback service driven by its action intents (as PlaybackServiceHelper and the
 * system send them), playing the server replacement's WAV streams through ExoPlayer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PacedAudioTrack.class)
public class PlaybackServiceTest {
    /**
     * Prefix of every service action; intent() appends names such as "PAUSE" or "NEXT".
     */
    private static final String ACTION = "com.sollavo.core.player.action.";
    /**
     * Every media URL points at the local test server on TestEnv.PORT. They must equal, character
     * for character, the stream extra carried by the state broadcasts.
     */
    private static final String BASE = "http://127.0.0.1:" + TestEnv.PORT + "/";
    private static final String LIVE = BASE + "media/live.wav";
    private static final String PREROLL = BASE + "media/preroll.wav";
    /**
     * The episodes share one file and differ only in their query. That gives each one its own
     * state strings, so plays can be counted per episode.
     */
    private static final String EP1 = BASE + "media/show.wav?ep=1";
    private static final String EP2 = BASE + "media/show.wav?ep=2";
    private static final String EP3 = BASE + "media/show.wav?ep=3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlaybackService> controller;
    private int startId;

    @Before
    public void setUp() {
        TestEnv.startServer();
        PlaybackDataStore.getInstance().setPlayedShow(null);
        // The app's own process is registered as foreground with the shadow ActivityManager. Code
        // that checks process importance therefore sees the app in front.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    @After
    public void tearDown() {
        // Shows again the files that tests hide, whatever the outcome of the test.
        TestEnv.server().hideFile("preroll.json", false);
        TestEnv.server().hideFile("media/live.wav", false);
        // controller is null when no intent ever reached the service.
        if (controller != null) controller.destroy();
    }

    // ---- jobs ----

    @Test
    public void playLive_playsPrerollFromServerThenStream_andReportsPlay() throws Exception {
        // The count is taken before playing. reports.get(plays) below is then the first play
        // report made by this test.
        int plays = TestEnv.server().records("play").size();
        PlaybackServiceHelper.play(app, liveShow());
        // The preroll from the server plays first, and a broadcast carries its preroll model.
        await(() -> saw("PLAYING", PREROLL) && advertisedPreroll());
        await(() -> saw("PLAYING", LIVE) && PlaybackServiceHelper.isPlaying());
        List<String> states = states();
        assertTrue(states.indexOf("LOADING@" + LIVE) < states.indexOf("PLAYING@" + LIVE));
        assertTrue(PlaybackService.getInstance().isPlaying());
        List<String> reports = TestEnv.server().records("play");
        assertTrue(reports.size() > plays && reports.get(plays).contains(LIVE));

        // A preroll paused by the listener never ends by itself: FORCE_STOP_PREROLL hands over.
        PlaybackServiceHelper.play(app, null);
        // The test checks for a count of 2 rather than calling saw, because the first preroll's
        // PLAYING broadcast is still in the list.
        await(() -> count("PLAYING", PREROLL) == 2);
        send(intent("PAUSE"));
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.PAUSED);
        send(intent("FORCE_STOP_PREROLL"));
        await(() -> count("PLAYING", LIVE) == 2);
    }

    @Test
    public void playWithoutPreroll_waitsForTheAd_andPlayWithoutUrlStops() throws Exception {
        // With preroll.json hidden, the service gets no preroll. It broadcasts an advertising flag
        // instead and holds the stream until PLAY_AFTER_AD.
        TestEnv.server().hideFile("preroll.json", true);
        int ends = TestEnv.server().records("end").size();
        PlaybackServiceHelper.play(app, liveShow());
        await(() -> advertised() == 1);
        // Waiting 500 ms shows that the stream does not start loading on its own while the ad is
        // pending.
        idle(500);
        assertFalse(saw("LOADING", LIVE));
        send(intent("PLAY_AFTER_AD"));
        await(() -> saw("PLAYING", LIVE));

        // PLAY with an empty streamUrl stops the service: the state returns to INITIAL, the
        // service stops itself, and one end report reaches the server.
        send(intent("PLAY").putExtra("streamUrl", ""));
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.INITIAL);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(PlaybackService.getInstance().isPlaying());
        await(() -> TestEnv.server().records("end").size() == ends + 1);
    }

    @Test
    public void pauseResumeStop_byIntentsAndMediaButtons() {
        playLiveToTheStream();
        // These baselines let the awaits below look for exactly one new end report, then one and
        // two new ad broadcasts.
        int ends = TestEnv.server().records("end").size();
        int ads = advertised();
        send(intent("PAUSE"));
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.PAUSED);
        await(() -> TestEnv.server().records("end").size() == ends + 1);

        // Resuming asks for an interstitial first (no preroll on resume), then plays on.
        send(mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY));
        // advertised counts every broadcast with IS_ADVERTISING_KEY set to true, so ads + 1 means
        // exactly one new ad request.
        await(() -> advertised() == ads + 1);
        send(intent("PLAY_AFTER_AD"));
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.PLAYING);

        send(mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE));
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.PAUSED);
        // The RESUME action behaves like the media PLAY key: it asks for an ad first and plays
        // only after PLAY_AFTER_AD.
        send(intent("RESUME"));
        await(() -> advertised() == ads + 2);
        send(intent("PLAY_AFTER_AD"));
        await(() -> PlaybackServiceHelper.isPlaying());

        // The STOP key ends the same way as PLAY without a URL: INITIAL state and a service that
        // stopped itself.
        send(mediaKey(KeyEvent.KEYCODE_MEDIA_STOP));
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.INITIAL);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(PlaybackService.getInstance().isPlaying());
    }

    @Test
    public void audioFocus_transientLossPausesAndGainResumes_duckKeepsPlaying_lossStops_delayedGrantPlaysOnGain() {
        playLiveToTheStream();
        // The focus listener is taken from the last focus request the service made. Calling it
        // directly stands for the system's focus changes.
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The first PLAYING@LIVE from playLiveToTheStream stays in the broadcast list, so resuming
        // makes the count 2.
        await(() -> count("PLAYING", LIVE) == 2);

        // seen marks where the duck part begins, so the PAUSED check below looks only at later
        // broadcasts.
        int seen = states().size();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idle(300);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(300);
        assertTrue(PlaybackService.getInstance().isPlaying());
        assertFalse(states().subList(seen, states().size()).toString().contains("PAUSED"));
        // a gain while playing, with no pause or duck before it, keeps the service on
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // A permanent loss, unlike a transient one, takes the service all the way back to INITIAL
        // and stops it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.INITIAL);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // A delayed grant prepares the show without playing it; the grant that follows plays it.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        // This baseline lets the one-second idle prove that no new preroll played while the focus
        // grant was delayed.
        int prerolls = count("PLAYING", PREROLL);
        PlaybackServiceHelper.play(app, liveShow());
        idle(1000);
        assertEquals(prerolls, count("PLAYING", PREROLL));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // The gain goes to the listener of the newest request. The show, starting with its
        // preroll, then plays.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(() -> count("PLAYING", PREROLL) > prerolls);
    }

    @Test
    public void nextAndPrevious_moveThroughTheShows() throws Exception {
        playLiveToTheStream();
        // NEXT from the live stream moves to the first episode, which also becomes the played show
        // in PlaybackDataStore.
        send(intent("NEXT"));
        await(() -> saw("PLAYING", EP1));
        assertEquals("Science Hour: Tides", PlaybackDataStore.getInstance().getPlayedShow().getName());
        send(intent("NEXT"));
        await(() -> saw("PLAYING", EP2));
        send(mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        // PREVIOUS from the second episode goes back to the first, giving its second PLAYING
        // state.
        await(() -> count("PLAYING", EP1) == 2);
        // A finished on-demand show moves on by itself.
        await(() -> count("PLAYING", EP2) == 2);
        assertEquals(EP2, PlaybackDataStore.getInstance().getPlayedShow().getStreamUrl());
        // The premium show after it is no show to a listener who is not a signed-in subscriber.
        await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackState.INITIAL);
        assertFalse(saw("PLAYING", EP3));
        // nothing in the app sets the subscription token: the test does
        PreferenceSettings.getInstance().setUser(new JSONObject().put("name", "Subscriber"));
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("subs_token", "paid").apply();
        // This baseline detects a fresh PLAYING@EP2 after the episode is started again by URL.
        int played = count("PLAYING", EP2);
        send(intent("PLAY").putExtra("streamUrl", EP2));
        await(() -> count("PLAYING", EP2) > played);
        send(intent("NEXT"));
        await(() -> saw("PLAYING", EP3));
    }

    @Test
    public void streamErrorReconnects_andGivesUp_andALaterStartResetsTheAttempts() throws Exception {
        // With the live file hidden, every request for the stream fails, which drives the
        // service's error and reconnect path.
        TestEnv.server().hideFile("media/live.wav", true);
        send(intent("PLAY").putExtra("streamUrl", LIVE).putExtra("isContinuous", true));
        await(() -> errors() == 1);
        await(() -> count("INITIAL", LIVE) >= 1); // the first replay (reset of the failed player)
        // Five replays, 2 s apart more each time; then the service gives up and stops.
        fastAwait(() -> nextStartedAction().endsWith("STOP") || states().contains("ERROR@" + LIVE));
        // There must be at least five INITIAL states for the live stream, one per replay, and the
        // service must no longer be loading.
        await(() -> PlaybackServiceHelper.getPlaybackState() != PlaybackState.LOADING && count("INITIAL", LIVE) >= 5);

        TestEnv.server().hideFile("media/live.wav", false);
        // A new start after giving up plays the stream again, so the attempt count does not carry
        // over.
        send(intent("PLAY").putExtra("streamUrl", LIVE).putExtra("isContinuous", true));
        await(() -> saw("PLAYING", LIVE));
        // The stream vanishes when the live restart comes: it is retried until it is back.
        TestEnv.server().hideFile("media/live.wav", true);
        // errors() == 2 counts the first failure and this new one. LOADING shows the service is
        // retrying rather than stopping.
        await(() -> errors() == 2 && PlaybackServiceHelper.getPlaybackState() == PlaybackState.LOADING);
        TestEnv.server().hideFile("media/live.wav", false);
        await(() -> count("PLAYING", LIVE) == 2);
    }

    // ---- driving the service ----

    private Intent intent(String action) {
        // An explicit intent to the service class with the prefixed action.
        return new Intent(app, PlaybackService.class).setAction(ACTION + action);
    }

    private Intent mediaKey(int keyCode) {
        // Carries a key-down event in EXTRA_KEY_EVENT, the way a media button press is delivered.
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Delivers the intent to the service as the system would (creating it first). */
    private void send(Intent intent) {
        // The first intent also creates the service, so onCreate runs before the first
        // onStartCommand, as it does after startService.
        if (controller == null) controller = Robolectric.buildService(PlaybackService.class, intent).create();
        // startId rises by one per delivery, numbering start requests the way the system does;
        // flags are 0.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers what the app started (PlaybackServiceHelper, receivers) to the service. */
    private void pump() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) send(next);
    }

    private String nextStartedAction() {
        // peek leaves the intent queued, so the next pump still delivers it. A missing intent or
        // action gives "", so endsWith never sees null.
        Intent next = shadowOf(app).peekNextStartedService();
        return next == null || next.getAction() == null ? "" : next.getAction();
    }

    private void await(BooleanSupplier condition) {
        // Pumping inside the condition delivers, on every poll, the intents queued while waiting,
        // such as those from playback callbacks.
        PacedAudioTrack.await(() -> {
            pump();
            return condition.getAsBoolean();
        });
    }

    /** Waits with the clock running 20x faster (for the reconnect delays; no audio plays). */
    private void fastAwait(BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 20 s of real time and then fails with "not reached".
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass moves the main looper clock by 200 ms for a 10 ms sleep, which is where
            // the 20x speed comes from.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("not reached", condition.getAsBoolean());
    }

    private void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // idle waits by wall clock but still goes through await. Intents keep being pumped and
        // audio keeps pacing while it waits.
        await(() -> System.currentTimeMillis() >= end);
    }

    private void playLiveToTheStream() {
        PlaybackServiceHelper.play(app, liveShow());
        // The await needs one more PLAYING@LIVE than before. That makes this work even when the
        // live stream already played earlier in the same test.
        int before = count("PLAYING", LIVE);
        await(() -> count("PLAYING", LIVE) > before);
    }

    private ShowModel liveShow() {
        try {
            // The current show is fetched synchronously from the server's shows/current endpoint.
            // Any failure becomes an AssertionError, so the test fails there instead of later with
            // null.
            return (ShowModel) new ModelRequest("shows/current", ShowModel.class, null).executeSync();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- reading the state broadcasts ----

    /** Every STATE_CHANGED broadcast as "STATE@stream". */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Reads every broadcast sent so far. The list only grows during a test, so counts include
        // earlier plays.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts without the state key, such as the ad and error flags, are skipped.
            if ("com.sollavo.playback.STATE_CHANGED".equals(i.getAction()) && i.hasExtra("PLAYBACK_STATE_KEY")) {
                states.add(i.getSerializableExtra("PLAYBACK_STATE_KEY") + "@" + i.getStringExtra("PLAYBACK_STATE_EXTRA_KEY"));
            }
        }
        return states;
    }

    private boolean saw(String state, String stream) {
        return states().contains(state + "@" + stream);
    }

    private int count(String state, String stream) {
        int n = 0;
        for (String s : states()) if (s.equals(state + "@" + stream)) n++;
        return n;
    }

    private int errors() {
        return broadcasts("PLAYBACK_ERROR_KEY");
    }

    private int advertised() {
        return broadcasts("IS_ADVERTISING_KEY");
    }

    private int broadcasts(String flag) {
        int n = 0;
        // Counts broadcasts whose flag extra is true. A missing extra counts as false.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (i.getBooleanExtra(flag, false)) n++;
        return n;
    }

    private boolean advertisedPreroll() {
        // True once any broadcast has carried a preroll model.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (i.hasExtra("PREROLL_MODEL_KEY")) return true;
        return false;
    }
}
