/*
 * Tracks connectivity between startInternetMonitoring and stopConnectionMonitor. System network
 * callbacks only trigger a recheck through ConnectionListener, and the gone flag turns those
 * rechecks into one onConnectionGone, one onConnectionBack, or a single onFailedToConnect after a
 * timed wait.
 */
package com.sollavo.core.player.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

import com.sollavo.core.utils.ConnectionListener

/**
 * Watches the network while playing: reports when the connection goes and comes back, and gives
 * up (onFailedToConnect) when it stays away for [FAIL_AFTER_MS]. Callbacks run on the main thread.
 */
class ConnectionMonitorHelper(
    context: Context,
    private val connectionListener: ConnectionListener,
    private val callback: ConnectionCallback
) {
    interface ConnectionCallback {
        fun onConnectionBack()
        fun onConnectionGone()
        fun onFailedToConnect()
    }

    private val connectivity =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    private var monitoring = false
    /**
     * True from the first check that finds no connection until a check finds it back or monitoring
     * stops.
     */
    private var gone = false

    /**
     * Monitoring stops before the failure is reported, so no later network event reaches the
     * callback after a failure.
     */
    private val failRunnable = Runnable {
        if (gone) {
            stopConnectionMonitor()
            callback.onFailedToConnect()
        }
    }

    /**
     * Network events arrive on a system thread and are posted to the main handler, where all the
     * state is read and written.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post { checkConnection() }
        }

        override fun onLost(network: Network) {
            handler.post { checkConnection() }
        }
    }

    /**
     * Example: if the network drops at 0 s and returns at 30 s, the callback gets onConnectionGone
     * and then onConnectionBack, and the timer is cancelled. If the network stays away, the timer
     * fires at 60 s and gives onFailedToConnect.
     */
    private fun checkConnection() {
        if (!monitoring) return
        val online = connectionListener.checkConnection()
        if (!online && !gone) {
            gone = true
            callback.onConnectionGone()
            handler.postDelayed(failRunnable, FAIL_AFTER_MS)
        } else if (online && gone) {
            gone = false
            handler.removeCallbacks(failRunnable)
            callback.onConnectionBack()
        }
    }

    fun startInternetMonitoring() {
        if (monitoring) return
        monitoring = true
        gone = false
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback
        )
    }

    fun stopConnectionMonitor() {
        if (!monitoring) return
        monitoring = false
        gone = false
        handler.removeCallbacks(failRunnable)
        connectivity.unregisterNetworkCallback(networkCallback)
    }

    companion object {
        const val FAIL_AFTER_MS = 60_000L
    }
}
