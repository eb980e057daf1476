package com.sollavo.v2.activities

import androidx.lifecycle.Observer
import com.sollavo.v2.enums.VideoType

/**
 * Starts the embedded YouTube player of the expanded player once the video type is known.
 */
class VideoTypeObserver(private val activity: ExpandedPlayerActivity) : Observer<VideoType?> {
    override fun onChanged(value: VideoType?) {
        value?.let { activity.handleYoutubeType(it) }
    }
}
