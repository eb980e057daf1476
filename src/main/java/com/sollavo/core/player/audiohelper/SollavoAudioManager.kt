/*
 * Wraps the system AudioManager for media playback. It requests focus through AudioFocusRequest on
 * API 26 and later and through the stream-type call below that, and it reads and sets the music
 * stream volume as a raw index.
 */
package com.sollavo.core.player.audiohelper

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import com.sollavo.core.notification.NotificationHelper

/** The system AudioManager as the player uses it: focus for music, and the media stream volume. */
class SollavoAudioManager(
    context: Context,
    @Suppress("UNUSED_PARAMETER") notificationHelper: NotificationHelper
) {
    val context: Context = context.applicationContext
    private val audioManager = this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Kept because on API 26 and later focus must be given back with the same request object that
     * asked for it. It is null when no request is held.
     */
    private var focusRequest: AudioFocusRequest? = null

    /** Media stream volume index (0..maxVolume). */
    var volume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        set(value) = audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)

    val maxVolume: Int get() = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    /** GRANTED, FAILED, or (API 26+, while a call holds focus) DELAYED. */
    @Suppress("DEPRECATION")
    fun requestFocus(listener: AudioManager.OnAudioFocusChangeListener): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Delayed gain is accepted, so a request made during a call can return DELAYED and the
            // listener receives the gain later.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(listener)
                .build()
            focusRequest = request
            audioManager.requestAudioFocus(request)
        } else {
            // Below API 26 the listener itself identifies the request, and abandonFocus gives
            // focus back through the same listener.
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }

    @Suppress("DEPRECATION")
    fun abandonFocus(listener: AudioManager.OnAudioFocusChangeListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With no stored request this does nothing. Clearing it afterwards makes a second
            // abandon a no-op.
            focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            focusRequest = null
        } else {
            audioManager.abandonAudioFocus(listener)
        }
    }
}
