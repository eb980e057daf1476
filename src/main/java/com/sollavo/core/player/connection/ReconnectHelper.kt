package com.sollavo.core.player.connection

import android.os.Handler
import android.os.Looper

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.SollavoApplication

/**
 * Retry policy after a stream error: up to [MAX_ATTEMPTS] replays, each later than the one before.
 * A live stream is always retried; an on-demand one only after it once played. On a mobile
 * network retries follow the "reconnect over cellular" setting.
 */
class ReconnectHelper(
    private val connectionListener: ConnectionListener,
    private val onReconnect: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var attempts = 0
    private var hadAnySuccess = false
    private var fired = false
    private val reconnectRunnable = Runnable {
        fired = true
        onReconnect()
    }

    fun clear() {
        cancelPendingReconnections()
        attempts = 0
        hadAnySuccess = false
        fired = false
    }

    /** The last scheduled replay has been issued (the player is loading it again). */
    fun finished(): Boolean = fired

    fun shouldAutoReconnect(isContinuous: Boolean): Boolean {
        if (attempts >= MAX_ATTEMPTS || !(isContinuous || hadAnySuccess)) return false
        val mobile = connectionListener.getNetworkType(SollavoApplication.getAppContext()) == "MOBILE"
        return !mobile || PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()
    }

    fun attemptReconnect() {
        cancelPendingReconnections()
        attempts++
        handler.postDelayed(reconnectRunnable, attempts * RETRY_STEP_MS)
    }

    fun setAutoReconnectAttemptCount(count: Int) {
        attempts = count
    }

    fun cancelPendingReconnections() {
        handler.removeCallbacks(reconnectRunnable)
        fired = false
    }

    fun setHadAnySuccess(success: Boolean) {
        hadAnySuccess = success
    }

    companion object {
        const val MAX_ATTEMPTS = 5
        const val RETRY_STEP_MS = 2_000L
    }
}
