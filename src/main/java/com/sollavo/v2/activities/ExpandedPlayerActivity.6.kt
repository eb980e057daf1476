package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PageModel
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Full-screen player screen. It also acts as YouTube listener, adapter view callback, click
 * handler and client state listener, and hands most work to ExpandedPlayerViewModel.
 */
class ExpandedPlayerActivity : DrawerBaseActivity(), YouTubePlayerListener,
    ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener, View.OnClickListener, SollavoClient.StateListener {
    private lateinit var expandedViewModel: ExpandedPlayerViewModel
    private lateinit var playerContainer: MiniPlayerView
    private lateinit var showDetailsHeroView: HeroViewV2
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private var isMainScreen = false
    private var forceClosed = false
    private lateinit var youtubePlayer: YouTubePlayerView
    override fun getDrawerItemType(): PageModel.Type {
        return PageModel.Type.FULLPLAYERHOME
    }

    override fun getNavigationResId(): Int {
        // RTL locales get the forward arrow, because the back direction is mirrored.
        return if (LocaleUtils.getInstance().isRtlLocale) {
            R.drawable.ic_player_arrow_forward
        } else {
            R.drawable.ic_player_arrow_black
        }
    }

    override fun isMainScreen(): Boolean {
        Logger.logD("ExpandedPlayerActivity : Is main screen: $isMainScreen")
        return isMainScreen
    }

    override fun isFloatingPage(): Boolean {
        var isFloatingPage = false
        // If client features have not loaded yet, the page is treated as not floating.
        if (SollavoDataStore.getInstance().clientFeatures != null) {
            val pageModel = SollavoDataStore.getInstance().clientFeatures
                .getPageModel(drawerItemType)
            isFloatingPage = pageModel != null && pageModel.isFloatingAd
        }
        return isFloatingPage
    }

    override fun getPageSourceValue(): String {
        val source = intent.getStringExtra("source")
        // When the extra is absent, this returns the four-letter text "null", so callers never
        // receive a null value.
        return source ?: "null"
    }

    override fun getTip(): String {
        return expandedViewModel.tip
    }

    override fun isPlaying(): Boolean {
        return expandedViewModel.playingVideo()
    }

    override fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        return expandedViewModel.isCommandAvailable(command)
    }

    override fun notifiedModelFetched(notificationName: String?, model: Any?) {
        Logger.logD("ExpandedPlayerActivity : new model fetched with notification name: $notificationName")
        super.notifiedModelFetched(notificationName, model)
        expandedViewModel.onModelFetched(notificationName, model)
    }

    /**
     * A failed fetch is only logged. The view model is not told about it.
     */
    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("ExpandedPlayerActivity : notifyModelFetchedFailed()")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.player_status_bar_color)
        forceClosed = false
        setContentView(R.layout.expanded_player_activity)
        initUI()
        setupUI()
        inflateMiniPlayer()
        // expandedViewModel is assigned here. Until then any override that reads it would throw
        // UninitializedPropertyAccessException.
        setupPlayerViewModel(savedInstanceState)
        setupObservers()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.logD("ExpandedPlayerActivity : On new Intent triggered")
        // A close request only finishes the screen and marks it force-closed. Otherwise the intent
        // reloads content into the existing view model, or builds one if it was never set up.
        // Reading the lateinit field before it is set would throw.
        if (intent.getBooleanExtra("com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY", false)) {
            forceClosed = true
            finish()
        } else if (this::expandedViewModel.isInitialized) {
            setupRepository(intent, true, null)
        } else {
            setupPlayerViewModel(null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Logger.logD("ExpandedPlayerActivity : On create options menu.")
        // With casting enabled, the cast menu is inflated and shown. Otherwise the base class
        // decides.
        return if (SollavoDataStore.getInstance().isChromecastEnabled) {
            menuInflater.inflate(R.menu.settings_cast_menu, menu)
            setupCastButtonColor(menu)
            true
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            Logger.logD("ExpandedPlayerActivity : home button pressed:")
            // On the full player home page, the home button opens the drawer. On a plain player it
            // closes the screen.
            if (expandedViewModel.isFullPlayerHome) {
                openDrawer()
                Logger.logD("ExpandedPlayerActivity : It's a full player. Open Drawer")
            } else {
                closeExpandedPlayer()
                Logger.logD("ExpandedPlayerActivity : It's a simple player. close it.")
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun gameUrlCLicked() {
        var stationId = SollavoDataStore.getInstance().currentStationId
        // The full radio app reads the click URL from the shared "global_pages" entry instead of
        // the station that is currently playing.
        if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
            stationId = "global_pages"
        }
        val features = SollavoDataStore.getInstance().clientFeatures
        var link: String? = null
        if (features != null) {
            val station = features.getStation(stationId)
            if (station != null) {
                link = station.radioClickUrl()
            }
        }
        val title = LocaleUtils.getInstance().getString(R.string.player_click_url)
        if (link != null) {
            // The client id is appended with no separator, so the stored link must already end
            // where the id belongs. Nothing opens when features, the station or its URL is
            // missing.
            val fullUrl = link + SollavoDataStore.getInstance().getClientModel(false).clientId
            startActivity(WebActivity.getWebActivityIntent(this, fullUrl, title, false, false, false))
        }
    }

    /**
     * Back always closes the player through closeExpandedPlayer and never reaches the base back
     * handling.
     */
    public override fun onBackPressed() {
        Logger.logD("ExpandedPlayerActivity : On back pressed. Close player")
        closeExpandedPlayer()
    }

    /**
     * Audio playback keeps the base class seek behaviour. Only the video player seeks through the
     * view model. The three handlers below follow the same rule.
     */
    override fun onBackwardTapped() {
        Log.d("ExpandedPlayerActivity", "On Backward button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped()
        } else {
            expandedViewModel.onBackwardTapped()
        }
    }

    override fun onForwardTapped() {
        Log.d("ExpandedPlayerActivity", "On Forward button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped()
        } else {
            expandedViewModel.onForwardTapped()
        }
    }

    override fun onBackwardTapped30() {
        Log.d("ExpandedPlayerActivity", "On Backward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped30()
        } else {
            expandedViewModel.onBackwardTapped30()
        }
    }

    override fun onForwardTapped30() {
        Log.d("ExpandedPlayerActivity", "On Forward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped30()
        } else {
            expandedViewModel.onForwardTapped30()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.likeAction -> {
                Logger.logD("ExpandedPlayerActivity : On LIKE button pressed")
                expandedViewModel.onLikeActionClick()
            }

            R.id.dislikeAction -> {
                Logger.logD("ExpandedPlayerActivity : on DISLIKE button pressed")
                expandedViewModel.onDislikeActionClick()
            }

            R.id.playlist -> {
                Logger.logD("ExpandedPlayerActivity : on PLAYLIST button pressed")
                AnalyticsHelper.fullPlayerBottomSheetOpened()
                // Any state other than collapsed, including dragging or settling, collapses the
                // sheet.
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    Logger.logD("ExpandedPlayerActivity: on bottom sheet pressed. Open it")
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                } else {
                    Logger.logD("ExpandedPlayerActivity: on bottom sheet pressed. Close it")
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }

            R.id.moreActions -> {
                Logger.logD("ExpandedPlayerActivity : On MORE OPTIONS button pressed")
                expandedViewModel.onMoreActionClick()
            }

            R.id.favoriteStationActions -> {
                Logger.logD("ExpandedPlayerActivity : On FAVORITES STATION button pressed")
                expandedViewModel.onFavoritesActionClick()
            }
        }
    }

    // YouTubePlayerListener
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        Logger.logD("ExpandedPlayerActivity: Video current time changed: $second")
        expandedViewModel.setVideoCurrentPosition(second)
    }

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        Logger.logD("ExpandedPlayerActivity : YouTube player. On Error loading content. Try to open in WebView")
        expandedViewModel.onError(error)
        Toast.makeText(
            this, LocaleUtils.getInstance()
                .getString(R.string.redirect_to_webview), Toast.LENGTH_SHORT
        ).show()
        // The toast is shown for every error, but only errors other than VIDEO_NOT_FOUND fall back
        // to the web page.
        if (error != PlayerConstants.PlayerError.VIDEO_NOT_FOUND) {
            openVideoInWeb()
        }
    }

    override fun onDescriptionCreated() {
        Logger.logD("ExpandedPlayerActivity: on description created")
    }

    override fun onDestroy() {
        // The view model is torn down before the YouTube player is released.
        super.onDestroy()
        expandedViewModel.onDestroy()
        youtubePlayer.release()
    }

    override fun onPause() {
        super.onPause()
        Logger.logD("ExpandedPlayerActivity: ExpandedPlayerActivity lifecycle. onPause called")
        stopObservingDownloadNotifications()
        // Ad requests are blocked while the screen is paused.
        showDetailsHeroView.setAllowAdRequest(false)
        expandedViewModel.onPause()
    }

    override fun onMiniPLayerCreated() {
        Logger.logD("ExpandedPlayerActivity: on player created. Setup expanded player ")
        val player = miniPlayerView
        // The playback state is read when the mini player is ready, so the view model starts from
        // the current state.
        val playbackState = PlaybackServiceHelper.getPlaybackState()
        expandedViewModel.setCurrentPlayer(player, playerContainer, playbackState)
        setupExpandedPlayer()
    }
}
