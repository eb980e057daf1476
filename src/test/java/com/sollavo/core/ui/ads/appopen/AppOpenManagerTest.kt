/*
 * Checks when the Application's app-open ad manager shows an ad, what the ad does to the screen
 * and to native ads, and how ads are replaced. Each test starts the home screen and forces ad
 * initialisation. A return to the app is simulated by cycling the activity and sending ON_START
 * straight to the manager. The ad appears as a Dialog found through ShadowDialog, and closing it
 * clicks its "Close" text. Tests then read the manager's flags, look for the splash view on the
 * content frame and check the native ad container's visibility.
 */
package com.sollavo.core.ui.ads.appopen

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.bralevio.v2.rc.R
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.testing.TestEnv
import com.sollavo.v2.activities.AlarmActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.InitAdsCallback
import com.sollavo.v2.utils.AdvertisingUtils
import com.sollavo.v2.utils.AppStart
import com.sollavo.v2.view.SplashView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * App-open ads from the Application's AppOpenManager (Mobile Ads stand-in). Robolectric keeps androidx's
 * ProcessLifecycleOwner across tests, so the return to the foreground is reported to the manager as the
 * process lifecycle does it (ON_START) after the screen itself has been stopped and started again.
 */
@RunWith(RobolectricTestRunner::class)
class AppOpenManagerTest {
    private lateinit var home: ActivityController<out Activity>
    private val ads get() = (RuntimeEnvironment.getApplication() as SollavoApplication).appOpenManager

    @Before
    fun startAppAndAds() {
        // The flag is read from AdsManager itself rather than from an instance, so it is cleared
        // here. The await below only means something if the flag starts false.
        AdsManager.isAdInitialised.set(false)
        home = AppStart.home()
        AdvertisingUtils.forceMobileAdInitialization(home.get(), InitAdsCallback(home.get()))
        TestEnv.await { AdsManager.isAdInitialised.get() }
    }

    private fun backToForeground(screen: ActivityController<out Activity>) {
        // The full pause-stop-restart-start-resume cycle leaves the activity resumed, as after a
        // real return, so there is a current screen to show the ad over.
        screen.pause().stop().restart().start().resume()
        ads.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        // Runs the work posted to the main thread for loading and showing the ad.
        ShadowLooper.idleMainLooper()
    }

    private fun splashOn(activity: Activity): Boolean {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Looks only at the direct children of the content frame.
        return (0 until content.childCount).any { content.getChildAt(it) is SplashView }
    }

    private fun close(ad: Dialog) {
        // The close control is found by its text in the dialog's view tree. The !! makes the test
        // fail if it is missing.
        AppStart.findText(ad.window!!.decorView, "Close")!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun returningShowsTheAdOverTheScreenAndPausesNativeAds() {
        backToForeground(home)
        val ad = ShadowDialog.getLatestDialog()
        assertTrue(ad.isShowing)
        assertTrue(ads.isShowingAd)
        assertTrue(splashOn(home.get()))
        // While an ad is showing, native ads are held back and their container is hidden.
        assertFalse(ads.allowNativeAd)
        assertEquals(View.GONE, home.get().findViewById<View>(R.id.native_ad_container).visibility)

        close(ad)
        assertFalse(ad.isShowing)
        assertFalse(splashOn(home.get()))
        // Closing the ad records the time of the last ad in preferences.
        assertTrue(PreferenceSettings.getInstance().lastAdTime > 0)
        // Native ads return only after the main looper clock moves 15 s past the close.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertTrue(ads.allowNativeAd)
        assertEquals(View.VISIBLE, home.get().findViewById<View>(R.id.native_ad_container).visibility)
    }

    @Test
    fun aDismissedOrFailedAdIsReplaced() {
        backToForeground(home)
        val first = ShadowDialog.getLatestDialog()
        close(first)
        backToForeground(home)
        val second = ShadowDialog.getLatestDialog()
        assertNotSame(first, second)
        assertTrue(second.isShowing)

        // an ad that fails to show (over a closing screen) is dropped and another one loaded
        close(second)
        // Reflection reads the private appOpenAd field to see which ad the manager holds.
        val held = AppOpenManager::class.java.getDeclaredField("appOpenAd").apply { isAccessible = true }
        val failing = held.get(ads)
        assertNotNull(failing)
        // With the screen finishing, showing the held ad fails. The manager then drops that ad and
        // loads another, so a different non-null ad is held.
        home.get().finish()
        ads.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        ShadowLooper.idleMainLooper()
        assertFalse(ads.isShowingAd)
        assertNotNull(held.get(ads))
        assertNotSame(failing, held.get(ads))
    }

    @Test
    fun theAlarmScreenNeverGetsOne() {
        // Home is stopped so that the alarm activity is the current screen when ON_START arrives.
        home.pause().stop()
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java).setup()
        ads.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(splashOn(alarm.get()))
        assertFalse(ads.isShowingAd)
    }

    @Test
    fun anEmptyUnitIdLoadsNothing() {
        backToForeground(home)
        // The unit id is emptied after the first ad is already showing. The load made after
        // closing it then gets no ad, so the next return shows nothing, and the latest dialog is
        // still the closed one.
        ads.adUnitId = ""
        val shown = ShadowDialog.getLatestDialog()
        close(shown)
        backToForeground(home)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(splashOn(home.get()))
    }
}
