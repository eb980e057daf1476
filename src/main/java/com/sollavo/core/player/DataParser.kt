package com.sollavo.core.player

import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel

/**
 * Display texts for what plays: a live stream names the song on air (when known) with its artist;
 * anything else names the show with its description.
 */
object DataParser {
    @JvmStatic
    fun getTitle(show: ShowModel, song: SongModel?, isLiveStream: Boolean): String? =
        if (isLiveStream && !song?.title.isNullOrEmpty()) song!!.title else show.name

    @JvmStatic
    fun getSubtitle(show: ShowModel, song: SongModel?, isLiveStream: Boolean): String? =
        if (isLiveStream && !song?.title.isNullOrEmpty()) song!!.artist
        else show.description ?: show.summary

    /** The show's picture, else the song's. */
    @JvmStatic
    fun getImageURL(show: ShowModel, song: SongModel?): String? =
        if (!show.imageUrl.isNullOrEmpty()) show.imageUrl else song?.imageUrl
}
