package com.sollavo.core.player.playback

/** Which player is active: the local ExoPlayer or the cast receiver. */
enum class PlayerType { EXO_PLAYER, CAST_PLAYER }
