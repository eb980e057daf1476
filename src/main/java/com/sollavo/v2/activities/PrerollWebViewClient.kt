package com.sollavo.v2.activities

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sollavo.core.utils.Logger

/**
 * Web pre-roll page: a tapped link opens in the browser, and the player then does not start by
 * itself when the pre-roll time is over.
 */
class PrerollWebViewClient(private val activity: ExpandedPlayerActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.isRedirect) return false
        Logger.logD("PrerollWebViewClient: pre-roll link tapped: ${request.url}")
        activity.shouldContinuePlayAfterPreroll = false
        activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        return true
    }
}
