package com.sollavo.core.player.playback

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

/** Keeps the position the left show was at, so it resumes there later. */
class NextPositionCollector(private val context: Context, private val manager: PlaybackManager) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= 0) manager.saveLatestPlayedStation(value)
    }
}
