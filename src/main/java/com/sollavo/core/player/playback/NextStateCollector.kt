package com.sollavo.core.player.playback

import android.content.Context

import com.sollavo.core.player.playback.PlayerWrapper.State

import kotlinx.coroutines.flow.FlowCollector

/**
 * After a switch the last action follows its result: PLAY when a show is loading, STOP when there
 * was none, so a restarted service replays the new show instead of skipping again.
 */
class NextStateCollector(private val context: Context, private val manager: PlaybackManager) : FlowCollector<State> {
    override suspend fun emit(value: State) {
        PlaybackServiceHelper.setLastAction(
            if (value == State.PREPARING) "com.sollavo.core.player.action.PLAY" else "com.sollavo.core.player.action.STOP"
        )
    }
}
