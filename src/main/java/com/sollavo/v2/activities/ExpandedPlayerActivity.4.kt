package com.sollavo.v2.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.HtmlConverterHelper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.MenuFragmentDialog
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class ExpandedPlayerActivity : DrawerBaseActivity(),
    YouTubePlayerListener,
    ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener,
    View.OnClickListener, SollavoClient.StateListener {

    private lateinit var youtubePlayer: YouTubePlayerView
    private lateinit var showDetailsHeroView: HeroViewV2
    private lateinit var descriptionTitle: TextView
    private lateinit var descriptionSubtitle: TextView
    private lateinit var descriptionText: TextView
    private lateinit var descriptionTime: TextView
    private lateinit var descriptionTimeImg: ImageView
    private lateinit var playerPlaylistButton: LinearLayout
    private lateinit var playerItemsList: RecyclerView
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var expandedViewModel: ExpandedPlayerViewModel
    private lateinit var playerLikeButton: LinearLayout
    private lateinit var playerDislikeButton: LinearLayout
    private lateinit var likeAction: ImageView
    private lateinit var dislikeAction: ImageView
    private lateinit var favoriteStationActions: ImageView
    private lateinit var playerFavoritesStation: LinearLayout
    private var isMainScreen: Boolean = false
    /**
     * Set only when the view model asks the activity to finish.
     */
    private var forceClosed: Boolean = false
    /**
     * Created for each preroll dialog and cleared once its timer fires.
     */
    private var prerollAdView: WebView? = null
    private var prerollAdBuilder: AlertDialog.Builder? = null

    /**
     * Cleared elsewhere to stop auto-play after the current preroll. The preroll timer sets it
     * back to true after each use.
     */
    var shouldContinuePlayAfterPreroll = true
    private var actionsDialog: MenuFragmentDialog? = null

    /**
     * Suppressed because the video-player observer below can lock the activity to portrait.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun setupObservers() {
        Logger.logD("ExpandedPlayerActivity : Setup observers")

        expandedViewModel.showContentLiveData.observe(this@ExpandedPlayerActivity, Observer { showModel ->
            Logger.logD("ExpandedPlayerActivity : showModel livedata changed. New value is: $showModel")
            if (showModel != null) {
                showDetailsHeroView.setShow(showModel, LikeView.LikeViewState.FULL_PLAYER)
                Logger.logD("ExpandedPlayerActivity: setup player description")
                descriptionTitle.text = showModel.name
                descriptionSubtitle.text = ""

                descriptionTime.text = expandedViewModel.getShowAddDate()

                // The time row is hidden when the show has no add date.
                if (TextUtils.isEmpty(descriptionTime.text)) {
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                }
                // description wins over summary. When both are null, the text is empty.
                val description = showModel.description ?: showModel.summary
                descriptionText.text = HtmlConverterHelper.convert(description ?: "")
            }
        })

        expandedViewModel.songLiveData.observe(this@ExpandedPlayerActivity, Observer { songModel ->
            Logger.logD("ExpandedPlayerActivity : songModel liedata changed. New value is $songModel")
            if (songModel != null) {
                showDetailsHeroView.setSong(songModel, LikeView.LikeViewState.FULL_PLAYER)
                descriptionTitle.text = songModel.title
                descriptionSubtitle.text = songModel.artist
                descriptionTime.visibility = View.GONE
                descriptionTimeImg.visibility = View.GONE
                descriptionText.text = HtmlConverterHelper.convert(songModel.summary ?: "")
            }
        })

        // Takes either model type. A SongModel fills the song layout, a ShowModel fills the show
        // layout, and any other value leaves the views unchanged.
        expandedViewModel.pageRefreshLiveData.observe(this@ExpandedPlayerActivity, Observer { playerModel ->
            Logger.logD("ExpandedPlayerActivity : pageRefres livedata changed.")
            if (playerModel is SongModel) {
                Logger.logD("ExpandedPlayerActivity : set SongModel to HeroView")
                showDetailsHeroView.setSong(playerModel, LikeView.LikeViewState.FULL_PLAYER)
                descriptionTitle.text = playerModel.title
                descriptionSubtitle.text = playerModel.artist
                descriptionTime.visibility = View.GONE
                descriptionTimeImg.visibility = View.GONE
                descriptionText.text = HtmlConverterHelper.convert(playerModel.summary ?: "")
            } else if (playerModel is ShowModel) {
                Logger.logD("ExpandedPlayerActivity : set ShowModel to HeroView")
                showDetailsHeroView.setShow(playerModel, LikeView.LikeViewState.FULL_PLAYER)
                descriptionTitle.text = playerModel.name
                descriptionSubtitle.text = ""

                descriptionTime.text = expandedViewModel.getShowAddDate()

                if (TextUtils.isEmpty(descriptionTime.text)) {
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                }

                // Same rule as the show observer: description wins over summary, and empty text
                // when both are null.
                val description = if (playerModel.description != null) playerModel.description else playerModel.summary
                descriptionText.text = HtmlConverterHelper.convert(description ?: "")
            }
        })

        // isMainScreen mirrors this value. On the main screen the drawer is unlocked, the GCM
        // check runs and the drawer icon follows dark mode. Otherwise the favorites button is
        // hidden and the drawer is locked.
        expandedViewModel.homePlayerLiveData.observe(this@ExpandedPlayerActivity, Observer { isFullPlayerHome: Boolean ->
            isMainScreen = isFullPlayerHome
            Logger.logD("ExpandedPlayerActivity : isFullPlayerHome livedata changed. Is full player home: $isFullPlayerHome")
            if (isMainScreen) {
                expandedViewModel.checkGCM()
                val icon = if (PreferenceSettings.getInstance().isDarkMode) R.drawable.ic_drawer else R.drawable.ic_drawer_black
                toolbar.setNavigationIcon(icon)
                Logger.logD("ExpandedPlayerActivity : Request favorites button visibility")
                expandedViewModel.requestFavoritesButtonVisibility()
                unlockDrawer()
            } else {
                playerFavoritesStation.visibility = View.GONE
                lockDrawer()
            }
        })

        // The favorites lookup runs only when the button is visible, so favoriteStationLiveData is
        // refreshed only for a visible button.
        expandedViewModel.favoriteVisibilityLiveData.observe(this@ExpandedPlayerActivity, Observer { isVisible ->
            playerFavoritesStation.visibility = if (isVisible) {
                expandedViewModel.checkStationInFavorites()
                View.VISIBLE
            } else
                View.GONE
        })

        // first tells whether the station is in favorites; second is the drawable resource for the
        // favorite icon. runOnUiThread runs at once when already on the main thread.
        expandedViewModel.favoriteStationLiveData.observe(this@ExpandedPlayerActivity, Observer { stationInFavoritesAndIcon ->
            Logger.logD("ExpandedPlayerActivity : Station in Favorites livedata changed: Station in favorites: {$stationInFavoritesAndIcon.first}")
            runOnUiThread {
                // In the full radio app, a result of "not in favorites" also removes the current
                // station from the favorites store before the icon is updated.
                if (!stationInFavoritesAndIcon.first) {
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
                        removeFromFavorites(SollavoDataStore.getInstance().stationModel)
                    }
                }

                favoriteStationActions.setImageResource(stationInFavoritesAndIcon.second)
            }
        })

        expandedViewModel.checkPlayerType().observe(this@ExpandedPlayerActivity, Observer({ playerType ->
            Logger.logD("ExpandedPlayerActivity : Player type livedata changed.")
            when (playerType) {
                MiniPlayerView.PlayerType.VIDEOPLAYER -> {
                    miniPlayerView.hideRoadioButton()
                    Logger.logD("ExpandedPlayerActivity : Current player type is VIDEOPLAYER")
                    showDetailsHeroView.visibility = View.GONE
                    // The hero view is hidden in video mode, so ad requests and its switch timer
                    // are stopped too.
                    showDetailsHeroView.setAllowAdRequest(false)
                    showDetailsHeroView.clearSwitchTimer()
                    playerLikeButton.visibility = View.GONE
                    playerDislikeButton.visibility = View.GONE
                    youtubePlayer.visibility = View.VISIBLE
                    playerPlaylistButton.visibility = View.VISIBLE
                    expandedViewModel.manageVideoPlayer()
                    Logger.logD("ExpandedPlayerActivity : create a video player view")
                    expandedViewModel.loadVideo()
                }
                MiniPlayerView.PlayerType.POSTPLAYER -> {
                    Logger.logD("ExpandedPlayerActivity : Current player type is POSTPLAYER")
                    showDetailsHeroView.setAllowAdRequest(true)
                    miniPlayerView.hideRoadioButton()
                    playerPlaylistButton.visibility = View.VISIBLE
                    youtubePlayer.visibility = View.GONE

                    observeDownloadNotifications()
                }
                MiniPlayerView.PlayerType.LIVEPLAYER -> {
                    Logger.logD("ExpandedPlayerActivity : Current player is LIVEPLAYER")
                    showDetailsHeroView.setAllowAdRequest(true)
                    playerPlaylistButton.visibility = View.GONE
                    youtubePlayer.visibility = View.GONE

                    // Offline, the live player shows no playlist or video and skips the
                    // full-player-home check. homePlayerLiveData then keeps its last value.
                    if (ConnectionListener.getInstance().checkConnection()) {
                        Logger.logD("ExpandedPlayerActivity : Current player is LIVEPLAYER. Check FullPlayerHome")
                        expandedViewModel.checkFullPlayerHome()
                    } else {
                        Logger.logD("ExpandedPlayerActivity : No Internet connection")
                    }
                }
            }
        }))

        expandedViewModel.videoTypeLD.observe(this@ExpandedPlayerActivity, VideoTypeObserver(this))

        expandedViewModel.videoPlayerLiveData.observe(this@ExpandedPlayerActivity, Observer { pair ->
            Logger.logD("ExpandedPlayerActivity : video player livedata changed. New value is: $pair")
            // The value is read by index. Slot 0 may hold a Boolean, and only false changes
            // anything: it locks the screen to portrait. Slot 1 must be a String, or the cast
            // throws ClassCastException.
            val state = pair[0]
            if (state is Boolean) {
                if (!state) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            val title = pair[1] as String
            setToolbarTitle(title)
        })

        expandedViewModel.downloadLiveData.observe(this@ExpandedPlayerActivity, DownloadObserver)

        expandedViewModel.playNowLiveData.observe(this@ExpandedPlayerActivity, Observer { playModelStateAndBoolean ->
            Logger.logD("ExpandedPlayerActivity : Play now livedata changed. New value is $playModelStateAndBoolean")
            // first is the go flag. second is passed to playNow. The mini player shows LOADING
            // before playback starts.
            if (playModelStateAndBoolean.first) {
                miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY")
                playNow(playModelStateAndBoolean.second)
            }
        })

        expandedViewModel.playShowLiveData.observe(this@ExpandedPlayerActivity, Observer<Boolean> { aBoolean ->
            Logger.logD("ExpandedPlayerActivity : Play show livedata changed. ")
            if (aBoolean) {
                PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY")
                miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                playShow()
            }
        })

        expandedViewModel.bufferingLiveData().observe(this@ExpandedPlayerActivity, Observer<Boolean> { aBoolean ->
            if (aBoolean) {
                runOnUiThread {
                    PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY")
                    miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                }
            }
        })

        expandedViewModel.prerollIntentLiveData.observe(this@ExpandedPlayerActivity, Observer { prerollMap ->
            Logger.logD("ExpandedPlayerActivity : preroll livedata changed. ")
            val image = prerollMap["image"].toString()
            val click = prerollMap["click"].toString()
            // time must be integer text, or toInt throws NumberFormatException.
            val time = prerollMap["time"].toString().toInt()
            // The intent is only built and stored here. The preroll image URL, click URL and
            // duration travel as extras.
            preRollIntent = Intent("com.sollavo.playback.STATE_CHANGED")
            preRollIntent.putExtra("IS_ADVERTISING_KEY", true)
            preRollIntent.putExtra("PREROLL_IMAGE_URL_KEY", image)
            preRollIntent.putExtra("PREROLL_CLICK_URL_KEY", click)
            preRollIntent.putExtra("PREROLL_DURATION_KEY", time)
        })

        expandedViewModel.prerollDialogLiveData.observe(this@ExpandedPlayerActivity, Observer { prerollMap ->
            Logger.logD("ExpandedPlayerActivity : Preroll dialog livedata changed.")
            val url = prerollMap["frameUrl"].toString()
            // time is the preroll length in seconds and must be stored as an Int, or the cast
            // throws.
            val time = prerollMap["time"] as Int
            Logger.logD("ExpandedPlayerActivity : Create a new preroll dialog")
            prerollAdBuilder = AlertDialog.Builder(this@ExpandedPlayerActivity, R.style.SimpleDialogTheme)
            prerollAdBuilder?.setCancelable(false)
            // The dialog cannot be cancelled, so Back first steps back through the WebView's
            // history. When there is no history the key is not consumed, and the dialog stays
            // open.
            prerollAdBuilder?.setOnKeyListener(DialogInterface.OnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    if (prerollAdView?.canGoBack()!!) {
                        prerollAdView?.goBack()
                        return@OnKeyListener true
                    }
                }
                false
            })
            Logger.logD("ExpandedPlayerActivity : Create preroll WebView")
            prerollAdView = WebView(this@ExpandedPlayerActivity)
            prerollAdView?.webViewClient = PrerollWebViewClient(this@ExpandedPlayerActivity)
            prerollAdView?.loadUrl(url)
            prerollAdBuilder?.setView(prerollAdView)

            // The dialog is shown only while the activity is live. Otherwise the builder and
            // WebView are still created, but no dialog appears and no timer is posted, so playback
            // is not resumed from here.
            if (GcmRegisterUtils.checkForLiveActivity(this@ExpandedPlayerActivity)) {
                Logger.logD("ExpandedPlayerActivity : App in foreground. Show preroll dialog")
                val dialog = prerollAdBuilder?.show()
                val handler = Handler(Looper.getMainLooper())

                // Once time seconds pass (for example 15 gives 15000 ms), the dialog closes and
                // playback resumes, unless shouldContinuePlayAfterPreroll was cleared. The flag is
                // then set back to true, so clearing it skips only the current preroll.
                handler.postDelayed({
                    dialog?.dismiss()

                    if (shouldContinuePlayAfterPreroll)
                        playNow(null)
                    shouldContinuePlayAfterPreroll = true
                    prerollAdView = null
                }, (time * 1000).toLong())

            }
        })

        expandedViewModel.soundCloudLiveData.observe(this@ExpandedPlayerActivity, Observer<String> { s ->
            Logger.logD("ExpandedPlayerActivity : SoundCloud live data changed. Open SC link: $s")
            openSCLink(s)
        })

        expandedViewModel.onPlayLiveData.observe(this@ExpandedPlayerActivity, Observer { onPlayMap ->
            Logger.logD("ExpandedPlayerActivity : on Play livedata changed")
            // The map is keyed "show", "isDeepLink" and "preroll". show and preroll may be absent.
            // A missing or null isDeepLink throws NullPointerException at the !! below.
            val showModel = onPlayMap?.get("show") as ShowModel?
            val isDeepLink = onPlayMap?.get("isDeepLink") as Boolean?
            val prerollModel = onPlayMap?.get("preroll") as PrerollModel?
            play(showModel, isDeepLink!!, prerollModel)
        })

        expandedViewModel.startLiveData.observe(this@ExpandedPlayerActivity, Observer { isStart ->
            Logger.logD("ExpandedPlayerActivity : Start livedata changed. ")
            if (isStart) {
                // The list gets its vertical layout manager only when start is true. Before that
                // the RecyclerView has no layout manager.
                val mLayoutManager = LinearLayoutManager(this@ExpandedPlayerActivity, RecyclerView.VERTICAL, false)
                playerItemsList.layoutManager = mLayoutManager
            }
        })

        expandedViewModel.checkIsPlayable().observe(this@ExpandedPlayerActivity, Observer<Boolean> { isPlayable ->
            Logger.logD("ExpandedPlayerActivity : isPlayable livedata changed. isPlayable: $isPlayable")
            if (!isPlayable) {
                playerPlaylistButton.visibility = View.GONE
            }
        })

        // A null adapter means there is nothing to list, so the playlist button is hidden.
        expandedViewModel.genericLiveData.observe(this@ExpandedPlayerActivity, Observer<GenericListAdapter?> { genericListAdapter ->
            Logger.logD("ExpandedPlayerActivity : GenericListAdapter livedata changed.")
            if (genericListAdapter != null) {
                playerPlaylistButton.visibility = View.VISIBLE
                playerItemsList.adapter = genericListAdapter
            } else {
                playerPlaylistButton.visibility = View.GONE
            }
        })

        // forceClosed is set before finish so later lifecycle code can tell a forced close from a
        // normal one.
        expandedViewModel.shouldFinishLiveData().observe(this@ExpandedPlayerActivity, Observer { showIsNullOrForceClose ->
            if (showIsNullOrForceClose) {
                Log.e("ExpandedPlayerActivity", "onCreate. Show is null or force close. Closing activity.")
                forceClosed = true
                finish()
            }
        })

        expandedViewModel.downloadStateLiveData.observe(this@ExpandedPlayerActivity, Observer<Int> { integer ->
            Logger.logD("ExpandedPlayerActivity : Download state livedata changed. ")
            // States 1 and 2 need no UI. State 3 shows a toast only when an error message exists.
            // Any other value is ignored.
            when (integer) {
                1, 2 -> {
                }
                3 -> if (expandedViewModel.getDownloadErrorMessage() != null) {
                    Toast.makeText(this@ExpandedPlayerActivity, expandedViewModel.getDownloadErrorMessage(), Toast.LENGTH_LONG).show()
                }
            }
        })

        expandedViewModel.postClickLiveData().observe(this@ExpandedPlayerActivity, Observer { isSubscribedAndPostModel ->
            Logger.logD("ExpandedPlayerActivity : on Post from bottom sheet pressed. Is subscribed ti listen it: " + isSubscribedAndPostModel.second.toString())

            // Post clicks are ignored in video mode, but the bottom sheet is collapsed in every
            // case.
            if (!expandedViewModel.isVideoPlayer()) {
                // second tells whether the user is subscribed. Only subscribers get the post
                // played; others see a warning dialog.
                if (isSubscribedAndPostModel.second) {
                    playNextShow(isSubscribedAndPostModel.first, true)
                } else {
                    Logger.logD("ExpandedPlayerActivity : User not subscribed. Show warning dialog")
                    AlertDialog
                            .Builder(this@ExpandedPlayerActivity, R.style.SimpleDialogTheme)
                            .setTitle(LocaleUtils.getInstance().getString(R.string.subscription_dialog_title))
                            .setMessage(LocaleUtils.getInstance().getString(R.string.subscription_dialog_message))
                            .setPositiveButton(LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button)) { dialog, _ -> dialog.dismiss() }
                            .show()
                }
            }
            Logger.logD("ExpandedPlayerActivity : hide bottom sheet after selecting an item")
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        })

        expandedViewModel.podcastResultLiveData().observe(this@ExpandedPlayerActivity, Observer<String> { s ->
            Logger.logD("ExpandedPlayerActivity : podcast result livedata changed")
            val podcastSearchResultIntent = Intent(this@ExpandedPlayerActivity, PodcastsResultActivity::class.java)

            podcastSearchResultIntent.putExtra("title", s)
            startActivity(podcastSearchResultIntent)
        })

        expandedViewModel.toastLiveData().observe(this@ExpandedPlayerActivity, Observer<String> { s ->
            Logger.logD("ExpandedPlayerActivity : Toast livedata changed. Display new Toast with message: $s")
            // The payload is only logged. The toast always shows the fixed voice-command error
            // text.
            Toast.makeText(this@ExpandedPlayerActivity, LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show()
        })

        expandedViewModel.likeStateLiveData().observe(this@ExpandedPlayerActivity, Observer { pair ->
                if (pair != null) {
                    // UNLIKE and UNDISLIKE clear both buttons, like IDLE. Any other rating leaves
                    // them as they are.
                    when (pair.first) {
                        Rating.IDLE, Rating.UNLIKE, Rating.UNDISLIKE -> {
                            likeAction.isSelected = false
                            dislikeAction.isSelected = false
                        }
                        Rating.LIKE -> {
                            likeAction.isSelected = true
                            dislikeAction.isSelected = false
                        }
                        Rating.DISLIKE -> {
                            likeAction.isSelected = false
                            dislikeAction.isSelected = true
                        }
                        else -> {
                        }
                    }

                    // second is a string resource id. A value of zero or less means no toast.
                    if (pair.second > 0) {
                        Toast.makeText(this@ExpandedPlayerActivity, LocaleUtils.getInstance().getString(pair.second), Toast.LENGTH_SHORT).show()
                    }
                }
            })

        expandedViewModel.menuLiveData().observe(this@ExpandedPlayerActivity, Observer<Menu> { menu ->
            actionsDialog?.attachMenu(menu)
            // Any dialog already added under the same tag is removed first, so only one actions
            // dialog is ever attached. commitAllowingStateLoss lets the removal go through even
            // after the state has been saved.
            val fragmentByTag = supportFragmentManager.findFragmentByTag("actions_dialog")
            if (fragmentByTag != null) {
                supportFragmentManager.beginTransaction()
                        .remove(fragmentByTag)
                        .commitAllowingStateLoss()
            }
            // With no actionsDialog set, the menu is dropped and nothing is shown.
            actionsDialog?.show(supportFragmentManager, "actions_dialog")
        })

        expandedViewModel.reminderLiveData.observe(this@ExpandedPlayerActivity, Observer<Boolean> { creatingReminder ->
            runOnUiThread {
                // false opens the add-reminder dialog and true opens the remove dialog. Each logs
                // its own analytics action.
                if (!creatingReminder) {
                    Logger.logD("ExpandedPlayerActivity: on add reminder button pressed")
                    addReminderDialog()
                    AnalyticsHelper.fullPlayerActionClick("add_reminder")
                } else {
                    Logger.logD("ExpandedPlayerActivity: on remove reminder button pressed")
                    removeReminderDialog()
                    AnalyticsHelper.fullPlayerActionClick("remove_reminder")
                }
            }
        })

        // Every state other than LOADED, including null, leads to recovery. The full radio app
        // reconfigures stations; other builds restart the client.
        expandedViewModel.nobeClientLiveData.observe(this@ExpandedPlayerActivity, Observer<SollavoClient.ClientState> { state: SollavoClient.ClientState? ->
            if (state == SollavoClient.ClientState.LOADED) {
                Logger.logD("ExpandedPlayerActivity: can continue to load content")
                continueLoadContent()
            } else {
                Logger.logD("ExpandedPlayerActivity: cannot continue to load player ")
                if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
                    configureStations(this@ExpandedPlayerActivity)
                } else {
                    SollavoClient.start(this)
                }
            }
        })
    }

    
}
