package com.sollavo.core.player.playback

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

import org.json.JSONObject

/**
 * Reports playback to the station server (POST play / end) and asks it for the preroll to play
 * before the stream (GET preroll; an answer without audioUrl means none).
 */
class PlaybackRequestManager(
    private val settings: PreferenceSettings,
    private val sollavoDataStore: SollavoDataStore
) {
    /**
     * Reports a play. When waiting for the answer (a new play, not a resume of a paused player) the
     * preroll is fetched and handed to [onResult] on the main thread; otherwise [onResult] gets null
     * at once.
     */
    fun sendOnPlayRequest(waitForResponse: Boolean, isPaused: Boolean = false, onResult: (PrerollModel?) -> Unit) {
        post("play", report().put("paused", isPaused))
        if (!waitForResponse || isPaused) {
            onResult(null)
            return
        }
        ModelRequest("preroll", PrerollModel::class.java, object : ModelRequest.ResponseHandler() {
            override fun onSuccess(request: ModelRequest, model: Model?) = onResult(model as? PrerollModel)

            override fun onFailure(request: ModelRequest, error: Throwable?, content: String?) {
                Logger.logE("Preroll request failed: $error")
                onResult(null)
            }
        }).execute()
    }

    fun sendOnEndRequest(streamName: String?, isError: Boolean) {
        post("end", report().put("stream", streamName ?: JSONObject.NULL).put("error", isError))
    }

    /** After on-demand playback (re)starts, what plays now is fetched again. */
    fun requestContentIfNeeded() {
        if (PlaybackDataStore.getInstance().getPlayedShow()?.isLive() != true) sollavoDataStore.getPlayingSongs()
    }

    private fun report(): JSONObject {
        val show = PlaybackDataStore.getInstance().getPlayedShow()
        return JSONObject()
            .put("station", sollavoDataStore.getCurrentStationName())
            .put("show", show?.getName() ?: JSONObject.NULL)
            .put("stream", show?.getStreamUrl() ?: JSONObject.NULL)
            .put("lastAdTime", settings.getLastAdTime())
            .put("time", System.currentTimeMillis())
    }

    private fun post(path: String, body: JSONObject) {
        ModelRequest(path, body, null, object : ModelRequest.ResponseHandler() {
            override fun onFailure(request: ModelRequest, error: Throwable?, content: String?) {
                Logger.logE("Request $path failed: $error")
            }
        }).execute()
    }
}
