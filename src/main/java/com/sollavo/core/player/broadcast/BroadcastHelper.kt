/*
 * Sends app-wide broadcasts about playback state, errors, volume and preroll ads, and owns the
 * receiver for headphone-unplug events. Every send is gated by canSendBroadcast, so nothing is
 * emitted while the app is judged to be in the background. Registering and unregistering the
 * headphones receiver should be paired. The flag lets unregister run safely when nothing was
 * registered.
 */
package com.sollavo.core.player.broadcast

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.util.Log

import com.sollavo.core.models.PrerollModel
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.MusicIntentReceiver

class BroadcastHelper(private val context: Context) {

    private val receiver = MusicIntentReceiver()
    /**
     * Tracks registration, because unregisterReceiver on a receiver that is not registered throws.
     */
    private var musicIntentRegistered = false

    /**
     * Recomputed on every access, so a check made just before a send sees the current foreground
     * state.
     */
    val canSendBroadcast: Boolean get() = GcmRegisterUtils.checkAppInForeground(context)

    fun notifyVolume(volumeNow: Float) {
        if (canSendBroadcast) {
            val intent = Intent()
            intent.action = "com.sollavo.playback.VOLUME_CHANGED"
            intent.putExtra("VOLUME_KEY", volumeNow)
            context.sendBroadcast(intent)
        }
    }

    fun registerForHeadphonesEvents() {
        Logger.logD("$TAG: Register broadcast receiver for headphones events")
        // Register for headphones disconnect events
        val filter = IntentFilter()
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        context.registerReceiver(receiver, filter)
        musicIntentRegistered = true
    }

    fun sendAdvertisingBroadcast(prerollModel: PrerollModel?) {
        if (canSendBroadcast) {
            // Uses the same action as playback broadcasts; receivers tell them apart by
            // IS_ADVERTISING_KEY. The preroll extra is present only when a model was given.
            val intent = Intent("com.sollavo.playback.STATE_CHANGED")
            intent.putExtra("IS_ADVERTISING_KEY", true)
            if (prerollModel != null) intent.putExtra("PREROLL_MODEL_KEY", prerollModel)
            Log.d("Preroll", "Notify Activity, that now playing preroll via sending broadcast")
            context.sendBroadcast(intent)
        }
    }

    /**
     * Sends the state with the error flag set and no extra text.
     */
    fun sendErrorMessageBroadcast(newState: PlayerWrapper.State) {
        sendPlaybackBroadcast(newState, null, true)
    }

    fun sendPlaybackBroadcast(newState: PlayerWrapper.State, extra: String? = null, error: Boolean = false) {
        if (canSendBroadcast) {
            // Converts the player's internal state into the PlaybackState value that UI receivers
            // read.
            val state = PlaybackState.convert(newState)
            val i = Intent()
            i.action = "com.sollavo.playback.STATE_CHANGED"
            // Message for UI with current state
            i.putExtra("PLAYBACK_ERROR_KEY", error)
            i.putExtra("PLAYBACK_STATE_KEY", state)
            if (extra != null) {
                i.putExtra("PLAYBACK_STATE_EXTRA_KEY", extra)
            }
            context.sendBroadcast(i)
        }
    }

    fun unregisterFromHeadphonesEvents() {
        if (musicIntentRegistered) {
            Logger.logD("$TAG: Unregister headphones events broadcast receiver")
            context.unregisterReceiver(receiver)
            musicIntentRegistered = false
        } else {
            Logger.logD("$TAG:Headphones events broadcast receiver not registered. Skip this step")
        }
    }

    companion object {
        const val TAG = "BroadcastHelper"
    }

}
