/*
 * Holds the current and previous show in volatile fields of a process-wide singleton. Each change
 * of the current show goes out through the inherited DataStore notification, delivered on the main
 * thread. Auto-play and reconnect-over-cellular choices live in a private shared-preferences file;
 * auto-play defaults to off and reconnect to on.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The show loaded in the player (and the one before it), plus the stored playback choices.
 * Listeners of PLAYED_SHOW_CHANGED_NOTIFICATION hear each change of the played show.
 */
public class PlaybackDataStore extends DataStore {
    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_RECONNECT_CELLULAR = "auto_reconnect_cellular";

    private static PlaybackDataStore instance;

    private volatile ShowModel playedShow;
    private volatile ShowModel previousShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) {
            instance = new PlaybackDataStore();
        }
        return instance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel show) {
        ShowModel old = playedShow;
        // When the new show equals the current one (or both are null), only the reference is
        // replaced: previousShow stays as it was and no notification is sent. Otherwise the old
        // show becomes previousShow before listeners hear of the new one.
        if (old == null ? show == null : old.equals(show)) {
            playedShow = show;
            return;
        }
        previousShow = old;
        playedShow = show;
        notifyFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    /** Puts the show played before the current one back in the player. */
    public void returnPreviousShow() {
        // Goes through setPlayedShow, so the show being left becomes previousShow; with A playing
        // and B before it, one call plays B and a second plays A again.
        setPlayedShow(previousShow);
    }

    public boolean isPlayedShowLive() {
        ShowModel show = playedShow;
        return show != null && show.isLive();
    }

    private SharedPreferences prefs() {
        return SollavoApplication.getAppContext().getSharedPreferences("playback_data_store", Context.MODE_PRIVATE);
    }

    public boolean shouldAutoPlay() {
        return prefs().getBoolean(KEY_AUTO_PLAY, false);
    }

    public void setShouldAutoPlay(boolean autoPlay) {
        prefs().edit().putBoolean(KEY_AUTO_PLAY, autoPlay).apply();
    }

    public boolean shouldAutoReconnectOverCellular() {
        return prefs().getBoolean(KEY_RECONNECT_CELLULAR, true);
    }

    public void setShouldAutoReconnectOverCellular(boolean reconnect) {
        prefs().edit().putBoolean(KEY_RECONNECT_CELLULAR, reconnect).apply();
    }
}
