package com.sollavo.core.player.playback

import android.content.Context

import com.sollavo.core.models.ShowModel

import kotlinx.coroutines.flow.FlowCollector

/** Plays the show the switcher found; with none, playback stops. */
class NextShowCollector(private val context: Context, private val manager: PlaybackManager) : FlowCollector<ShowModel?> {
    override suspend fun emit(value: ShowModel?) {
        manager.playNextShow(context, value)
    }
}
