package com.sollavo.core.player.message

import android.content.Context
import android.widget.Toast

import com.bralevio.v2.rc.R
import com.sollavo.core.utils.LocaleUtils

/** Tells the listener that the stream lost its connection (playback waits for it to return). */
object PlayerMessageHelper {
    @JvmStatic
    fun showConnectionLostMessage(context: Context) {
        Toast.makeText(
            context.applicationContext,
            LocaleUtils.getInstance().getString(R.string.connection_lost_message),
            Toast.LENGTH_LONG
        ).show()
    }
}
