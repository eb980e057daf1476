package com.sollavo.core.player

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlayerWrapper.State
import com.sollavo.core.utils.Logger

/**
 * Stops the service when a player is left paused (or prepared but not started) for too long, so
 * a forgotten pause does not keep the service, the session and the notification alive. A live
 * stream is given up sooner than an on-demand show, whose position is kept by the stop.
 */
class AutoStopHelper(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private val stopRunnable = Runnable {
        Logger.logD("AutoStopHelper: player idle too long, stopping")
        PlaybackServiceHelper.stop(context, false)
    }

    fun updateStopTimer(isContinuous: Boolean, state: State) {
        handler.removeCallbacks(stopRunnable)
        if (state == State.PAUSED || state == State.PREPARED) {
            handler.postDelayed(stopRunnable, if (isContinuous) LIVE_IDLE_MS else ON_DEMAND_IDLE_MS)
        }
    }

    companion object {
        const val LIVE_IDLE_MS = 10 * 60 * 1000L
        const val ON_DEMAND_IDLE_MS = 60 * 60 * 1000L
    }
}
