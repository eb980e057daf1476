/*
 * Drives PlaybackService through Robolectric with command intents and checks what reaches the
 * AudioMonster SDK singleton and its ExoPlayer. A played show must pass its stream URL, name,
 * description and artwork to the SDK, along with the configured key and client id. The mute,
 * unmute and volume-set actions must change the player's volume. An audio-becoming-noisy broadcast
 * must start a STOP action only when the headset setting is false. PacedAudioTrack shadows the
 * audio output and supplies the polling wait used while playback starts.
 */
package com.sollavo.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Parcelable;

import com.audiomonster.AudioMonster;
import com.audiomonster.enums.AudioTrackField;
import com.google.android.exoplayer2.ExoPlayer;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.intent.IntentParser;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.testing.PacedAudioTrack;
import com.sollavo.testing.TestEnv;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** What the playing service hands to the AudioMonster SDK, and its volume actions. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PacedAudioTrack.class)
public class PlaybackPeripheryTest {
    /**
     * Each command action is this prefix plus a name such as PLAY, MUTE or STOP.
     */
    private static final String ACTION = "com.sollavo.core.player.action.";
    private ServiceController<PlaybackService> service;
    private int startId;

    @Before
    public void setUp() {
        TestEnv.loadClient();
        // create runs only the service's creation; each command then arrives through send.
        service = Robolectric.buildService(PlaybackService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void send(Intent intent) {
        // startId goes up by one per command, and idling the main looper runs whatever the command
        // posted before the test checks the result.
        service.withIntent(intent).startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    /** The ExoPlayer the SDK was given last, once it plays a stream whose URL ends with the suffix. */
    private static ExoPlayer awaitPlaying(String urlEnd) {
        PacedAudioTrack.await(() -> {
            AudioMonster sdk = AudioMonster.getInstance();
            ExoPlayer player = sdk == null ? null : sdk.getPlayer();
            // getInstance can return null before playback begins, so each poll checks both the SDK
            // and its player, then the URL of the item being played.
            return player != null && player.isPlaying() && player.getCurrentMediaItem() != null
                    && player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith(urlEnd);
        });
        return AudioMonster.getInstance().getPlayer();
    }

    @Test
    public void audioMonsterGetsThePlayedShow() throws Exception {
        ShowModel show = (ShowModel) new ModelRequest("shows/next?direction=NEXT&current=none",
                ShowModel.class, null).executeSync();
        if (AudioMonster.getInstance() != null) { // the SDK outlives a test: drop an earlier show
            // Clearing the URL field means the wait below passes only once this show's URL has
            // been written.
            AudioMonster.getInstance().addData(AudioTrackField.URL.getKey(), null);
        }
        send(new Intent(ACTION + "PLAY").putExtra(IntentParser.SHOW, (Parcelable) show));
        // The wait ends when the SDK holds this show's stream URL under the URL key.
        PacedAudioTrack.await(() -> AudioMonster.getInstance() != null
                && show.getStreamUrl().equals(AudioMonster.getInstance().getData(AudioTrackField.URL.getKey())));

        AudioMonster sdk = AudioMonster.getInstance();
        // The SDK's key, client id and parent id must match these fixed values.
        assertEquals("am-sollavo-key", sdk.getConfig().sdkKey);
        assertEquals("sollavo-fm", sdk.getConfig().clientId);
        assertEquals("science", sdk.getData(AudioTrackField.PARENT_ID.getKey()));
        assertEquals(show.getName(), sdk.getData(AudioMonster.TrackName));
        assertEquals(show.getDescription(), sdk.getData(AudioMonster.TrackDesc));
        assertEquals(show.getImageUrl(), sdk.getData(AudioMonster.TrackArtwork));
        // Only the presence of the last player state is checked, not its content.
        assertNotNull(sdk.getData("LastPlayerState"));
    }

    @Test
    public void muteUnmuteAndVolumeSet() {
        // Plays a continuous stream given by URL rather than a show.
        send(new Intent(ACTION + "PLAY").putExtra(IntentParser.STREAM_URL, ModelRequest.url("media/live.wav"))
                .putExtra(IntentParser.CONTINUOUS, true));
        ExoPlayer player = awaitPlaying("media/live.wav");
        assertEquals(1f, player.getVolume(), 1e-6);

        send(new Intent(ACTION + "MUTE"));
        // Mute lowers the volume to 0.001 rather than to zero.
        assertEquals(0.001f, player.getVolume(), 1e-6);
        send(new Intent(ACTION + "UNMUTE"));
        assertEquals(1f, player.getVolume(), 1e-6);
        // The new volume comes from the VOLUME_KEY float extra.
        send(new Intent(ACTION + "VOLUME_SET").putExtra("VOLUME_KEY", 0.4f));
        assertEquals(0.4f, player.getVolume(), 1e-6);
        // Zero (or a missing value) is not taken.
        send(new Intent(ACTION + "VOLUME_SET"));
        assertEquals(0.4f, player.getVolume(), 1e-6);
    }

    @Test
    public void unpluggedHeadphonesStopPlaybackUnlessTheSettingSaysPlayOn() {
        // The current show may not be in the store yet after loadClient, so the test waits for it
        // before playing it.
        TestEnv.await(() -> SollavoDataStore.getInstance().getCurrentShow() != null);
        send(new Intent(ACTION + "PLAY")
                .putExtra(IntentParser.SHOW, (Parcelable) SollavoDataStore.getInstance().getCurrentShow()));
        // The current show is expected to stream media/live.wav.
        awaitPlaying("media/live.wav");
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ;

        PreferenceSettings.getInstance().setHeadsetPlugged(true);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        // With the headset setting true, the broadcast must start no service.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceSettings.getInstance().setHeadsetPlugged(false);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        // With the setting false, the same broadcast must start a service with the STOP action.
        assertEquals(ACTION + "STOP", shadowOf(app).getNextStartedService().getAction());
    }
}
