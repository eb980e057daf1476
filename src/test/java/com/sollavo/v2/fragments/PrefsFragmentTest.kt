/*
 * Robolectric tests of the settings screen, reached as a user reaches it. startApp runs
 * AppStart.home, which goes through the splash and builds whichever home activity it asks for.
 * openSettings clicks that screen's more menu item, replays the queued intent into a
 * SettingsActivity controller and stops home behind it. fragment() idles the main looper before
 * taking the single PrefsFragment, so posted work such as a fragment transaction has run. Tests
 * check rows by key and read the effects back from PlaybackDataStore, PreferenceSettings, the test
 * server and AppCompatDelegate; resetNightMode restores the process-wide night mode after each
 * test.
 */
package com.sollavo.v2.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.bralevio.v2.rc.R
import com.google.android.ump.UserMessagingPlatform
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.car.CarHelper
import com.sollavo.testing.TestEnv
import com.sollavo.v2.activities.SettingsActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.AppStart
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

/** The settings screen, opened from the home screen's toolbar "more" item. */
@RunWith(RobolectricTestRunner::class)
class PrefsFragmentTest {
    /**
     * Typed out Activity because AppStart.home builds whatever class the splash's intent names.
     */
    private lateinit var homeScreen: ActivityController<out Activity>
    private val home get() = homeScreen.get()
    private lateinit var settings: ActivityController<SettingsActivity>
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // Cleared before each app start so that adPrivacyRowShowsWhenRequiredAndOpensTheForm sees
        // a value set during its own run; themeChoiceChangesNightModeAndTheRowText clears it again
        // before its second start.
        AdsManager.isAdInitialised.set(false)
        homeScreen = AppStart.home()
    }

    @After
    fun resetNightMode() {
        // Default night mode is static in AppCompatDelegate, so a mode set by one test would carry
        // into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    private fun openSettings(): PrefsFragment {
        shadowOf(home).clickMenuItem(R.id.moreMenuItem)
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        homeScreen.pause().stop() // covered by the settings screen
        return fragment()
    }

    private fun fragment(): PrefsFragment {
        shadowOf(Looper.getMainLooper()).idle()
        return settings.get().supportFragmentManager.fragments.filterIsInstance<PrefsFragment>().single()
    }

    /**
     * Keys of the screen's direct children in display order; a row inside a category would show
     * only as the category's key.
     */
    private fun PrefsFragment.keys() =
        (0 until preferenceScreen.preferenceCount).map { preferenceScreen.getPreference(it).key }

    private fun PrefsFragment.switch(key: String) = findPreference<SwitchPreferenceCompat>(key)!!

    @Test
    fun listShowsTheRowsTheFeaturesAllow() {
        val expected = mutableListOf("pref_auto_play", "pref_headset", "pref_reconnect", "pref_wifi_downloading",
            "pref_notification", "pref_dark_mode")
        // The report row follows CarHelper.isFeatureAvailable() in this environment, so the
        // expected list does too.
        if (CarHelper.isFeatureAvailable()) expected += "pref_report"
        expected += listOf("pref_user_id", "pref_version")
        assertEquals(expected, openSettings().keys())
    }

    @Test
    fun offlineHidesTheRowsThatNeedTheNetwork() {
        // With no active network, the reconnect, Wi-Fi download and notification rows are left
        // out, and so is the report row.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(listOf("pref_auto_play", "pref_headset", "pref_dark_mode", "pref_user_id", "pref_version"),
            openSettings().keys())
    }

    @Test
    fun switchesKeepTheirValuesWhereThePlayerAndPushReadThem() {
        var prefs = openSettings()
        val autoPlay = PlaybackDataStore.getInstance().shouldAutoPlay()
        val reconnect = PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()
        val headset = PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged()
        val wifi = PreferenceSettings.getInstance().downloadViaWifi
        // Counted before the clicks, so the await below waits for a registration caused by turning
        // push off, not one from app start.
        val registrations = TestEnv.server().records("push/register").size
        assertTrue(prefs.switch("pref_notification").isChecked)
        for (key in listOf("pref_auto_play", "pref_reconnect", "pref_headset", "pref_wifi_downloading", "pref_notification")) {
            // A click toggles each switch as a tap would; the store getters below must then return
            // the opposite of the values read before.
            prefs.switch(key).performClick()
        }
        assertEquals(!autoPlay, PlaybackDataStore.getInstance().shouldAutoPlay())
        assertEquals(!reconnect, PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular())
        assertEquals(!headset, PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged())
        assertEquals(!wifi, PreferenceSettings.getInstance().downloadViaWifi)
        assertFalse(GcmRegisterUtils(null).isPushEnabled)
        TestEnv.await { TestEnv.server().records("push/register").size > registrations }
        assertFalse(JSONObject(TestEnv.server().records("push/register").last()).getBoolean("enabled"))

        settings.pause().stop().destroy() // back to home, then to the settings again
        homeScreen.restart().start().resume()
        prefs = openSettings()
        // These come from a new SettingsActivity and PrefsFragment, so the checks show the values
        // were stored, not only held by the old fragment.
        assertEquals(!autoPlay, prefs.switch("pref_auto_play").isChecked)
        assertEquals(!reconnect, prefs.switch("pref_reconnect").isChecked)
        assertEquals(!headset, prefs.switch("pref_headset").isChecked)
        assertEquals(!wifi, prefs.switch("pref_wifi_downloading").isChecked)
        assertFalse(prefs.switch("pref_notification").isChecked)

        // the next start, with "Play on launch" on and nothing playing, plays the live station
        while (shadowOf(app).nextStartedService != null) Unit
        // The loop above empties the started-service queue, so the service read next can only come
        // from this second start.
        AppStart.home()
        assertEquals("com.sollavo.core.player.action.PLAY", shadowOf(app).nextStartedService?.action)
    }

    @Test
    fun themeChoiceChangesNightModeAndTheRowText() {
        // pages earlier tests left open would be recreated by the night-mode change
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .let { (it.get(null) as MutableCollection<*>).clear() }
        val prefs = openSettings()
        prefs.findPreference<Preference>("pref_dark_mode")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dark-mode row opens a MenuFragmentDialog tagged menuBottomDialog in the fragment's
        // child manager; the looper idle above lets it be shown first.
        val sheet = prefs.childFragmentManager.findFragmentByTag("menuBottomDialog") as MenuFragmentDialog
        // findText takes the first shown TextView that starts with the dark label, read from the
        // app's own string resources.
        AppStart.findText(sheet.requireView(), home.getString(R.string.app_theme_dark))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, PreferenceSettings.getInstance().uiMode)
        // Scrolling puts the row into the list so its value view exists; findViewById then returns
        // the first text_pref_value it meets.
        fragment().scrollToPreference("pref_dark_mode")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Dark", settings.get().findViewById<TextView>(R.id.text_pref_value).text.toString())

        // the next start applies the saved mode, and the app's theme turns dark with it
        settings.pause().stop().destroy()
        // Both activities are destroyed, the mode is reset and app.onCreate() runs again,
        // imitating a cold start within the same process, so the night mode afterwards can only
        // come from what was saved.
        homeScreen.destroy()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) // a new process: light
        app.onCreate()
        AdsManager.isAdInitialised.set(false)
        val background = TypedValue()
        // With resolveRefs true, background.data holds the resolved colour of the new home
        // screen's theme.
        AppStart.home().get().theme.resolveAttribute(android.R.attr.colorBackground, background, true)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A luminance under 0.1 means a near-black background, which a light theme would not give.
        assertTrue(Color.luminance(background.data) < 0.1f)
    }

    @Test
    fun versionRowOpensTheBrowserChooser() {
        val url = "https://www.vendor.example/"
        // Registers an activity that resolves a VIEW of the URL, so the package manager has a
        // browser to offer.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Main" } })
        val version = openSettings().findPreference<Preference>("pref_version")!!
        assertEquals("Version 5.7.5", version.title)
        assertTrue(version.summary.toString().contains(Calendar.getInstance()[Calendar.YEAR].toString()))
        version.performClick()
        // The chooser is started from the settings activity, so its shadow, not home's, holds the
        // intent.
        val chooser = shadowOf(settings.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the VIEW intent in EXTRA_INTENT; its data string must be the URL
        // unchanged.
        assertEquals(url, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
    }

    @Test
    fun userIdRowShowsTheClientId() {
        assertEquals("c-5f1e2d3a", SollavoDataStore.getInstance().getClientModel(false).clientId)
        assertEquals("User ID: c-5f1e2d3a", openSettings().findPreference<Preference>("pref_user_id")!!.title)
    }

    @Test
    fun aSignedInUserCanSignOut() {
        PreferenceSettings.getInstance().setUser(JSONObject("""{"provider":"GOOGLE","first_name":"Ann","last_name":"Lee"}"""))
        val prefs = openSettings()
        val login = prefs.findPreference<Preference>("pref_login")!!
        assertEquals("Sign out (Ann Lee)", login.title)
        assertNotNull(login.icon)
        login.performClick()
        assertNull(PreferenceSettings.getInstance().user)
        // Signing out removes the row rather than retitling it; the signed-out list in
        // listShowsTheRowsTheFeaturesAllow has no pref_login either.
        assertFalse(prefs.keys().contains("pref_login"))
    }

    @Test
    fun adPrivacyRowShowsWhenRequiredAndOpensTheForm() {
        val consent = app.getSharedPreferences(UserMessagingPlatform.PREFS, Context.MODE_PRIVATE)
        consent.edit().putBoolean(UserMessagingPlatform.KEY_REQUIRED, true).commit()
        val prefs = openSettings()
        prefs.findPreference<Preference>("privacy_setting")!!.performClick()
        val form = ShadowAlertDialog.getLatestDialog() as AlertDialog
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls until the consent given by the positive button is saved; ads must then have been
        // started.
        TestEnv.await { consent.getBoolean(UserMessagingPlatform.KEY_CONSENT, false) }
        assertTrue(AdsManager.isAdInitialised.get())
    }
}
