package com.sollavo.core.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.v2.common.PreferenceSettings

/**
 * Headphones unplugged (audio becoming noisy): a live stream is stopped and an on-demand show
 * paused, unless the listener chose to keep playing on the speaker.
 */
class MusicIntentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY ||
            PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged()
        ) return
        Logger.logD("MusicIntentReceiver: headset unplugged, stop/pause playback")
        if (PlaybackDataStore.getInstance().isPlayedShowLive()) PlaybackServiceHelper.stop(context)
        else PlaybackServiceHelper.pause(context)
    }
}
