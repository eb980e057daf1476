package com.sollavo.core.player.playback

import com.sollavo.core.player.playback.PlayerWrapper.State

/** The playback state the UI shows; sent in the STATE_CHANGED broadcasts. */
enum class PlaybackState {
    INITIAL, LOADING, PLAYING, PAUSED, ERROR;

    companion object {
        /** A prepared player that does not play yet counts as paused; ended or stopped is initial. */
        @JvmStatic
        fun convert(state: State): PlaybackState = when (state) {
            State.PREPARING -> LOADING
            State.STARTED -> PLAYING
            State.PREPARED, State.PAUSED -> PAUSED
            State.ERROR, State.REDIRECT -> ERROR
            State.IDLE, State.STOPPED, State.PLAYBACK_COMPLETE -> INITIAL
        }
    }
}
