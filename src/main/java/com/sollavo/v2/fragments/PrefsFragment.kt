/*
 * Builds the app's settings screen from the prefs XML resource and handles its toggles and taps.
 * onCreatePreferences inflates the XML, records once whether a connection exists, then runs one
 * setup method per preference; each localises its texts, reads its state from a store, and either
 * removes the preference or registers this fragment as its listener. Switch changes go through
 * onPreferenceChange, which writes to PreferenceSettings, PlaybackDataStore or GcmRegisterUtils
 * and reports to AnalyticsHelper. Taps go through onPreferenceClick, which opens dialogs,
 * activities or the consent form. onResume and the view callbacks refresh the sign-in row and
 * adjust dividers for dark mode.
 */
package com.sollavo.v2.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.SearchRecentSuggestionsProvider
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.SearchRecentSuggestions
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MenuRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.ClientModel
import com.sollavo.core.models.PageFeatureModel
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.core.utils.car.CarHelper
import com.sollavo.v2.activities.ReportProblemActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.enums.ConsentResult
import com.sollavo.v2.utils.AdvertisingUtils
import com.sollavo.v2.utils.ConsentUtils
import com.sollavo.v2.utils.RecentQueriesProvider
import com.sollavo.v2.view.preference.TextPreference
import com.bralevio.rc.games.extension.localise
import com.bralevio.v2.rc.R
import java.util.Calendar

/**
 * Implements both listener interfaces, so each setup method can register this fragment directly;
 * the two callbacks then dispatch by preference key.
 */
class PrefsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Kept as a field so that onResume and onSignInClick can retitle or remove the sign-in row
     * after creation.
     */
    private var mSignIn: Preference? = null
    private var mUserIdPref: Preference? = null
    /**
     * Holds the most recent push choice, first from GcmRegisterUtils in setupPush and then from
     * each toggle in onPreferenceChange.
     */
    private var mPushEnabled: Boolean = false
    /**
     * Stays null unless setupPush found push enabled in the client features; onPreferenceChange
     * skips push re-registration while it is null.
     */
    private var mGcmUtils: GcmRegisterUtils? = null
    private var mAboutUsPref: Preference? = null
    private var mClearQueries: Preference? = null
    private var isRegistered: Boolean = false
    /**
     * Snapshot taken once in onCreatePreferences. Later changes in connectivity do not update it,
     * so rows removed for lack of a connection stay hidden until the screen is rebuilt.
     */
    private var connectionExists: Boolean = false

    /**
     * Maps the stored night mode to the label shown next to the dark-mode row. Only MODE_NIGHT_NO
     * and MODE_NIGHT_YES get their own label; follow-system and any other value show the system
     * label.
     */
    private fun appTypeTitle(): Int {

        return when(PreferenceSettings.getInstance().uiMode) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                R.string.app_theme_light
            }
            AppCompatDelegate.MODE_NIGHT_YES -> {
                R.string.app_theme_dark
            }
            else -> {
                R.string.app_theme_system
            }
        }
    }

    /**
     * Returns a tinted drawable for the email sign-in icon. The resource must exist, because the
     * non-null assertion throws otherwise.
     */
    private fun changeImageColor(image: Int, color: Int): Drawable {
        val tempDrawable = DrawableCompat.wrap(
            AppCompatResources.getDrawable(requireContext(), image)!!
        )
        DrawableCompat.setTint(tempDrawable, color)

        return tempDrawable
    }

    /**
     * The PopupMenu is used only to get a Menu and an inflater; the anchor View is never attached
     * or shown. The item matching the stored mode is pre-checked, and any mode other than light or
     * dark checks the system item.
     */
    private fun generateMenu(@MenuRes menuRes: Int): Menu {
        val menu = PopupMenu(requireContext(), View(requireContext()))
        val toolbarMenu = menu.menu
        menu.menuInflater.inflate(menuRes, toolbarMenu)
        when(PreferenceSettings.getInstance().uiMode) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                toolbarMenu.findItem(R.id.theme_light).isChecked = true
            }

            AppCompatDelegate.MODE_NIGHT_YES -> {
                toolbarMenu.findItem(R.id.theme_dark).isChecked = true
            }
            else -> {
                toolbarMenu.findItem(R.id.theme_system).isChecked = true
            }
        }

        return toolbarMenu
    }

    /**
     * Shows the theme menu in a bottom dialog. Picking an item applies the mode, then dismisses
     * the dialog. dismissAllowingStateLoss does not throw if state has already been saved, which
     * can happen when the mode change recreates the activity.
     */
    private fun handleDarkModeClick() {
        val dialog = MenuFragmentDialog()
        dialog.attachMenu(generateMenu(R.menu.theme_appearance_menu))
        dialog.attachListener { menuItem ->
            handleUiMode(menuItem)
            dialog.dismissAllowingStateLoss()
        }
        dialog.show(childFragmentManager, "menuBottomDialog")
    }

    private fun handleIgnoreBatteryClick() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        val powerManager = ContextCompat.getSystemService(requireContext(),
            PowerManager::class.java) ?: return

        val intent = Intent()

        if (!powerManager.isIgnoringBatteryOptimizations(requireContext().packageName)) {
            Logger.logD("PrefsFragment: App is NOT in white list and system might kill the background service. Go to the settings and add it")
            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS

            val packageManager = requireContext().packageManager

            if (packageManager != null && intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        } else {
            Logger.logD("PrefsFragment: App is in white list and system might not kill the background service. Let user know about this.")
            val view = view ?: return
            val localeUtils = LocaleUtils.getInstance()
            Snackbar.make(view,
                localise("::ignore_battery_optimization_done", localeUtils), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Any item id other than light or dark maps to MODE_NIGHT_FOLLOW_SYSTEM. The row's value text
     * is taken from the item title, so it matches what the user tapped.
     */
    private fun handleUiMode(menuItem: MenuItem ) {
        val preference = findPreference<TextPreference>(KEY_DARK_MODE)

        val uiMode = when (menuItem.itemId) {
            R.id.theme_light -> {
                AppCompatDelegate.MODE_NIGHT_NO
            }
            R.id.theme_dark -> {
                AppCompatDelegate.MODE_NIGHT_YES
            }
            else -> {
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        }

        if (preference != null) {
            val newUiMode = LocaleUtils.getInstance().getString(menuItem.title)
            preference.setValueText(newUiMode)
        }
        // Persists the mode before applying it. A recreated screen reads it back through
        // appTypeTitle, so reversing the order could show the old label.
        PreferenceSettings.getInstance().setUIMode(uiMode)
        AppCompatDelegate.setDefaultNightMode(uiMode)
    }

    /**
     * Mobile ads can start only with a host activity; when the fragment is detached, the failure
     * is logged and no ads are started.
     */
    private fun initAdsIfNeeded() {
        val hostActivity = activity
        if (hostActivity != null) {
            AdvertisingUtils.forceMobileAdInitialization(
                hostActivity,
                InitAdsCallback(hostActivity))
        } else {
            Logger.logE("Failed to request activity")
        }
    }

    /**
     * One listener serves both buttons; only the positive button clears history, and both buttons
     * close the dialog.
     */
    private fun onClearQueriesClick() {
        val builder = AlertDialog.Builder(requireContext(), R.style.SimpleDialogTheme)
        val listener = DialogInterface.OnClickListener { dialog, id ->
            if (id == DialogInterface.BUTTON_POSITIVE) {
                // The authority and DATABASE_MODE_QUERIES must match what RecentQueriesProvider
                // was set up with, or the history is not found. clearHistory removes every saved
                // query for that authority.
                val suggestions = SearchRecentSuggestions(context,
                    RecentQueriesProvider.AUTHORITY,
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES)
                suggestions.clearHistory()
            }
            dialog.dismiss()
        }
        builder
            .setMessage(LocaleUtils.getInstance().getString(R.string.clear_recent_queries_message))
            .setTitle(LocaleUtils.getInstance().getString(R.string.clear_recent_queries_title))
            .setPositiveButton(LocaleUtils.getInstance().getString(R.string.download_dialog_positive), listener)
            .setNegativeButton(LocaleUtils.getInstance().getString(R.string.dialog_negative_button), listener)
            .show()
    }

    private fun onSendReport() {
        val intent = Intent(context, ReportProblemActivity::class.java)
        startActivity(intent)
    }

    /**
     * Signing out forgets the registration and immediately removes the row through
     * refreshSignInOutText(false). Signing in only opens the form; the row is refreshed when
     * onResume runs again.
     */
    private fun onSignInClick() {
        val registrationManager: RegistrationManager = RegistrationManager.getInstance(activity)

        if (registrationManager.isRegistered) {
            registrationManager.forgetRegistration()
            refreshSignInOutText(false)
        } else {
            registrationManager.showRegistrationForm(null)
        }
    }

    /**
     * Does nothing when no connection was seen at creation. Otherwise it opens URL through a
     * chooser, or logs an error when no activity can handle the intent.
     */
    private fun onVersionClick() {
        if (connectionExists) {
            @Suppress("DEPRECATION")
            val packageManager = requireActivity().packageManager
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse(URL))
            if (browse.resolveActivity(packageManager) == null) {
                Logger.logE("ERROR: This device cannot open Intent: no Activity found that can handle Intent.")
            } else {
                startActivity(Intent.createChooser(browse, ""))
            }
        }
    }

    /**
     * When registered, the row shows the localised sign-out label, plus the provider's icon and
     * the stored user name. When not registered, the row is removed from the screen entirely.
     */
    private fun refreshSignInOutText(isRegistered: Boolean) {
        if (isRegistered) {
            var text: String = LocaleUtils.getInstance().getString(getString(R.string.account_sign_out))

            // Clears any earlier icon, so an unknown provider leaves no stale icon behind.
            mSignIn?.setIcon(null)

            // The user name is only appended for a known sign-in provider
            var knownProvider = true
            // The first matching provider wins, checked in the order Facebook, Twitter, Google,
            // email. A registration flagged as both Google and email therefore shows the Google
            // icon.
            when {
                RegistrationManager.getInstance(activity).isRegisteredFromFacebook -> {
                    mSignIn?.setIcon(R.drawable.activity_facebook)
                }
                RegistrationManager.getInstance(activity).isRegisteredFromTwitter -> {
                    mSignIn?.setIcon(R.drawable.activity_twitter)
                }
                RegistrationManager.getInstance(activity).isRegisteredFromGoogle -> {
                    mSignIn?.setIcon(R.drawable.activity_google_colored)
                }
                RegistrationManager.getInstance(activity).isRegisteredFromEmail -> {
                    mSignIn!!.setIcon(changeImageColor(R.drawable.ic_email,
                        ContextCompat.getColor(requireContext(), R.color.accent)))
                }
                else -> {
                    knownProvider = false
                }
            }

            if (knownProvider) {
                // With a stored user, the title becomes the sign-out label followed by "
                // (first_name last_name)", for example "Sign out (<first> <last>)". With no stored
                // user, "(Unknown User)" is appended instead.
                text += if (PreferenceSettings.getInstance().user != null)
                    " (" + PreferenceSettings.getInstance().user.optString("first_name") +
                            " " + PreferenceSettings.getInstance().user.optString("last_name") + ")"
                else
                    "(Unknown User)"
            }

            mSignIn!!.title = text
        } else {
            if (mSignIn != null) {
                preferenceScreen.removePreference(mSignIn!!)
            }
        }
    }

    /**
     * The row stays only when a host activity exists and ConsentUtils says privacy options are
     * required for it; otherwise it is removed.
     */
    private fun setupAdConsentPrivacy() {
        val preference: Preference? = findPreference(KEY_AD_PRIVACY_SETTING)
        if (preference == null) return

        if (activity == null || !ConsentUtils.isPrivacyOptionsRequired(requireActivity())) {
            preferenceScreen.removePreference(preference)
            return
        }

        preference.isIconSpaceReserved = false
        preference.onPreferenceClickListener = this
        preference.title = LocaleUtils.getInstance().getString(preference.title)
    }

    /**
     * This key and the other keys read with a non-null assertion must exist in the prefs XML, or
     * screen creation throws. The switch state comes from PlaybackDataStore, and toggles are
     * persisted in onPreferenceChange.
     */
    private fun setupAutoPlay() {
        val autoPlayPref : SwitchPreferenceCompat = findPreference<SwitchPreferenceCompat>(KEY_AUTO_PLAY)!!
        autoPlayPref.isIconSpaceReserved = false
        autoPlayPref.isChecked = PlaybackDataStore.getInstance().shouldAutoPlay()
        autoPlayPref.onPreferenceChangeListener = this
        autoPlayPref.title = LocaleUtils.getInstance().getString(autoPlayPref.title)
        autoPlayPref.summary = LocaleUtils.getInstance().getString(autoPlayPref.summary)
    }

    /**
     * Same wiring as auto-play, with the state read from PlaybackDataStore. The row is removed
     * when no connection existed at creation, so this relies on connectionExists being set before
     * this method runs.
     */
    private fun setupAutoReconnect() {
        val reconnectPref : SwitchPreferenceCompat = findPreference<SwitchPreferenceCompat>(KEY_RECONNECT)!!
        reconnectPref.isIconSpaceReserved = false
        reconnectPref.isChecked = PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()
        reconnectPref.onPreferenceChangeListener = this
        reconnectPref.title = LocaleUtils.getInstance().getString(reconnectPref.title)
        reconnectPref.summary = LocaleUtils.getInstance().getString(reconnectPref.summary)

        if (!connectionExists) {
            preferenceScreen.removePreference(reconnectPref)
        }
    }

    /**
     * Localises the clear-queries row and routes its taps to onClearQueriesClick.
     */
    private fun setupClearQueries() {
        mClearQueries = findPreference(KEY_CLEAR_QUERIES)
        mClearQueries!!.isIconSpaceReserved = false
        mClearQueries!!.title = LocaleUtils.getInstance().getString(mClearQueries!!.title)
        mClearQueries!!.onPreferenceClickListener = this
        preferenceScreen.removePreference(mClearQueries!!)
    }

    /**
     * The right-hand value text shows the current mode's label from appTypeTitle. Taps open the
     * theme menu through onPreferenceClick.
     */
    private fun setupDarkMode() {
        val darkModePref : TextPreference? = findPreference<TextPreference>(KEY_DARK_MODE)
        if (darkModePref != null) {
            darkModePref.isIconSpaceReserved = false
            darkModePref.onPreferenceClickListener = this
            darkModePref.title = LocaleUtils.getInstance().getString(darkModePref.title)
            darkModePref.summary = LocaleUtils.getInstance().getString(darkModePref.summary)
            darkModePref.setValueText(LocaleUtils.getInstance().getString(appTypeTitle()))
        }
    }

    /**
     * Shown only when client features are loaded, downloads are enabled in them, and a connection
     * existed at creation. The checked state comes from PreferenceSettings.
     */
    private fun setupDownloading() {
        val downloadPref = (findPreference<Preference>(KEY_DOWNLOAD) as? SwitchPreferenceCompat)!!
        downloadPref.isIconSpaceReserved = false
        downloadPref.isChecked = PreferenceSettings.getInstance().downloadViaWifi
        downloadPref.onPreferenceChangeListener = this
        downloadPref.title = LocaleUtils.getInstance().getString(downloadPref.title)

        if (SollavoDataStore.getInstance().clientFeatures == null ||
            !SollavoDataStore.getInstance().clientFeatures.isDownloadsEnabled(false) ||
            !connectionExists
        ) {
            preferenceScreen.removePreference(downloadPref)
        }
    }

    /**
     * The switch reflects shouldPlayOnHeadsetUnplugged, and its changes are stored through
     * setHeadsetPlugged in onPreferenceChange.
     */
    private fun setupHeadset() {
        val headsetPref : SwitchPreferenceCompat = findPreference<SwitchPreferenceCompat>(KEY_HEADSET)!!
        headsetPref.isIconSpaceReserved = false
        headsetPref.isChecked = PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged()
        headsetPref.onPreferenceChangeListener = this
        headsetPref.title = LocaleUtils.getInstance().getString(headsetPref.title)
        headsetPref.summary = LocaleUtils.getInstance().getString(headsetPref.summary)
    }

    /**
     * The row needs loaded client features, personalized mode, and a registered user; if any is
     * missing, it is removed. onResume then applies the sign-out title and icon.
     */
    private fun setupLogin() {
        mSignIn = findPreference(KEY_LOGIN)

        if (mSignIn == null) return

        mSignIn?.isIconSpaceReserved = false
        mSignIn?.title = LocaleUtils.getInstance().getString(mSignIn!!.title)
        mSignIn?.onPreferenceClickListener = this

        val clientFeatures: PageFeatureModel? = SollavoDataStore.getInstance().clientFeatures
        if (clientFeatures == null || !clientFeatures.isPersonalizedMode ||
            !RegistrationManager.getInstance(activity).isRegistered) {
            preferenceScreen.removePreference(mSignIn!!)
        }
    }

    private fun setupPush() {
        // Features not yet loaded count as push disabled. The catch covers a failing
        // GcmRegisterUtils; the push preference then stays on screen with whatever state was set
        // before the failure.
        try {
            // A safe call on clientFeatures, so features that are not yet loaded read as push
            // being absent.
            val isPushPresent: Boolean =
                SollavoDataStore.getInstance().clientFeatures?.isPushEnabled == true
            val pushPref: SwitchPreferenceCompat = findPreference(KEY_NOTIFICATION) ?: return

            if (!connectionExists) {
                preferenceScreen.removePreference(pushPref)
                return
            }

            pushPref.title = LocaleUtils.getInstance().getString(pushPref.title)
            pushPref.isIconSpaceReserved = false

            if (!isPushPresent) {
                preferenceScreen.removePreference(pushPref)
                return
            }
            // GcmRegisterUtils is created only on this path, so onPreferenceChange can act on push
            // toggles only when push was present at setup.
            mGcmUtils = GcmRegisterUtils(activity as AppCompatActivity?)
            mPushEnabled = mGcmUtils!!.isPushEnabled
            pushPref.isChecked = mPushEnabled
            pushPref.onPreferenceChangeListener = this
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A NullPointerException raised during the check, for example when clientFeatures is not
     * loaded, counts as the feature being unavailable. The report row then needs both this feature
     * and a connection, or it is removed.
     */
    private fun setupSendReport() {
        var carFeatureExists = false
        try {
            if (CarHelper.isFeatureAvailable() &&
                SollavoDataStore.getInstance().clientFeatures.isSendLogEnabled) {
                carFeatureExists = true
            }
        } catch (e: NullPointerException) {
            carFeatureExists = false
        }

        val reportPref = findPreference<Preference>(KEY_REPORT)!!
        reportPref.isIconSpaceReserved = false
        reportPref.title = LocaleUtils.getInstance().getString(reportPref.title)

        if (!carFeatureExists || !connectionExists) {
            preferenceScreen.removePreference(reportPref)
        } else {
            reportPref.onPreferenceClickListener = this
        }
    }

    /**
     * The title is the localised user_id format filled with the client ID. The row is removed when
     * there is no client model or its ID is empty.
     */
    private fun setupUserId() {
        mUserIdPref = findPreference(KEY_USER_ID)
        if (mUserIdPref == null) return

        mUserIdPref!!.isIconSpaceReserved = false
        val clientModel: ClientModel? = SollavoDataStore.getInstance().getClientModel(false)
        if (clientModel != null && !TextUtils.isEmpty(clientModel.getClientId())) {
            val text: String = LocaleUtils.getInstance().getString(context, R.string.user_id)
            mUserIdPref!!.title = String.format(text, clientModel.getClientId())
        } else {
            preferenceScreen.removePreference(mUserIdPref!!)
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun setupVersion() {
        val version = findPreference<Preference>(KEY_VERSION)
        version!!.isIconSpaceReserved = false
        val text: String = LocaleUtils.getInstance().getString(context, R.string.version)
        version.title = String.format(text, Utils.getVersionName())
        version.onPreferenceClickListener = this
        val currentYear = Calendar.getInstance()[Calendar.YEAR]
        val copyrightFormat: String = LocaleUtils.getInstance().getString(R.string.copyright)
        val copyright = String.format(copyrightFormat, currentYear)
        version.summary = copyright
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The XML must be inflated first so that findPreference works, and connectionExists must be
     * read before the setup calls that test it. Each setup method either configures its row or
     * removes it from the screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.prefs)

        connectionExists = ConnectionListener.getInstance().checkConnection()

        setupLogin()
        setupVersion()
        setupAutoPlay()
        setupDarkMode()
        setupHeadset()
        setupAutoReconnect()
        setupPush()
        setupSendReport()
        setupUserId()
        setupDownloading()
        setupClearQueries()
        setupAdConsentPrivacy()
    }

    /**
     * In light mode, PrefDivider is added to the list. The list is created inside
     * super.onCreateView, so this runs before the dark-mode cleanup there.
     */
    override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        savedInstanceState: Bundle?
    ): RecyclerView {
        val view = super.onCreateRecyclerView(inflater, parent, savedInstanceState)

        if (!PreferenceSettings.getInstance().isDarkMode()) {
            view.addItemDecoration(PrefDivider(context))
        }

        return view
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // In dark mode, the built-in divider is disabled and every item decoration is removed.
        // listView only exists after the super call.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        if (PreferenceSettings.getInstance().isDarkMode()) {
            setDivider(null)
            setDividerHeight(0)
            while (listView.itemDecorationCount > 0) {
                listView.removeItemDecorationAt(0)
            }
        }

        return view
    }

    /**
     * Always returns true, so each switch keeps its new checked state and the value is also saved
     * under its key.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        when (preference.key) {
            KEY_NOTIFICATION -> {
                val pushEnabled = newValue as Boolean
                mPushEnabled = pushEnabled
                // Re-registration happens only when the new choice differs from what
                // GcmRegisterUtils holds. For example, turning push off while it is stored as on
                // stores false, then calls checkGcm with the features' registration and sender
                // ids. Analytics is reported even when nothing changed.
                val pushChanged = mGcmUtils != null && mGcmUtils!!.isPushEnabled != pushEnabled

                if (pushChanged) {
                    if (mGcmUtils != null) {
                        mGcmUtils!!.isPushEnabled = pushEnabled
                        val clientFeatures = SollavoDataStore.getInstance().clientFeatures
                        mGcmUtils!!.checkGcm(clientFeatures.pushRegId, clientFeatures.pushSenderId)
                    }
                }

                AnalyticsHelper.settingAllowPush(pushEnabled)
            }

            KEY_HEADSET -> {
                PreferenceSettings.getInstance().setHeadsetPlugged(newValue as Boolean)
                AnalyticsHelper.settingPlayOnHeadsetUnplugged(newValue)
            }

            KEY_DOWNLOAD -> {
                PreferenceSettings.getInstance().setDownloadViaWifi(newValue as Boolean)
            }

            KEY_RECONNECT -> {
                PlaybackDataStore.getInstance().setShouldAutoReconnectOverCellular(newValue as Boolean)
                AnalyticsHelper.settingAllowConnection(newValue)
            }

            KEY_AUTO_PLAY -> {
                PlaybackDataStore.getInstance().setShouldAutoPlay(newValue as Boolean)
                AnalyticsHelper.settingPlayOnLaunch(newValue)
            }
        }
        return true
    }

    /**
     * Returns true for every key, so the click counts as handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (preference.key) {
            KEY_CLEAR_QUERIES -> {
                onClearQueriesClick()
                AnalyticsHelper.settingClearSuggestions()
            }
            KEY_DARK_MODE -> {
                handleDarkModeClick()
            }
            KEY_LOGIN -> {
                onSignInClick()
            }
            KEY_REPORT -> {
                onSendReport()
                AnalyticsHelper.settingSendReportClick()
            }
            KEY_VERSION -> {
                onVersionClick()
                AnalyticsHelper.settingVersionClick(507005L)
            }
            KEY_AD_PRIVACY_SETTING -> {
                val hostActivity = activity
                if (hostActivity != null) {
                    // The consent form's callback only logs a Failure result. Ad initialisation is
                    // then attempted for every outcome.
                    ConsentUtils.showPrivacyForm(
                        hostActivity
                    ) {
                        if (it is ConsentResult.Failure) {
                            Logger.logE("Failed to update consent choice with error: ${it.errorMessage}")
                        }
                        // Try to init mobile ads whatever the outcome of the consent form.
                        initAdsIfNeeded()
                    }
                }
            }
        }
        return true
    }

    /**
     * Re-reads the registration state on each resume, so returning from the registration form
     * updates the sign-in row, or removes it when the user is not registered.
     */
    override fun onResume() {
        super.onResume()
        this.isRegistered = RegistrationManager.getInstance(activity).isRegistered
        refreshSignInOutText(isRegistered)
    }

    /**
     * Reports the settings screen to analytics each time the fragment's menu visibility changes,
     * both when it becomes visible and when it is hidden.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        val screenName = "settings-page"
        AnalyticsHelper.handleFragment(screenName, menuVisible)
    }

    /**
     * Each KEY_ value must equal a preference key in the prefs XML; the setup methods and both
     * listener callbacks look rows up by these strings.
     */
    companion object {

        private const val TAG = "PrefsFragment"

        /**
         * Page opened by onVersionClick.
         */
        private const val URL = "https://www.vendor.example/"

        private const val KEY_AD_PRIVACY_SETTING = "privacy_setting"
        private const val KEY_AUTO_PLAY = "pref_auto_play"
        private const val KEY_CLEAR_QUERIES = "pref_clear_queries"
        private const val KEY_DARK_MODE = "pref_dark_mode"
        private const val KEY_DOWNLOAD = "pref_wifi_downloading"
        private const val KEY_HEADSET = "pref_headset"
        private const val KEY_LOGIN = "pref_login"
        private const val KEY_NOTIFICATION = "pref_notification"
        private const val KEY_RECONNECT = "pref_reconnect"
        private const val KEY_REPORT = "pref_report"
        private const val KEY_USER_ID = "pref_user_id"
        private const val KEY_VERSION = "pref_version"
    }
}
