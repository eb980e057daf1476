package com.sollavo.v2.utils

import android.os.Handler
import android.os.Looper
import com.sollavo.core.requests.ModelRequest
import okhttp3.Request

/**
 * Checks in the background whether a stream address answers; the listener hears on the main thread.
 */
class LinkChecker(private val url: String?, private val listener: ResponseListener) {

    interface ResponseListener {
        fun valid()
        fun invalid()
    }

    fun execute() {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val ok = try {
                ModelRequest.getHttpClient().newCall(Request.Builder().url(url!!).head().build())
                    .execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
            main.post { if (ok) listener.valid() else listener.invalid() }
        }.start()
    }
}
