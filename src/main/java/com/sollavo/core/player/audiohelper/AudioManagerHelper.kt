package com.sollavo.core.player.audiohelper

import android.media.AudioManager

/** Requests and gives back audio focus; every focus change is handed to [onFocusChange]. */
class AudioManagerHelper(
    private val audioManager: SollavoAudioManager,
    private val onFocusChange: (Int) -> Unit
) {
    private val listener = AudioManager.OnAudioFocusChangeListener { onFocusChange(it) }

    /** AudioManager.AUDIOFOCUS_REQUEST_GRANTED, _FAILED or _DELAYED. */
    fun requestFocus(): Int = audioManager.requestFocus(listener)

    fun abandonFocus() {
        audioManager.abandonFocus(listener)
    }
}
