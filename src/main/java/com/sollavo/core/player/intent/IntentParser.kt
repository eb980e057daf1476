package com.sollavo.core.player.intent

import android.content.Intent

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.v2.common.PreferenceSettings

/**
 * Holds what the service plays: the content URL, the URL playing now (content or preroll), the
 * preroll URL and whether the stream is continuous (live and endless).
 *
 * An intent gives either a raw stream (extra STREAM_URL, with PREROLL_URL and CONTINUOUS) or a
 * show (extra SHOW), which becomes the played show. With neither (a media button, a restart) the
 * played show is used, else the station's live show.
 */
class IntentParser(
    private val settings: PreferenceSettings,
    private val playbackDataStore: PlaybackDataStore,
    private val sollavoDataStore: SollavoDataStore
) {
    private var currentStreamUrl = ""
    private var contentStreamUrl = ""
    private var prerollUrl = ""
    private var continuous = false

    fun parseIntent(intent: Intent?) {
        if (intent?.hasExtra(STREAM_URL) == true) {
            contentStreamUrl = intent.getStringExtra(STREAM_URL) ?: ""
            prerollUrl = intent.getStringExtra(PREROLL_URL) ?: ""
            continuous = intent.getBooleanExtra(CONTINUOUS, false)
        } else {
            val show: ShowModel? = intent?.getParcelableExtra(SHOW)
                ?: playbackDataStore.getPlayedShow() ?: sollavoDataStore.getCurrentShow()
            if (show != null && show != playbackDataStore.getPlayedShow()) playbackDataStore.setPlayedShow(show)
            contentStreamUrl = show?.getStreamUrl() ?: ""
            prerollUrl = show?.getPrerollUrl() ?: ""
            continuous = show != null && show.isLive() && show.isEndless()
        }
        currentStreamUrl = contentStreamUrl
    }

    fun getCurrentStreamUrl(): String = currentStreamUrl

    fun setCurrentStreamUrl(url: String) {
        currentStreamUrl = url
    }

    fun getContentStreamUrl(): String = contentStreamUrl

    fun setContentStreamUrl(url: String) {
        contentStreamUrl = url
    }

    fun getPrerollUrl(): String = prerollUrl

    fun setPrerollUrl(url: String) {
        prerollUrl = url
    }

    fun isContinuous(): Boolean = continuous

    fun setContinuous(continuous: Boolean) {
        this.continuous = continuous
    }

    /** The show switcher looks the neighbours up by the content stream. */
    fun getSource(): String = contentStreamUrl

    /** After a preroll the content becomes the current stream. */
    fun updateCurrentStream() {
        currentStreamUrl = contentStreamUrl
    }

    companion object {
        const val STREAM_URL = "streamUrl"
        const val PREROLL_URL = "prerollUrl"
        const val CONTINUOUS = "isContinuous"
        const val SHOW = "show"
    }
}
