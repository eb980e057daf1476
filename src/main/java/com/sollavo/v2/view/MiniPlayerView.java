/*
 * Builds the compact player bar and forwards each button tap to the PlayerCallback. Which buttons
 * show depends on the playback state, the player type, continuous play and whether a YouTube
 * player is joined. setPlaybackState swaps play and pause and shows the time label while loading,
 * and setSeekControlsVisibility decides the seek and skip buttons. When a player is joined through
 * joinToYouTube, updateWithYoutubeModel maps the YouTube state onto the bar and writes the
 * position and length. volumeMonitoring registers and unregisters a receiver that shows the muted
 * label.
 */
package com.sollavo.v2.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.YouTubePlaybackModel;
import com.sollavo.core.player.playback.PlaybackState;
import com.sollavo.core.utils.DateHelper;

/**
 * The player bar: station logo, what plays, and the transport buttons, which go to the
 * PlayerCallback. Play and pause take turns with the playback state; the seek buttons show for
 * seekable content (posts, videos), previous/next also for continuous play.
 */
public class MiniPlayerView extends LinearLayout {
    public enum PlayerType { VIDEOPLAYER, POSTPLAYER, LIVEPLAYER }

    public interface PlayerCallback {
        void onPlayTapped();
        void onPauseTapped();
        void onStopTapped();
        void onForwardTapped();
        void onBackwardTapped();
        void onForwardTapped30();
        void onBackwardTapped30();
        void onPlayerImagePressed();
        void gameUrlCLicked();
    }

    private final SimpleDraweeView logo;
    private final TextView title, subtitle, time, muted;
    private final View play, pause, stop, previous, next, back30, forward30;
    private PlayerCallback playerCallback;
    /**
     * INITIAL until setPlaybackState is called; getPlaybackState returns what was last set,
     * including by updateWithYoutubeModel.
     */
    private PlaybackState playbackState = PlaybackState.INITIAL;
    private PlayerType playerType;
    private boolean continuousPlay;
    private YouTubePlayer youTubePlayer;
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The volume comes as a float extra. A broadcast without it counts as 1, which is
            // audible, and 0 or below shows the muted label.
            muted.setVisibility(intent.getFloatExtra("VOLUME_KEY", 1f) <= 0f ? VISIBLE : GONE);
        }
    };
    /**
     * Mirrors whether volumeReceiver is registered, so volumeMonitoring never registers or
     * unregisters it twice.
     */
    private boolean monitoringVolume;

    public MiniPlayerView(Context context) {
        this(context, null);
    }

    public MiniPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.color.primary);
        LayoutInflater.from(context).inflate(R.layout.mini_player_view, this, true);
        logo = findViewById(R.id.mini_player_logo);
        title = findViewById(R.id.mini_player_title);
        subtitle = findViewById(R.id.mini_player_subtitle);
        time = findViewById(R.id.mini_player_time);
        muted = findViewById(R.id.mini_player_muted);
        play = findViewById(R.id.mini_player_play);
        pause = findViewById(R.id.mini_player_pause);
        stop = findViewById(R.id.mini_player_stop);
        previous = findViewById(R.id.mini_player_previous);
        next = findViewById(R.id.mini_player_next);
        back30 = findViewById(R.id.mini_player_back30);
        forward30 = findViewById(R.id.mini_player_forward30);
        // Taps made before a callback is set are ignored.
        play.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onPlayTapped(); });
        pause.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onPauseTapped(); });
        stop.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onStopTapped(); });
        previous.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onBackwardTapped(); });
        next.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onForwardTapped(); });
        back30.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onBackwardTapped30(); });
        forward30.setOnClickListener(v -> { if (playerCallback != null) playerCallback.onForwardTapped30(); });
        findViewById(R.id.mini_player_info).setOnClickListener(v -> { if (playerCallback != null) playerCallback.onPlayerImagePressed(); });
        logo.setOnClickListener(v -> { if (playerCallback != null) playerCallback.gameUrlCLicked(); });
        // Starts with play shown and pause, stop and time hidden. With no player type, the seek
        // and skip buttons are hidden too.
        setPlaybackState(PlaybackState.INITIAL);
        setSeekControlsVisibility();
    }

    public PlayerCallback getPlayerCallback() {
        return playerCallback;
    }

    public void setPlayerCallback(PlayerCallback callback) {
        playerCallback = callback;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // LOADING counts as running, so pause shows instead of play. PAUSED shows play and stop,
        // and INITIAL shows play alone.
        boolean running = state == PlaybackState.PLAYING || state == PlaybackState.LOADING;
        play.setVisibility(running ? GONE : VISIBLE);
        pause.setVisibility(running ? VISIBLE : GONE);
        stop.setVisibility(running || state == PlaybackState.PAUSED ? VISIBLE : GONE);
        if (state == PlaybackState.LOADING) time.setText(R.string.mini_player_loading);
        // Outside loading, the time label stays visible only while a YouTube player is joined.
        time.setVisibility(state == PlaybackState.LOADING || youTubePlayer != null ? VISIBLE : GONE);
    }

    public PlayerType getPlayerType() {
        return playerType;
    }

    public void setPlayerType(PlayerType type) {
        playerType = type;
        // Refreshes the seek and skip buttons at once for the new type.
        setSeekControlsVisibility();
    }

    public boolean isContinuousPlay() {
        return continuousPlay;
    }

    public void setContinuousPlay(boolean continuous) {
        // Does not redraw the buttons; the change shows at the next setSeekControlsVisibility
        // call, for example through setPlayerType.
        continuousPlay = continuous;
    }

    /** Seek buttons for posts and videos; previous/next also while playing continuously. */
    public void setSeekControlsVisibility() {
        // A live player not joined to YouTube hides all four buttons, or shows only previous and
        // next when playing continuously.
        boolean seekable = playerType == PlayerType.POSTPLAYER || playerType == PlayerType.VIDEOPLAYER || youTubePlayer != null;
        back30.setVisibility(seekable ? VISIBLE : GONE);
        forward30.setVisibility(seekable ? VISIBLE : GONE);
        previous.setVisibility(seekable || continuousPlay ? VISIBLE : GONE);
        next.setVisibility(seekable || continuousPlay ? VISIBLE : GONE);
    }

    /** Hides the station logo (the radio button), which only belongs to the live station. */
    public void hideRoadioButton() {
        logo.setVisibility(GONE);
    }

    public void setPlayerStationName(String name) {
        logo.setContentDescription(name);
        // Only fills an empty title, so the station name does not replace what is playing.
        if (title.getText().length() == 0) title.setText(name);
    }

    public void setPlayerStationLogo(String uri) {
        logo.setImageURI(uri);
    }

    /** A scheduled (not yet started) show cannot be played. */
    public void setupScheduledShow(boolean scheduled) {
        play.setEnabled(!scheduled);
        // The play button is disabled and dimmed to 40% opacity while the show is scheduled, and
        // returns to full opacity otherwise.
        play.setAlpha(scheduled ? 0.4f : 1f);
    }

    /** A song in a live show is shown as title and artist, else the show's name and summary. */
    public void setPlayed(ShowModel show, SongModel song, boolean isLive) {
        // A song with a non-live show shows the show instead. With neither, the texts stay
        // unchanged.
        if (song != null && (isLive || show == null)) {
            setPlayed(song.getTitle(), song.getArtist());
        } else if (show != null) {
            setPlayed(show.getName(), show.getSummary());
        }
    }

    public void setPlayed(String titleText, String subtitleText) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        // An empty subtitle is hidden, so the title stands alone.
        subtitle.setVisibility(subtitleText == null || subtitleText.isEmpty() ? GONE : VISIBLE);
    }

    /** Joins the bar to the embedded YouTube player (null leaves it). */
    public void joinToYouTube(YouTubePlayer player) {
        youTubePlayer = player;
        setSeekControlsVisibility();
        // Passing null hides the time label and drops the seek buttons, unless the player type
        // keeps them.
        time.setVisibility(player != null ? VISIBLE : GONE);
    }

    /** Shows the YouTube player's state and position. */
    public void updateWithYoutubeModel(YouTubePlaybackModel model) {
        PlayerConstants.PlayerState s = model.getState();
        // Any other YouTube state, such as ENDED or UNSTARTED, shows as INITIAL.
        setPlaybackState(s == PlayerConstants.PlayerState.PLAYING ? PlaybackState.PLAYING
                : s == PlayerConstants.PlayerState.BUFFERING ? PlaybackState.LOADING
                : s == PlayerConstants.PlayerState.PAUSED ? PlaybackState.PAUSED : PlaybackState.INITIAL);
        // YouTube gives times in seconds as floats. For example, 75.5 becomes 75500 ms, and the
        // cast cuts off any fraction of a millisecond.
        time.setText(DateHelper.formatMillisToString((long) (model.getCurrentTime() * 1000))
                + " / " + DateHelper.formatMillisToString((long) (model.getDuration() * 1000)));
    }

    /** Follows the service's VOLUME_CHANGED broadcasts and marks the bar muted at volume 0. */
    public void volumeMonitoring(boolean on) {
        // Repeating the current setting returns at once.
        if (on == monitoringVolume) return;
        monitoringVolume = on;
        if (on) {
            IntentFilter filter = new IntentFilter("com.sollavo.playback.VOLUME_CHANGED");
            // From API 33 the receiver is registered as not exported, so broadcasts from other
            // apps do not reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                getContext().registerReceiver(volumeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(volumeReceiver, filter);
            }
        } else {
            // The guard above means unregisterReceiver only runs after a registration, since it
            // throws for a receiver that is not registered.
            getContext().unregisterReceiver(volumeReceiver);
        }
    }
}
