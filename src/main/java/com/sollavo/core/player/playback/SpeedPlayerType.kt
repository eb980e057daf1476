package com.sollavo.core.player.playback

/** Key under which a chosen playback speed is kept: audio and video keep their own. */
enum class SpeedPlayerType { VIDEO, AUDIO }
