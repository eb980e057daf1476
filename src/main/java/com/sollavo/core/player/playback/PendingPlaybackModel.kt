package com.sollavo.core.player.playback

/** Playback held back while an interstitial ad is shown; played on PLAY_AFTER_AD. */
data class PendingPlaybackModel(val streamUrl: String?, val autoPlay: Boolean = false)
