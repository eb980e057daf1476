package com.sollavo.v2.utils

import android.os.Handler
import android.os.Looper

import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication

/** The sleep timer: playback is stopped when the time set runs out. */
class SleepTimerManager private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val stopRunnable = Runnable {
        Logger.logD("SleepTimerManager: time is up, stopping playback")
        PlaybackServiceHelper.stop(SollavoApplication.getAppContext())
    }

    /** Sets the timer to [timeMs] from now, replacing one already set; 0 or less just cancels. */
    fun start(timeMs: Long) {
        stop()
        if (timeMs > 0) handler.postDelayed(stopRunnable, timeMs)
    }

    fun stop() {
        handler.removeCallbacks(stopRunnable)
    }

    companion object {
        private val shared by lazy { SleepTimerManager() }

        @JvmStatic
        fun getInstance(): SleepTimerManager = shared
    }
}
