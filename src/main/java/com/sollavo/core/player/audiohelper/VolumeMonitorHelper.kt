/*
 * Turns media volume changes into broadcasts. A content observer on the system settings calls
 * checkVolume, which reports only when the index differs from the last report and records the last
 * non-zero index for restoreLastAudioVolume.
 */
package com.sollavo.core.player.audiohelper

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.player.broadcast.BroadcastHelper
import com.sollavo.core.player.playback.PlaybackRequestManager
import com.sollavo.core.player.playback.PlayerHelper
import com.sollavo.v2.common.PreferenceSettings

/**
 * Watches the device's media volume while playing and reports each change (as a 0..1 fraction) in
 * the VOLUME_CHANGED broadcast. It remembers the last audible volume, so that pressing play with
 * the media volume turned down to zero brings that volume back.
 */
@Suppress("UNUSED_PARAMETER")
class VolumeMonitorHelper(
    playerHelper: PlayerHelper,
    private val audioManager: SollavoAudioManager,
    settings: PreferenceSettings,
    playbackDataStore: PlaybackDataStore,
    playbackRequestManager: PlaybackRequestManager,
    private val broadcastHelper: BroadcastHelper
) {
    private var lastAudibleVolume = audioManager.volume
    /**
     * -1 matches no real index, so the first check after each start always broadcasts.
     */
    private var reportedVolume = -1
    private var observer: ContentObserver? = null

    fun restoreLastAudioVolume() {
        if (audioManager.volume == 0 && lastAudibleVolume > 0) {
            audioManager.volume = lastAudibleVolume
        }
    }

    fun startVolumeMonitoring() {
        // A second start is ignored, so at most one observer is registered.
        if (observer != null) return
        checkVolume()
        observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                checkVolume()
            }
        }.also {
            // The observer fires for any system setting change under this URI. checkVolume filters
            // out the changes that leave the volume alone.
            audioManager.context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, it)
        }
    }

    fun stopVolumeMonitoring() {
        observer?.let { audioManager.context.contentResolver.unregisterContentObserver(it) }
        observer = null
        reportedVolume = -1
    }

    private fun checkVolume() {
        val volume = audioManager.volume
        if (volume > 0) lastAudibleVolume = volume
        if (volume != reportedVolume) {
            reportedVolume = volume
            // The volume is reported as a fraction: index 7 of a maximum of 15 gives about 0.47.
            // The maximum is floored at 1 so the division never uses zero.
            broadcastHelper.notifyVolume(volume.toFloat() / audioManager.maxVolume.coerceAtLeast(1))
        }
    }
}
