/*
 * Robolectric tests of the in-app update check made when the home screen starts. publish writes an
 * offered version code and priority into the shared preferences under
 * AppUpdateManagerFactory.PREFS. AppStart.home starts the app, and updateFlow idles the main
 * looper and looks among the activities started for result for the update-flow action. Tests then
 * read the flow's request code and update_type extra, and PreferenceSettings' stored last stable
 * version, which marks a version as already offered.
 */
package com.sollavo.v2.utils

import android.app.Activity
import android.content.Context
import com.bralevio.v2.rc.R
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.sollavo.testing.TestEnv
import com.sollavo.v2.common.PreferenceSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowLooper

/** In-app updates as the home screen checks for them (the Play Store stand-in answers from its settings). */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateUtilsTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val store get() = RuntimeEnvironment.getApplication().getSharedPreferences(AppUpdateManagerFactory.PREFS, Context.MODE_PRIVATE)

    private fun publish(versionCode: Int, priority: Int) {
        store.edit().putInt("available_version_code", versionCode).putInt("update_priority", priority).commit()
    }

    private fun updateFlow(home: Activity): IntentForResult? {
        ShadowLooper.idleMainLooper()
        // Pulls intents started for result until the queue is empty or an update-flow intent
        // appears; any taken before it are consumed.
        return generateSequence { shadowOf(home).nextStartedActivityForResult }
            .firstOrNull { it.intent.action == AppUpdateManagerFactory.ACTION_UPDATE_FLOW }
    }

    @Test
    fun highPriorityStartsTheImmediateFlow() {
        PreferenceSettings.getInstance().storeLastStableVersion(507006) // offered before, not installed
        // Priority 4 is expected to give IMMEDIATE even though 507006 is already stored as
        // offered; priority 2 with the same stored version starts nothing in
        // aFlexibleVersionAlreadyOfferedIsNotOfferedAgain.
        publish(507006, 4)
        val flow = updateFlow(AppStart.home().get())!!
        assertEquals(InAppUpdateUtils.UPDATE_REQUEST_CODE, flow.requestCode)
        assertEquals(AppUpdateType.IMMEDIATE, flow.intent.getIntExtra("update_type", -1))
        assertEquals(507006, PreferenceSettings.getInstance().requestLastStableVersion())
    }

    @Test
    fun lowPriorityDownloadsFlexiblyAndOffersTheInstall() {
        publish(507006, 2)
        val home = AppStart.home().get()
        assertEquals(AppUpdateType.FLEXIBLE, updateFlow(home)!!.intent.getIntExtra("update_type", -1))
        val restart = home.getString(R.string.update_restart)
        var action: android.widget.TextView? = null
        // Polls for a shown view whose text starts with the restart label; clicking it must move
        // install_status in the store to INSTALLED.
        TestEnv.await { AppStart.findText(home.window.decorView, restart)?.also { action = it } != null }
        action!!.performClick()
        TestEnv.await { store.getInt("install_status", 0) == InstallStatus.INSTALLED }
    }

    @Test
    fun aFlexibleVersionAlreadyOfferedIsNotOfferedAgain() {
        PreferenceSettings.getInstance().storeLastStableVersion(507006)
        publish(507006, 2)
        assertNull(updateFlow(AppStart.home().get()))
    }

    @Test
    fun noUpdateStartsNothing() {
        assertNull(updateFlow(AppStart.home().get()))
        // 0 means no version has been stored as offered.
        assertEquals(0, PreferenceSettings.getInstance().requestLastStableVersion())
    }
}
