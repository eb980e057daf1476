/*
 * Gives every player one shared store of stream URL, current state, start position, connection
 * flag and played show, plus the operations a concrete player implements; setState is the only
 * path by which a change reaches the StateListener.
 */
package com.sollavo.core.player.playback;

import android.content.Context;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

/**
 * Base of the players the service drives (ExoPlayerWrapper locally). It owns the state machine:
 * every change of state is passed to the StateListener with the played stream URL. Repeating the
 * current state is not reported again, so a pause that sets PAUSED twice reaches the listener once.
 */
public abstract class PlayerWrapper {

    /**
     * PlaybackState.convert maps each value to what the UI shows, with REDIRECT counting as an
     * error.
     */
    public enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR, REDIRECT }

    public interface StateListener {
        /**
         * streamName is the wrapper's _streamUrl at the time of the change and may be null.
         */
        void onStateChanged(PlayerWrapper playerWrapper, State state, String streamName);
    }

    protected Context _context;
    public String _streamUrl;
    /**
     * Starts at IDLE, so a first setState(IDLE) reports nothing.
     */
    protected State _currentState = State.IDLE;
    protected PlayerType playerType;
    /**
     * Position to start at, in ms; PlayerHelper clamps it to zero or more.
     */
    protected int startPosition;
    protected boolean internetGone;
    protected ShowModel latestShow;
    /**
     * Null until setStateListener; changes before that only update the state.
     */
    private StateListener listener;

    public PlayerWrapper(Context context) {
        _context = context;
    }

    public void setStateListener(StateListener listener) {
        this.listener = listener;
    }

    public State getState() {
        return _currentState;
    }

    public void setState(State state) {
        setState(state, null);
    }

    public void setState(State state, String message) {
        // The message is logged even when the state repeats and the change is then dropped.
        if (message != null) Logger.logD("PlayerWrapper: " + state + " " + message);
        if (state == _currentState) return;
        // Updated before the listener runs, so a listener calling getState sees the new state.
        _currentState = state;
        if (listener != null) listener.onStateChanged(this, state, _streamUrl);
    }

    public ShowModel getPlayedShow() {
        return latestShow;
    }

    public abstract void bufferingOnLooseConnection();
    public abstract void changePlayedUrl(String url);
    public abstract void changePlayedUrl(String url, Integer startPosition);
    public abstract void connectionBack();
    public abstract void forcedStop();
    public abstract int getBufferedPosition();
    public abstract int getDuration();
    public abstract int getPosition();
    public abstract String getDataSource();
    public abstract float getVolume();
    public abstract boolean isBuffering();
    public abstract boolean isPlaying();
    public abstract boolean isSeekEnabled();
    public abstract void pause();
    public abstract void prepareAsync();
    public abstract void prepareAsync(boolean playWhenReady);
    public abstract void release();
    public abstract void reset();
    /**
     * Returns the new position in ms, which PlayerHelper passes on to its caller.
     */
    public abstract int rewinds(float seconds);
    public abstract void seekTo(int msec);
    public abstract void setDataSource(String streamUrl);
    public abstract void setInternetLost(boolean internetLost);
    public abstract void setPlayingSpeed(float speed, float pitch);
    public abstract void setPosition(int position);
    public abstract void setVolume(float volume, boolean adPlayerVolume);
    public abstract void start();
    public abstract void stop();
}
