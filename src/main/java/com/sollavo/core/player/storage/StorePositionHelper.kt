package com.sollavo.core.player.storage

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.playback.PlayerHelper
import com.sollavo.v2.common.PreferenceSettings

/**
 * Remembers where on-demand streams were left (seconds, per stream URL, in the preferences), saves
 * the position every few seconds while one plays, and gives back the position to resume at (ms).
 */
class StorePositionHelper(
    private val context: Context,
    private val playerHelper: PlayerHelper,
    private val settings: PreferenceSettings,
    private val playbackDataStore: PlaybackDataStore
) {
    private var currentStreamUrl = ""
    private val handler = Handler(Looper.getMainLooper())
    private val saver = object : Runnable {
        override fun run() {
            saveLatestPlayedStation()
            handler.postDelayed(this, SAVE_INTERVAL_MS)
        }
    }

    fun setCurrentStreamUrl(url: String) {
        currentStreamUrl = url
    }

    fun getStoredPosition(): Int =
        if (currentStreamUrl.isEmpty()) 0 else settings.getShowPosition(currentStreamUrl) * 1000

    fun startListener(url: String) {
        currentStreamUrl = url
        cancelListener()
        handler.postDelayed(saver, SAVE_INTERVAL_MS)
    }

    fun cancelListener() {
        handler.removeCallbacks(saver)
    }

    /** Saves the given position (ms) of the current stream; nothing while no position is known. */
    fun saveLatestPlayedStation(position: Int = playerHelper.getPosition()) {
        if (currentStreamUrl.isEmpty() || position < 0) return
        val duration = playerHelper.getDuration()
        settings.saveShowPosition(currentStreamUrl, position / 1000, maxOf(duration, 0) / 1000)
        settings.setShowFinished(currentStreamUrl, duration > 1000 && position >= duration)
    }

    /** A newly played on-demand show becomes the last played one and starts unfinished. */
    fun refreshOnDemandOnlyShow(show: ShowModel) {
        if (show.isLive() && show.isEndless()) return
        settings.setShowFinished(show.getStreamUrl(), false)
        settings.setLastPlayedShow(show)
    }

    /** Keeps the show left at [position] ms (e.g. on a redirect to the web) as the last played. */
    fun setLatestPlayedShow(position: Int, show: ShowModel?, timeMs: Long, keepShow: Boolean) {
        if (show == null) return
        settings.saveShowPosition(show.getStreamUrl(), maxOf(position, 0) / 1000, maxOf(playerHelper.getDuration(), 0) / 1000)
        settings.setLastPlayedShow(show)
        if (keepShow) playbackDataStore.setPlayedShow(show)
    }

    companion object {
        private const val SAVE_INTERVAL_MS = 5000L
    }
}
