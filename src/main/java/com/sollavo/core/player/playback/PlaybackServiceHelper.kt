package com.sollavo.core.player.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Parcelable

import androidx.core.content.ContextCompat

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.StopParams
import com.sollavo.core.player.intent.IntentParser
import com.sollavo.v2.common.PreferenceSettings

/**
 * The app's way to drive PlaybackService: sends it the action intents, keeps the last action
 * (replayed when the system restarts the service) and follows the playback state from the
 * service's STATE_CHANGED broadcasts.
 */
object PlaybackServiceHelper {
    private const val ACTION = "com.sollavo.core.player.action."
    private var playbackState = PlaybackState.INITIAL
    private var listeningTo: Context? = null

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            (intent.getSerializableExtra("PLAYBACK_STATE_KEY") as? PlaybackState)?.let { playbackState = it }
        }
    }

    /** Starts following the state broadcasts (once per application context). */
    @JvmStatic
    fun listen(context: Context) {
        val app = context.applicationContext
        if (listeningTo === app) return
        listeningTo = app
        playbackState = PlaybackState.INITIAL
        val filter = IntentFilter("com.sollavo.playback.STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else app.registerReceiver(stateReceiver, filter)
    }

    @JvmStatic
    fun getPlaybackState(): PlaybackState = playbackState

    @JvmStatic
    fun isPlaying(): Boolean = playbackState == PlaybackState.PLAYING

    @JvmStatic
    fun isBuffering(): Boolean = playbackState == PlaybackState.LOADING

    @JvmStatic
    fun getLastAction(): String? = PreferenceSettings.getInstance().getLastPlayedAction()

    @JvmStatic
    fun setLastAction(action: String?) {
        PreferenceSettings.getInstance().setLastPlayedAction(action)
    }

    /** Forgets the played show when asked to. */
    @JvmStatic
    fun clearShowIfNeeded(clear: Boolean) {
        if (clear) PlaybackDataStore.getInstance().setPlayedShow(null)
    }

    /** Plays the show (the played one, else the live one, when null), its preroll first. */
    @JvmStatic
    fun play(context: Context, show: ShowModel?) {
        send(context, "PLAY") { if (show != null) putExtra(IntentParser.SHOW, show as Parcelable) }
    }

    @JvmStatic
    fun prepare(context: Context, show: ShowModel?) {
        send(context, "PREPARE") { if (show != null) putExtra(IntentParser.SHOW, show as Parcelable) }
    }

    @JvmStatic
    fun pause(context: Context) = send(context, "PAUSE") {}

    @JvmStatic
    fun resume(context: Context) = send(context, "RESUME") {}

    /** Moves to the next / previous show of the played one. */
    @JvmStatic
    fun next(context: Context) = send(context, "NEXT") {}

    @JvmStatic
    fun previous(context: Context) = send(context, "PREVIOUS") {}

    /** Goes on with the playback the service held back for an interstitial ad (the last action stays). */
    @JvmStatic
    fun playAfterAd(context: Context) {
        val intent = Intent(context, PlaybackService::class.java).setAction(ACTION + "PLAY_AFTER_AD")
        ContextCompat.startForegroundService(context, intent)
    }

    /** Plays the show on air now. */
    @JvmStatic
    fun playLive(context: Context) {
        play(context, SollavoDataStore.getInstance().getCurrentShow())
    }

    /**
     * Stops playback; [clearShow] forgets the played show, [stationSwitch] tells that another
     * station follows at once (the UI keeps showing loading).
     */
    @JvmStatic
    @JvmOverloads
    fun stop(context: Context, clearShow: Boolean = false, stationSwitch: Boolean = false) {
        stop(context, StopParams().also { it.clearShow = clearShow; it.stationSwitch = stationSwitch })
    }

    @JvmStatic
    fun stop(context: Context, params: StopParams) {
        clearShowIfNeeded(params.clearShow)
        if (PlaybackService.instance == null) {
            setLastAction(ACTION + "STOP")
            return
        }
        send(context, "STOP") {
            putExtra("isStationSwitch", params.stationSwitch)
            putExtra("keepBuffering", params.stationSwitch)
            putExtra("forceFocusAbandon", params.releaseFocus)
        }
    }

    private fun send(context: Context, action: String, extras: Intent.() -> Unit) {
        listen(context)
        setLastAction(ACTION + action)
        val intent = Intent(context, PlaybackService::class.java).setAction(ACTION + action).apply(extras)
        ContextCompat.startForegroundService(context, intent)
    }
}
