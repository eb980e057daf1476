package com.sollavo.core.ui.ads

import java.util.concurrent.atomic.AtomicBoolean

/**
 * App-wide ad state. Full-screen ads are shown only once the Mobile Ads SDK has been initialised.
 */
object AdsManager {
    val isAdInitialised = AtomicBoolean(false)
}
