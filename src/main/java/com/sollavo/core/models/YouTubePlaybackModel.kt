package com.sollavo.core.models

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants

/**
 * The state of the embedded YouTube player, handed to the player bars so they can show it like
 * the audio player's state.
 */
data class YouTubePlaybackModel(
    var state: PlayerConstants.PlayerState,
    var currentTime: Float,
    var duration: Float,
    var error: PlayerConstants.PlayerError,
    var playbackQuality: PlayerConstants.PlaybackQuality,
    var playbackRate: PlayerConstants.PlaybackRate
)
