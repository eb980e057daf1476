package com.sollavo.core.player

import android.content.Context
import android.net.wifi.WifiManager

import com.sollavo.core.utils.SollavoApplication

/** Holds one wifi lock while the player streams, so the radio is not dropped in idle. */
object WifiLockHelper {
    private var lock: WifiManager.WifiLock? = null

    @JvmStatic
    fun lockWifi() {
        val held = lock ?: (SollavoApplication.getAppContext().applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sollavo:playback")
            ?.also { it.setReferenceCounted(false); lock = it }
        if (held != null && !held.isHeld) held.acquire()
    }

    @JvmStatic
    fun unlockWifi() {
        lock?.let { if (it.isHeld) it.release() }
    }
}
