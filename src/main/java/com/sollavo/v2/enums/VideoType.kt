package com.sollavo.v2.enums

/**
 * What a YouTube address points at: one video, a playlist, or nothing recognisable.
 */
sealed class VideoType {
    data class Video(val videoId: String) : VideoType()
    data class Playlist(val playlistId: String) : VideoType()
    object Unknown : VideoType()
}
