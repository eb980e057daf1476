package com.sollavo.v2.activities

import androidx.lifecycle.Observer
import com.sollavo.core.utils.Logger

/**
 * Logs the progress (percent) of the episode download shown on the expanded player.
 */
object DownloadObserver : Observer<Int?> {
    override fun onChanged(value: Int?) {
        Logger.logD("DownloadObserver: download progress $value%")
    }
}
