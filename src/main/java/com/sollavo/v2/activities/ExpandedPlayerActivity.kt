/*
 * Hosts the full-screen player. onCreate binds the views and inflates the two pager pages, one for
 * player controls and one for the description. It then builds an ExpandedPlayerViewModel over a
 * repository and subscribes to its LiveData streams, which drive nearly every UI change. User
 * taps, YouTube player callbacks and lifecycle events are passed back into the view model;
 * transport controls go to the view model in video mode and to the base activity otherwise. Setup
 * that depends on client data (pager adapter, bottom sheet, hero view, click listeners) waits
 * until the client-state stream reports LOADED.
 */
package com.sollavo.v2.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.enums.VideoType
import com.sollavo.v2.fragments.MenuFragmentDialog
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import android.content.IntentFilter
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import com.sollavo.core.clients.ShowsDownloadManager
import android.annotation.SuppressLint
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.sollavo.v2.common.PreferenceSettings
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.HtmlConverterHelper
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.view.LikeView
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.SpeedPlayerType
import com.sollavo.v2.adapter.SpeedListAdapter2
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import android.view.WindowManager
import com.sollavo.core.models.PageModel
import com.sollavo.v2.utils.SpeechToTextUtil
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.sollavo.core.utils.DateHelper
import com.sollavo.v2.utils.ImageUtils
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Expanded player screen that listens to YouTube player, adapter view-creation, click and
 * SollavoClient state events.
 */
open class ExpandedPlayerActivity : DrawerBaseActivity(),
  YouTubePlayerListener,
  ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener,
  View.OnClickListener, SollavoClient.StateListener {

  /**
   * Keys under which callers put extras for this screen. Only CLOSE_OPENED_KEY is read directly in
   * this class, in onNewIntent; the others travel inside the intent handed to
   * expandedViewModel.setup.
   */
  companion object {
    private const val TAG = "ExpandedPlayerActivity"
    const val AUTOPLAY = "com.sollavo.activities.expanded.AUTOPLAY"
    const val SHAREDNAME_KEY = "com.sollavo.activities.expanded.SHAREDNAME"
    const val SHOW_MODEL_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY"
    const val ENDLESS_KEY = "com.sollavo.activities.expanded.ENDLESS"
    const val AS_HOME_KEY = "com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME"
    const val USER_LOGGEDIN_KEY = "com.sollavo.activities.expanded.USER_LOGGEDIN_KEY"
    const val USER_SUBSCRIBED_KEY = "com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY"
    const val PLAYED_POST_SHOW = "com.sollavo.activities.expanded.PLAYED_POST_SHOW"
    const val ISPLAYABLE = "com.sollavo.activities.expanded.ISPLAYABLE"
    const val CLOSE_OPENED_KEY = "com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY"
    /**
     * The value contains a space, so callers should use this constant rather than retyping the
     * string.
     */
    const val ADD_DATE_KEY = "com.sollavo.activities.expanded.ADD DATE"
    const val AUTOOPENPLAYER = "com.sollavo.activities.expanded.AUTOOPENPLAYER"
    const val FROM_DEEP_LINK = "com.sollavo.activities.expanded.FROMDEEPLINK"

    /**
     * Method that returns intent to launch ExpandedPlayerActivity with video
     * @param context - reference to activity
     * @param url - video URL
     * @param title - title of video
     * @param summary - summarized description of video
     * @param allowsLandscape - is landscape orientation allowed
     * @param showMenuButton - is MenuFragmentDialog button available
     * @param enableBanners - are banners for video enabled
     */
    @JvmStatic
    fun getVideoIntent(context: Context, url: String, title: String?,
                       summary: String?, allowsLandscape: Boolean,
                       showMenuButton: Boolean, enableBanners: Boolean): Intent {
      // The extras layout for video launches is defined by ExpandedPlayerViewModel.getVideoIntent;
      // @JvmStatic keeps this entry point callable as a static method from Java.
      return ExpandedPlayerViewModel.getVideoIntent(context, url, title,
        summary, allowsLandscape, showMenuButton, enableBanners)
    }

        /**
         * Dialog-button callback that asks the view model to drop the reminder and confirms it
         * with a short localized toast. It does not dismiss the dialog itself, because an
         * AlertDialog button already dismisses its dialog after the click.
         */
        private fun removeReminderConfirmed(
            activity: ExpandedPlayerActivity,
            dialogInterface: DialogInterface,
            which: Int
        ) {
            activity.expandedViewModel.removeReminder()
            Toast.makeText(
                activity, LocaleUtils.getInstance()
                    .getString(R.string.reminder_removed_toast), Toast.LENGTH_SHORT
            ).show()
        }

        private fun removeReminderCancelled(dialogInterface: DialogInterface, which: Int) {
            dialogInterface.dismiss()
        }
  }

  /**
   * Created in setupPlayerViewModel, from onCreate or from onNewIntent when still uninitialised.
   * Every lifecycle override dereferences it, so it must exist before onStart.
   */
  private lateinit var expandedViewModel: ExpandedPlayerViewModel
  /**
   * Collapsed player in the activity layout. The bottom-sheet slide callback drives its alpha, and
   * onResume gives it the station name, a dropdown icon and the expanded mini player's callback.
   */
  private lateinit var playerContainer: MiniPlayerView
  private lateinit var listParent: CoordinatorLayout
  private lateinit var dropdownImage: ImageView
  private lateinit var moreActions: ImageView
  private lateinit var likeAction: ImageView
  private lateinit var dislikeAction: ImageView
  private lateinit var favoriteStationActions: ImageView
  private lateinit var playlist: ImageView
  private lateinit var playerPlaylistButton: LinearLayout
  private lateinit var playerMoreButton: LinearLayout
  private lateinit var playerLikeButton: LinearLayout
  private lateinit var playerDislikeButton: LinearLayout
  private lateinit var playerFavoritesStation: LinearLayout
  private lateinit var toolbarContainer: FrameLayout
  /**
   * Assigned only in the bottomSheetExists branch of setupBottomSheet. The playlist click, the
   * post-click observer and onPlayerImagePressed read it, so they require that branch to have run
   * first.
   */
  private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
  private lateinit var bottomSheet: LinearLayout
  private lateinit var playerItemsList: RecyclerView
  private lateinit var popupStationName: TextView
  private lateinit var playerControlsPager: ViewPager
  /**
   * Both views are inflated without a parent in inflateMiniPlayer and handed to
   * ExpandedPlayerAdapter as pager pages. The control and description fields are looked up inside
   * them, not in the activity layout.
   */
  private lateinit var inflatedPlayerDescriptionView: View
  private lateinit var inflatedPlayerView: View
  private lateinit var youtubePlayer: YouTubePlayerView
  private lateinit var showDetailsHeroView: HeroViewV2
  private lateinit var descriptionTitle: TextView
  private lateinit var descriptionSubtitle: TextView
  private lateinit var descriptionDuration: TextView
  private lateinit var descriptionTime: TextView
  private lateinit var descriptionText: TextView
  private lateinit var descriptionDurationImg: ImageView
  private lateinit var descriptionTimeImg: ImageView
  private lateinit var playerSwitchIndicator: TabLayout
  /**
   * WebView inside the current preroll dialog. A new one is created for each preroll emission, and
   * it is set back to null when that dialog's timer fires.
   */
  private var prerollAdView: WebView? = null
  private var prerollAdBuilder: AlertDialog.Builder? = null
  /**
   * Null until the first post-player setup, and again after onPause unregisters it.
   */
  private var _downloadManagerBroadcastReceiver: BroadcastReceiver? = null
  private lateinit var youtubeContainer: LinearLayout
  private lateinit var pagerAdapter: ExpandedPlayerAdapter
  /**
   * Menu sheet created in setupMainComponents. It stays null until the client has loaded, so every
   * use goes through a safe call.
   */
  private var actionsDialog: MenuFragmentDialog? = null
  /**
   * Set to true when the activity finishes itself because of invalid data or CLOSE_OPENED_KEY.
   * onStop then skips handleShowOnExit.
   */
  private var forceClosed = false
  /**
   * Mirrors homePlayerLiveData. It selects the drawer icon and drawer lock, and isMainScreen()
   * returns it.
   */
  private var isMainScreen = false
  
  @JvmField
  var shouldContinuePlayAfterPreroll = true

  /**
   * Asks the user to confirm adding a reminder. On confirm, addReminder() returning false means no
   * show was found and a "not found" toast appears. Returning true shows the "added" toast and
   * then calls reminderAdded().
   */
  private fun addReminderDialog() {
    Logger.logD("ExpandedPlayerActivity: Display reminder dialog to user")
    val builder = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
    val localeUtils = LocaleUtils.getInstance()
    builder.apply {
      setTitle(localeUtils.getString(R.string.add_reminder_dialog_title))
      setMessage(localeUtils.getString(R.string.add_reminder_dialog_message))
      setPositiveButton(localeUtils.getString(R.string.dialog_positive_button)) { _, _ ->
        if (!expandedViewModel.addReminder()) {
          Logger.logD("ExpandedPlayerActivity: Cannot find any show for reminding")
          Toast.makeText(this@ExpandedPlayerActivity,
            localeUtils.getString(R.string.reminder_not_found_toast), Toast.LENGTH_SHORT).show()
        } else {
          Toast.makeText(this@ExpandedPlayerActivity,
            localeUtils.getString(R.string.reminder_added_toast), Toast.LENGTH_SHORT).show()
          expandedViewModel.reminderAdded()
        }
      }
      setNegativeButton(localeUtils.getString(R.string.button_cancel_alarm_title)) { dialog, _ ->
        dialog.dismiss()
      }
    }
    // A dialog is shown only while checkForLiveActivity reports this activity as live; otherwise
    // the builder is dropped and nothing appears. The same guard protects every dialog in this
    // class.
    if (GcmRegisterUtils.checkForLiveActivity(this)) {
      builder.show()
    }
  }

  /**
   * Button handler that calls the base-class close only for the positive button; other buttons
   * just dismiss. The dialog argument is force-unwrapped, so it must not be null.
   */
  private fun onCloseExpandedPlayerClick(activity: ExpandedPlayerActivity, dialog: DialogInterface?, which: Int) {
    when (which) {
      DialogInterface.BUTTON_POSITIVE -> {
        activity.closeExpandedPlayerSuper()
      }

      else -> {}
    }
    dialog!!.dismiss()
  }

  /**
   * Gives a handler outside the override a way to call the base-class close directly, skipping the
   * download warning in this class's closeExpandedPlayer.
   */
  private fun closeExpandedPlayerSuper() = super.closeExpandedPlayer()

  /**
   * Switches the hero view to a plain image with no blur and no show info. invalidate then asks
   * for a redraw with those settings.
   */
  private fun configureHeroView() {
    Logger.logD("ExpandedPlayerActivity : Configure expanded player HeroView")
    showDetailsHeroView.setBlurBackground(false)
    showDetailsHeroView.setShowInfoVisibility(false)
    showDetailsHeroView.configureHeroImage()
    showDetailsHeroView.invalidate()
  }

  /**
   * Runs every time the client-state stream emits LOADED, so it can run more than once. Order
   * matters: setupMainComponents creates the pager and menu dialog, and setupBottomSheet assigns
   * bottomSheetBehavior, which later handlers read. setupButtonsPress wires the icons that
   * inflateMiniPlayer bound earlier.
   */
  private fun continueLoadContent() {
    setupMainComponents()
    setupBottomSheet()
    configureHeroView()
    setupButtonsPress()
    setupBottomSheetForVideo()
  }

  /**
   * Builds IFrame options for a player that autoplays, shows no controls, cannot go fullscreen,
   * loads captions and hides annotations (ivLoadPolicy 3). It then initialises the YouTube view
   * with this activity as listener. Video and Unknown both go straight to initialisation.
   */
  fun handleYoutubeType(videoType: VideoType) {
    Logger.logD("ExpandedPlayerActivity: Received " + videoType + " video type. Initialise YouTubePlayerView")
    val builder = IFramePlayerOptions.Builder()
        .autoplay(1)
        .controls(0)
        .fullscreen(0)
        .rel(0)
        .ivLoadPolicy(3)
        .ccLoadPolicy(1)
        .modestBranding(1)
        .origin("https://www1.nobexpartners.com/")
        .mute(0)
    when(videoType) {
      is VideoType.Video -> {}
      is VideoType.Playlist -> {
        builder.list(videoType.playlistId)
        builder.listType("playlist")
        Logger.logW("Playlists are not supported in current YouTube implementation")
        openVideoInWeb()
        return
      }
      VideoType.Unknown -> {}
    }
    val options = builder.build()
    youtubePlayer.initialize(this, options)
  }

    /**
     * Inflates both pager pages and binds every control and description view from them. It must
     * run before setupObservers and continueLoadContent, which write to these lateinit fields. It
     * also replaces miniPlayerView with the instance found in the inflated layout.
     */
    private fun inflateMiniPlayer(){
        Logger.logD("ExpandedPlayerActivity : Inflate an expanded player for View pager")
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflatedPlayerView = layoutInflater.inflate(R.layout.expanded_mini_player, null, false)
        inflatedPlayerDescriptionView = layoutInflater.inflate(R.layout.description_player_view, null, false)

        miniPlayerView = inflatedPlayerView.findViewById<MiniPlayerView>(R.id.miniPlayer)

        likeAction = inflatedPlayerView.findViewById(R.id.likeAction)
        dislikeAction = inflatedPlayerView.findViewById(R.id.dislikeAction)
        moreActions = inflatedPlayerView.findViewById(R.id.moreActions)
        favoriteStationActions = inflatedPlayerView.findViewById(R.id.favoriteStationActions)
        playlist = inflatedPlayerView.findViewById(R.id.playlist)
        playerPlaylistButton = inflatedPlayerView.findViewById(R.id.playerPlaylistButton)
        playerFavoritesStation = inflatedPlayerView.findViewById(R.id.playerFavoritesStation)
        playerLikeButton = inflatedPlayerView.findViewById(R.id.playerLikeButton)
        playerDislikeButton = inflatedPlayerView.findViewById(R.id.playerDislikeButton)
        playerMoreButton = inflatedPlayerView.findViewById(R.id.playerMoreButton)

        descriptionTitle = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutTitle)
        descriptionSubtitle = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutSubtitle)
        descriptionTime = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDate)
        descriptionDuration = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDuration)
        descriptionTimeImg = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDateImg)
        descriptionDurationImg = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDurationImg)
        descriptionText = inflatedPlayerDescriptionView.findViewById(R.id.playerAboutDescription)
        // LinkMovementMethod makes the links in the HTML-converted description tappable.
        descriptionText.movementMethod = LinkMovementMethod.getInstance()
        // Only the description text is right-aligned for right-to-left locales; the other fields
        // keep their layout gravity.
        if (LocaleUtils.getInstance().isRtlLocale()) {
            descriptionText.gravity = Gravity.RIGHT
        }
        setupPlayerButtons()
    }

    /**
     * Binds views that live directly in the activity layout, so it must run after setContentView.
     */
    private fun initUI() {
        showDetailsHeroView = findViewById(R.id.showDetailsHeroView)
        playerContainer = findViewById(R.id.player_container)
        bottomSheet = findViewById(R.id.bottom_sheet)
        listParent = findViewById(R.id.list_parent)
        toolbarContainer = findViewById(R.id.toolbar_container)
        dropdownImage = findViewById(R.id.dropdownImage)
        popupStationName = findViewById(R.id.popupStationName)

        playerSwitchIndicator = findViewById(R.id.playerSwitchIndicator)
        playerControlsPager = findViewById(R.id.playerControlsPager)

        playerItemsList = findViewById(R.id.player_items_list)
        youtubePlayer = findViewById(R.id.youtube_player_view)
    }

    /**
     * Creates the receiver on first use and registers it for the download status action. Each
     * matching broadcast is passed to handleDownloadStateChanged; the action check inside
     * onReceive ignores anything else.
     */
    private fun observeDownloadNotifications() {
        Logger.logD("ExpandedPlayerActivity : Observer download notifications ")

        if (_downloadManagerBroadcastReceiver == null) {
            _downloadManagerBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action
                    if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED == action) {
                        expandedViewModel.handleDownloadStateChanged(intent)
                    }
                }
            }
        }

        val intentFilter = IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED)
        registerReceiver(_downloadManagerBroadcastReceiver, intentFilter)
    }

    /**
     * videoUrl is a pair of (url, title). The activity finishes before the web screen starts, so
     * it is no longer on the back stack when the user leaves that page.
     */
    private fun openVideoInWeb() {
        val webUrl = expandedViewModel.videoUrl.first
        val title = expandedViewModel.videoUrl.second
        val intent = WebActivity.getWebActivityIntent(this, webUrl, title, false, false, false)
        finish()
        startActivity(intent, null, false, false, false)
    }

    /**
     * On confirm, the reminder is cleared both from stored preferences and from the manager. The
     * alarm flag on a client's state manager is then set to false.
     */
    private fun removeReminderDialog() {
        Logger.logD("ExpandedPlayerActivity: Hide reminder dialog")
        val builder = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
        builder.setTitle(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_title))
        builder.setMessage(LocaleUtils.getInstance().getString(R.string.remove_reminder_dialog_message))
        builder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.dialog_positive_button),
                DialogInterface.OnClickListener { _, _ ->
                    GcmRegisterUtils.removeReminderFromSp(this)
                    GcmRegisterUtils.removeReminderFromManager(this)

                    //Refresh data.
                    SollavoClient().getStateManager().setIsAlarmActive(false)
                })
        builder.setNegativeButton(LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title), DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        if (GcmRegisterUtils.checkForLiveActivity(this)) {
            builder.show()
        }
    }

    /**
     * If the view model reports a bottom sheet, the playlist button is shown and the slide offset
     * drives the collapsed player's alpha. For example, 0 when collapsed, 0.5 halfway and 1 when
     * fully expanded. Otherwise the whole list container and the playlist button are hidden, and
     * bottomSheetBehavior stays unassigned.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupBottomSheet() {
        Logger.logD("ExpandedPlayerActivity: Setup bottom sheet")
        if (expandedViewModel.bottomSheetExists()) {
            playerPlaylistButton.visibility = View.VISIBLE
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)

            // Fades the player as the bottom sheet slides
            bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {

                }

                override fun onSlide(view: View, slideOffset: Float) {
                    playerContainer.alpha = slideOffset
                }
            })
        } else {
            listParent.visibility = View.GONE
            playerPlaylistButton.visibility = View.GONE
        }
    }

    /**
     * On every global layout pass, in video mode only, the list container is sized to the mini
     * player height plus the playlist button height, e.g. 220 + 48 = 268 px. The inequality check
     * writes only when that sum has changed.
     */
    private fun setupBottomSheetForVideo() {
        Logger.logD("ExpandedPlayerActivity: setup Bottom sheet for video")
        val vto: ViewTreeObserver = getMiniPlayerView().viewTreeObserver
        vto.addOnGlobalLayoutListener {
            if (expandedViewModel.isVideoPlayer()) {
                if (listParent.layoutParams.height != (getMiniPlayerView().height +
                            playerPlaylistButton.height)
                ) {
                    listParent.layoutParams.height =
                        getMiniPlayerView().height + playerPlaylistButton.height
                }
            }
        }
    }

    /**
     * All five icons share onClick, which dispatches on view id, so any new icon needs a matching
     * case there.
     */
    private fun setupButtonsPress() {
        Logger.logD("ExpandedPlayerActivity : Setup button click listener")
        likeAction.setOnClickListener(this)
        dislikeAction.setOnClickListener(this)
        moreActions.setOnClickListener(this)
        favoriteStationActions.setOnClickListener(this)
        playlist.setOnClickListener(this)
    }

    /**
     * Adds the Cast route item to the menu and tints its remote indicator white in dark mode,
     * black otherwise. The indicator drawable comes from the MediaRouter theme's
     * externalRouteEnabledDrawable attribute. It is tinted, given the button's current drawable
     * state and set on the button. A null menu or a missing drawable leaves the default indicator.
     */
    private fun setupCastButtonColor(menu: Menu?) {
        menu?.let {
            val mediaRouteMenuItem: MenuItem = CastButtonFactory.setUpMediaRouteButton(
                this, menu,
                R.id.media_route_menu_item
            )

            val color = if (PreferenceSettings.getInstance().isDarkMode) ContextCompat.getColor(
                this,
                R.color.white
            ) else ContextCompat.getColor(this, R.color.black)
            // The cast item's action view must be a MediaRouteButton; any other view type fails
            // this cast.
            val button = mediaRouteMenuItem.actionView as MediaRouteButton

            val themedContext = ContextThemeWrapper(
                this,
                R.style.Theme_MediaRouter
            )

            val styledAttributes = themedContext.obtainStyledAttributes(
                null, androidx.mediarouter.R.styleable.MediaRouteButton,
                R.attr.mediaRouteButtonStyle, 0
            )

            val drawable =
                styledAttributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
            // The TypedArray is recycled as soon as the drawable has been read, as TypedArray
            // requires before the next obtain.
            styledAttributes.recycle()

            drawable?.let {
                DrawableCompat.setTint(drawable, color)
                drawable.setState(button.drawableState)
                button.setRemoteIndicatorDrawable(drawable)
            }

        }

    }

    /**
     * Called from onMiniPLayerCreated. It checks home mode, prepares the playlist and checks
     * autoplay, in that order.
     */
    private fun setupExpandedPlayer() {
        Log.d(TAG, "setup expanded player.")
        expandedViewModel.checkFullPlayerHome()
        expandedViewModel.setupPlaylist()
        expandedViewModel.checkForAutoPlay()
    }

    /**
     * When the view model asks for a description, the pager gets two pages (controls and
     * description) and the tab indicator is shown. Otherwise there is one page and the indicator
     * is hidden. setupWithViewPager builds tabs from the adapter's pages, so it runs after the
     * adapter is set. The hero view's like control is hidden because the pager page has its own
     * like buttons.
     */
    private fun setupMainComponents() {
        Logger.logD("ExpandedPlayerActivity : setup main components")
        pagerAdapter = if (expandedViewModel.shouldAttachDescription()) {
            playerSwitchIndicator.visibility = View.VISIBLE
            ExpandedPlayerAdapter(this, inflatedPlayerView, inflatedPlayerDescriptionView)
        } else {
            playerSwitchIndicator.visibility = View.GONE
            ExpandedPlayerAdapter(this, inflatedPlayerView)
        }

        playerControlsPager.adapter = pagerAdapter
        playerSwitchIndicator.setupWithViewPager(playerControlsPager)

        showDetailsHeroView.hideLikeView()
        actionsDialog = MenuFragmentDialog().apply {
            this.attachListener(this@ExpandedPlayerActivity)
        }
    }

    /**
     * Subscribes to every view-model stream with this activity as lifecycle owner, so callbacks
     * arrive only while the activity is started and stop at destroy. It must run after
     * inflateMiniPlayer and view-model creation, because observers write to those fields. The
     * client-state observer at the end starts continueLoadContent.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun setupObservers() {
        Logger.logD("ExpandedPlayerActivity : Setup observers")

        // Fills the hero view and description page for a show. The subtitle is cleared, and an
        // empty add date hides the date text and icon. No path in this class makes them visible
        // again. The description falls back to the summary, then to an empty string, before HTML
        // conversion.
        expandedViewModel.showContentLiveData.observe(this@ExpandedPlayerActivity, Observer { showModel ->
            Logger.logD("ExpandedPlayerActivity : showModel livedata changed. New value is: $showModel")
            if (showModel != null) {
                showDetailsHeroView.setShow(showModel, LikeView.LikeViewState.FULL_PLAYER)
                Logger.logD("ExpandedPlayerActivity: setup player description")
                descriptionTitle.text = showModel.name
                descriptionSubtitle.text = ""

                descriptionTime.text = expandedViewModel.getShowAddDate()

                if (TextUtils.isEmpty(descriptionTime.text)) {
                    descriptionTime.visibility = View.GONE
                    descriptionTimeImg.visibility = View.GONE
                }
                val description = showModel.description ?: showModel.summary
                descriptionText.text = HtmlConverterHelper.convert(description ?: "")
            }
        })

        // Songs show the artist as subtitle and have no date, so the date row is always hidden.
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

        // Repeats the show or song handling above, depending on the runtime type. A value of any
        // other type, or null, changes nothing.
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

                val description = if (playerModel.description != null) playerModel.description else playerModel.summary
                descriptionText.text = HtmlConverterHelper.convert(description ?: "")
            }
        })

        // As home screen: calls checkGCM, swaps the up arrow for a drawer icon matching dark or
        // light mode, requests favorites-button visibility and unlocks the drawer. Otherwise the
        // favorites button is hidden and the drawer locked, matching onOptionsItemSelected, which
        // opens the drawer only for the full-player home.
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

        // Showing the button also triggers checkStationInFavorites; hiding it does not.
        expandedViewModel.favoriteVisibilityLiveData.observe(this@ExpandedPlayerActivity, Observer { isVisible ->
            playerFavoritesStation.visibility = if (isVisible) {
                expandedViewModel.checkStationInFavorites()
                View.VISIBLE
            } else
                View.GONE
        })

        // The pair is (station is in favorites, icon resource). In the full radio app, a false
        // flag also removes the current station through removeFromFavorites before the icon is
        // updated.
        expandedViewModel.favoriteStationLiveData.observe(this@ExpandedPlayerActivity, Observer { stationInFavoritesAndIcon ->
            Logger.logD("ExpandedPlayerActivity : Station in Favorites livedata changed: Station in favorites: {$stationInFavoritesAndIcon.first}")
            runOnUiThread {
                if (!stationInFavoritesAndIcon.first) {
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
                        removeFromFavorites(SollavoDataStore.getInstance().stationModel)
                    }
                }

                favoriteStationActions.setImageResource(stationInFavoritesAndIcon.second)
            }
        })

        // VIDEOPLAYER hides the hero view, stops its ad requests and switch timer, and hides like
        // and dislike. It then shows the YouTube view and playlist button and has the view model
        // manage and load the video. POSTPLAYER allows ads, shows the playlist button, hides the
        // YouTube view and starts listening for download broadcasts. LIVEPLAYER hides both and
        // checks home mode again only when a connection exists; offline it only logs.
        expandedViewModel.checkPlayerType().observe(this@ExpandedPlayerActivity, Observer({ playerType ->
            Logger.logD("ExpandedPlayerActivity : Player type livedata changed.")
            when (playerType) {
                MiniPlayerView.PlayerType.VIDEOPLAYER -> {
                    miniPlayerView.hideRoadioButton()
                    Logger.logD("ExpandedPlayerActivity : Current player type is VIDEOPLAYER")
                    showDetailsHeroView.visibility = View.GONE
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

                    if (ConnectionListener.getInstance().checkConnection()) {
                        Logger.logD("ExpandedPlayerActivity : Current player is LIVEPLAYER. Check FullPlayerHome")
                        expandedViewModel.checkFullPlayerHome()
                    } else {
                        Logger.logD("ExpandedPlayerActivity : No Internet connection")
                    }
                }
            }
        }))

        // Video type changes go to a separate observer object that is given this activity.
        expandedViewModel.videoTypeLD.observe(this@ExpandedPlayerActivity, VideoTypeObserver(this))

        // videoParams is positional: index 0 is the landscape flag and index 1 the toolbar title.
        // Portrait is locked only when index 0 is the Boolean false; any non-Boolean leaves the
        // orientation as it is. Index 1 must be a String or the cast throws.
        expandedViewModel.videoPlayerLiveData.observe(this@ExpandedPlayerActivity, Observer { videoParams ->
            Logger.logD("ExpandedPlayerActivity : video player livedata changed. New value is: $videoParams")
            val landscapeAllowed = videoParams[0]
            if (landscapeAllowed is Boolean) {
                if (!landscapeAllowed) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
            val title = videoParams[1] as String
            setToolbarTitle(title)
        })

        expandedViewModel.downloadLiveData.observe(this@ExpandedPlayerActivity, DownloadObserver)

        // Pair of (should play, preroll argument). Only a true first value acts: the mini player
        // shows loading, PLAY is recorded as the last action, and the second value goes to
        // playNow.
        expandedViewModel.playNowLiveData.observe(this@ExpandedPlayerActivity, Observer { shouldPlayAndPreroll ->
            Logger.logD("ExpandedPlayerActivity : Play now livedata changed. New value is $shouldPlayAndPreroll")
            if (shouldPlayAndPreroll.first) {
                miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY")
                playNow(shouldPlayAndPreroll.second)
            }
        })

        // Same loading and last-action steps as the play-now path, then playShow starts the
        // current show; false is ignored.
        expandedViewModel.playShowLiveData.observe(this@ExpandedPlayerActivity, Observer<Boolean> { shouldPlay ->
            Logger.logD("ExpandedPlayerActivity : Play show livedata changed. ")
            if (shouldPlay) {
                PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY")
                miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                playShow()
            }
        })

        // Buffering only moves the UI into loading; a false value changes nothing, so leaving
        // loading depends on later playback-state updates.
        expandedViewModel.bufferingLiveData().observe(this@ExpandedPlayerActivity, Observer<Boolean> { isBuffering ->
            if (isBuffering) {
                runOnUiThread {
                    PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY")
                    miniPlayerView.setPlaybackState(PlaybackState.LOADING)
                }
            }
        })

        // Copies the map's image, click and time entries into extras on a state-change intent
        // stored in preRollIntent. A missing entry turns into the text "null" through toString.
        // time must parse as an integer, e.g. "15" becomes 15, otherwise toInt throws
        // NumberFormatException.
        expandedViewModel.prerollIntentLiveData.observe(this@ExpandedPlayerActivity, Observer { prerollMap ->
            Logger.logD("ExpandedPlayerActivity : preroll livedata changed. ")
            val image = prerollMap["image"].toString()
            val click = prerollMap["click"].toString()
            val time = prerollMap["time"].toString().toInt()
            preRollIntent = Intent("com.sollavo.playback.STATE_CHANGED")
            preRollIntent.putExtra("IS_ADVERTISING_KEY", true)
            preRollIntent.putExtra("PREROLL_IMAGE_URL_KEY", image)
            preRollIntent.putExtra("PREROLL_CLICK_URL_KEY", click)
            preRollIntent.putExtra("PREROLL_DURATION_KEY", time)
        })

        expandedViewModel.prerollDialogLiveData.observe(this@ExpandedPlayerActivity, Observer { prerollMap ->
            Logger.logD("ExpandedPlayerActivity : Preroll dialog livedata changed.")
            val url = prerollMap["frameUrl"].toString()
            // time must already be an Int here; it is the dialog's lifetime in seconds.
            val time = prerollMap["time"] as Int
            Logger.logD("ExpandedPlayerActivity : Create a new preroll dialog")
            prerollAdBuilder = AlertDialog.Builder(this@ExpandedPlayerActivity, R.style.SimpleDialogTheme)
            prerollAdBuilder?.setCancelable(false)
            // On back key-down, a web page with history navigates back and consumes the key.
            // Otherwise false is returned, and because the dialog is not cancelable it stays open.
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

            if (GcmRegisterUtils.checkForLiveActivity(this@ExpandedPlayerActivity)) {
                Logger.logD("ExpandedPlayerActivity : App in foreground. Show preroll dialog")
                val dialog = prerollAdBuilder?.show()
                val handler = Handler(Looper.getMainLooper())

                // The dialog is closed by this timer only, after time seconds, e.g. 10 becomes
                // 10000 ms. Playback resumes unless the flag was cleared, the flag is then
                // restored, and the WebView reference is dropped. If the activity was not live, no
                // dialog or timer exists.
                handler.postDelayed({
                    dialog?.dismiss()

                    if (shouldContinuePlayAfterPreroll)
                        playNow(null)
                    shouldContinuePlayAfterPreroll = true
                    prerollAdView = null
                }, (time * 1000).toLong())

            }
        })

        // Each emitted stream URL is handed to openSCLink.
        expandedViewModel.soundCloudLiveData.observe(this@ExpandedPlayerActivity, Observer<String> { streamUrl ->
            Logger.logD("ExpandedPlayerActivity : SoundCloud live data changed. Open SC link: $streamUrl")
            openSCLink(streamUrl)
        })

        // The map carries the show, deep-link flag and preroll under fixed keys. show and preroll
        // may be missing, but the flag is force-unwrapped, so a null map or missing "isDeepLink"
        // entry throws.
        expandedViewModel.onPlayLiveData.observe(this@ExpandedPlayerActivity, Observer { onPlayMap ->
            Logger.logD("ExpandedPlayerActivity : on Play livedata changed")
            val showModel = onPlayMap?.get("show") as ShowModel?
            val isDeepLink = onPlayMap?.get("isDeepLink") as Boolean?
            val prerollModel = onPlayMap?.get("preroll") as PrerollModel?
            play(showModel, isDeepLink!!, prerollModel)
        })

        // A true value installs a vertical LinearLayoutManager on the playlist; a RecyclerView
        // draws no items without a layout manager.
        expandedViewModel.startLiveData.observe(this@ExpandedPlayerActivity, Observer { isStart ->
            Logger.logD("ExpandedPlayerActivity : Start livedata changed. ")
            if (isStart) {
                val mLayoutManager = LinearLayoutManager(this@ExpandedPlayerActivity, RecyclerView.VERTICAL, false)
                playerItemsList.layoutManager = mLayoutManager
            }
        })

        // Only hides the playlist button. A true value does not show it again; genericLiveData and
        // the player-type observer do that.
        expandedViewModel.checkIsPlayable().observe(this@ExpandedPlayerActivity, Observer<Boolean> { isPlayable ->
            Logger.logD("ExpandedPlayerActivity : isPlayable livedata changed. isPlayable: $isPlayable")
            if (!isPlayable) {
                playerPlaylistButton.visibility = View.GONE
            }
        })

        // A non-null adapter goes on the playlist and reveals its button. Null hides the button
        // but leaves any earlier adapter on the list.
        expandedViewModel.genericLiveData.observe(this@ExpandedPlayerActivity, Observer<GenericListAdapter?> { genericListAdapter ->
            Logger.logD("ExpandedPlayerActivity : GenericListAdapter livedata changed.")
            if (genericListAdapter != null) {
                playerPlaylistButton.visibility = View.VISIBLE
                playerItemsList.adapter = genericListAdapter
            } else {
                playerPlaylistButton.visibility = View.GONE
            }
        })

        // forceClosed is set before finish so that onStop skips handleShowOnExit.
        expandedViewModel.shouldFinishLiveData().observe(this@ExpandedPlayerActivity, Observer { showIsNullOrForceClose ->
            if (showIsNullOrForceClose) {
                Log.e(TAG, "onCreate. Show is null or force close. Closing activity.")
                forceClosed = true
                finish()
            }
        })

        expandedViewModel.downloadStateLiveData.observe(this@ExpandedPlayerActivity, Observer<Int> { downloadState ->
            Logger.logD("ExpandedPlayerActivity : Download state livedata changed. ")
            // Downloading and downloaded need no UI. A failure shows a toast only when an error
            // message exists. Any other value is ignored.
            when (downloadState) {
                ShowsDownloadManager.STATUS_DOWNLOADING, ShowsDownloadManager.STATUS_DOWNLOADED -> {
                }
                ShowsDownloadManager.STATUS_FAILED -> if (expandedViewModel.getDownloadErrorMessage() != null) {
                    Toast.makeText(this@ExpandedPlayerActivity, expandedViewModel.getDownloadErrorMessage(), Toast.LENGTH_LONG).show()
                }
            }
        })

        // Pair of (post, subscribed). In audio mode a subscribed user starts the post through
        // playNextShow; otherwise a one-button warning dialog appears. In video mode the choice is
        // ignored. In all cases the sheet collapses afterwards, which needs bottomSheetBehavior to
        // be assigned.
        expandedViewModel.postClickLiveData().observe(this@ExpandedPlayerActivity, Observer { postAndIsSubscribed ->
            Logger.logD("ExpandedPlayerActivity : on Post from bottom sheet pressed. Is subscribed ti listen it: " + postAndIsSubscribed.second)

            if (!expandedViewModel.isVideoPlayer()) {
                if (postAndIsSubscribed.second) {
                    playNextShow(postAndIsSubscribed.first, true)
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

        // Opens the podcast results screen and passes the title under the "title" extra.
        expandedViewModel.podcastResultLiveData().observe(this@ExpandedPlayerActivity, Observer<String> { title ->
            Logger.logD("ExpandedPlayerActivity : podcast result livedata changed")
            val podcastSearchResultIntent = Intent(this@ExpandedPlayerActivity, PodcastsResultActivity::class.java)

            podcastSearchResultIntent.putExtra("title", title)
            startActivity(podcastSearchResultIntent)
        })

        // The emitted message is only logged; the toast always shows the fixed voice-command error
        // string.
        expandedViewModel.toastLiveData().observe(this@ExpandedPlayerActivity, Observer<String> { message ->
            Logger.logD("ExpandedPlayerActivity : Toast livedata changed. Display new Toast with message: $message")
            Toast.makeText(this@ExpandedPlayerActivity, LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show()
        })

        // Pair of (rating, toast string resource). IDLE and the two undo ratings clear both icons,
        // while LIKE and DISLIKE each select exactly one. Other ratings leave the icons untouched.
        // A resource id above 0 shows a toast, so 0 means no message.
        expandedViewModel.likeStateLiveData().observe(this@ExpandedPlayerActivity, Observer { pair ->
                if (pair != null) {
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

                    if (pair.second > 0) {
                        Toast.makeText(this@ExpandedPlayerActivity, LocaleUtils.getInstance().getString(pair.second), Toast.LENGTH_SHORT).show()
                    }
                }
            })

        // Attaches the menu, removes any fragment already under "actions_dialog" so the same
        // dialog is not added twice, then shows it under that tag. commitAllowingStateLoss lets
        // the removal proceed even after state has been saved.
        expandedViewModel.menuLiveData().observe(this@ExpandedPlayerActivity, Observer<Menu> { menu ->
            actionsDialog?.attachMenu(menu)
            val fragmentByTag = supportFragmentManager.findFragmentByTag("actions_dialog")
            if (fragmentByTag != null) {
                supportFragmentManager.beginTransaction()
                        .remove(fragmentByTag)
                        .commitAllowingStateLoss()
            }
            actionsDialog?.show(supportFragmentManager, "actions_dialog")
        })

        // false leads to the add-reminder dialog and true to the remove dialog. Each path also
        // logs its analytics action.
        expandedViewModel.reminderLiveData.observe(this@ExpandedPlayerActivity, Observer<Boolean> { creatingReminder ->
            runOnUiThread {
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

        // LOADED continues the layout setup. Any other state starts loading instead:
        // configureStations in the full radio app, SollavoClient.start otherwise.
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

    /**
     * The same drawable object is set as the background of all five buttons.
     * VectorDrawableCompat.create can return null, which leaves them with no background.
     */
    private fun setupPlayerButtons() {
        val background: VectorDrawableCompat? = VectorDrawableCompat.create(resources, R.drawable.ic_player_background, theme)

        playerLikeButton.background = background
        playerDislikeButton.background = background
        playerPlaylistButton.background = background
        playerMoreButton.background = background
        playerFavoritesStation.background = background
    }

    /**
     * The view model is constructed directly rather than through a provider, so each activity
     * instance gets a new one. The saved bundle goes to setup for restoring.
     */
    private fun setupPlayerViewModel(savedInstance: Bundle?) {
        Logger.logD("ExpandedPlayerActivity : Setup Expanded ViewModel")
        expandedViewModel = ExpandedPlayerViewModel(ExpandedPlayerRepository(this, SollavoDataStore.getInstance().getClientFeatures()))
        setupRepository(intent, false, savedInstance)
    }


    /**
     * Hands an intent to the view model; shouldReset is true from onNewIntent so the existing view
     * model takes on new content. On-demand-only mode also passes the last played show. The
     * download manager gets the downloads flag from client features, false when features are
     * missing, and the page source is attached last.
     */
    private fun setupRepository(intent: Intent, shouldReset: Boolean = false, savedInstance: Bundle? = null) {
        Logger.logD("ExpandedPlayerActivity: Setup player repository")
        expandedViewModel.setup(intent, shouldReset, savedInstance)
        expandedViewModel.setIsOndemandOnly(isOnDemandOnly)

        if (isOnDemandOnly) {
            expandedViewModel.setLastPlayedShow(latestPlayedShow)
        }
        val clientFeatures = SollavoDataStore.getInstance().getClientFeatures()
        val isDownloadFeatureEnabled = clientFeatures?.isDownloadsEnabled(false) ?: false
        val downloads = ShowsDownloadManager.getInstance(this, isDownloadFeatureEnabled)
        expandedViewModel.attachDownloadManager(downloads)
        expandedViewModel.setPageSourceValue(getPageSourceValue())
    }

    /**
     * The toolbar gets a white background, and the title color tints both the dropdown icon and
     * the station name. The YouTube view is added as a lifecycle observer so it follows the
     * activity's lifecycle; onDestroy still releases it explicitly.
     */
    private fun setupUI() {
        Logger.logD("ExpandedPlayerActivity : set toolbar Title")
        toolbarContainer.background = ContextCompat.getDrawable(this, R.color.white)
        val toolbarTitleColor = ContextCompat.getColor(this, R.color.toolbar_title_color)
        dropdownImage.setColorFilter(toolbarTitleColor, PorterDuff.Mode.MULTIPLY)
        popupStationName.setTextColor(toolbarTitleColor)

        lifecycle.addObserver(youtubePlayer)
    }


    /**
     * Unregisters only when a receiver exists and then clears it, so a second call, e.g. on
     * another pause, does nothing.
     */
    private fun stopObservingDownloadNotifications() {
        Logger.logD("ExpandedPlayerActivity : Stop observing download notifications")
        _downloadManagerBroadcastReceiver?.let {
            unregisterReceiver(it)
            _downloadManagerBroadcastReceiver = null
        }
    }

    /**
     * The argument is used only as an emptiness test. Empty hides the duration text and icon;
     * otherwise the shown text comes from getDuration(), not from the argument. The icon always
     * takes the text's visibility.
     */
    private fun updateDurationText(duration: String) {
        var status = View.VISIBLE

        if (duration.isEmpty()) {
            status = View.GONE
        } else {
            descriptionDuration.text = expandedViewModel.getDuration()
        }
        descriptionDuration.visibility = status
        descriptionDurationImg.visibility = descriptionDuration.visibility
    }

    /**
     * Dispatches actions-menu items by id, then always dismisses the menu dialog. Download needs
     * storage permission. Without it, the permission is requested only on API 23 and above, where
     * runtime permissions exist.
     */
    override fun BottomOptionItemSelected(item: MenuItem) {
        Logger.logD("ExpandedPlayerActivity: On bottom action click")
        when (item.itemId) {
            R.id.actionShare -> {
                expandedViewModel.onShareActionClick()
                AnalyticsHelper.fullPlayerActionClick("share")
            }
            R.id.actionDownload -> {
                if (checkForStoragePermission()) {
                    expandedViewModel.onDownloadActionClick()
                    AnalyticsHelper.fullPlayerActionClick("download")
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestStoragePermission()
                }
            }
            R.id.actionReminder -> {
                expandedViewModel.onReminderActionClick()
            }
            R.id.actionContactUs -> {
                expandedViewModel.onContactUsActionClick()
                AnalyticsHelper.fullPlayerActionClick("contact_us")
            }
            // Opens a list of video or audio speed labels with the position saved for that player
            // type selected. Choosing a row saves its position, applies its speed and pitch
            // through fastForwarding, and closes the dialog.
            R.id.actionPlayerSpeed -> {
                AnalyticsHelper.fullPlayerActionClick("speed_change")
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val dialogView = inflater.inflate(R.layout.speed_layout, null, false)
                val dialog = AlertDialog.Builder(this, R.style.SimpleDialogTheme).setView(dialogView).show()
                val speedRecyclerView = dialogView.findViewById<RecyclerView>(R.id.speed_list)
                val speedList = if (expandedViewModel.isVideoPlayer()) {
                    resources.getStringArray(R.array.youtube_speed_list)
                } else {
                    resources.getStringArray(R.array.speed_list)
                }
                val playerType: SpeedPlayerType = if (expandedViewModel.isVideoPlayer()) SpeedPlayerType.VIDEO else SpeedPlayerType.AUDIO
                val selectedPosition: Int = PreferenceSettings.getInstance().getSpeedPosition(playerType)
                val adapter = SpeedListAdapter2(
                        speedList,
                        selectedPosition,
                        { speed: Float, pitch: Float, position: Int ->
                            // Remember the chosen speed for this player type and apply it
                            PreferenceSettings.getInstance().setSpeedPosition(playerType, position)
                            fastForwarding(speed, pitch)
                            dialog.dismiss()
                        }
                )
                speedRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                speedRecyclerView.adapter = adapter
            }
            R.id.speech_recognition -> {
                onVoiceButtonPressed()
            }
            // Removing a download reuses onDownloadActionClick with true as its argument.
            R.id.actionRemoveDownload -> {
                expandedViewModel.onDownloadActionClick(true)
            }
        }
        actionsDialog?.dismissAllowingStateLoss()

    }

    override fun allowReadWriteOperation() {

        // Runs the download action once read and write access has been allowed.
        expandedViewModel.onDownloadActionClick()
    }


    override fun canHandleBarPress(): Boolean {
        // Bar presses are left to the base class only in audio mode; video mode always answers
        // false.
        return super.canHandleBarPress() && !expandedViewModel.isVideoPlayer()
    }

    /**
     * While a show is downloading, a warning dialog decides. Positive only dismisses and keeps the
     * player open. Negative clears the download listener, cancels the callback for the current
     * show's download id (0 when there is no show) and closes. With no download, it closes at
     * once; if the activity is not live, the dialog is not shown and nothing closes.
     */
    override fun closeExpandedPlayer() {
        Logger.logD("ExpandedPlayerActivity : closeExpandedPlayer()")
        if (expandedViewModel.isShowDownloading()) {
            Logger.logD("ExpandedPlayerActivity : currently downloading. Show warning dialog")

            val closeWarningDialogBuilder = AlertDialog.Builder(this, R.style.SimpleDialogTheme)


            val onClickListener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        dialog?.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        val downloadId = expandedViewModel.getCurrentShow()?.downloadId ?: 0

                        Logger.logD("ExpandedPlayerActivity : closeExpandedPlayer() : clear downloading")
                        ShowsDownloadManager.getInstance(this@ExpandedPlayerActivity, false).downloadListener = null
                        SollavoClient.getClient().cancelCallback(downloadId)

                        super.closeExpandedPlayer()
                    }
                }

            }
            closeWarningDialogBuilder.setTitle(expandedViewModel.getDownloadDialogTitle())
            closeWarningDialogBuilder.setMessage(expandedViewModel.getDownloadDialogMessage())

            closeWarningDialogBuilder.setPositiveButton(expandedViewModel.getDownloadDialogPositive(), onClickListener)
            closeWarningDialogBuilder.setNegativeButton(expandedViewModel.getDownloadDialogNegative(), onClickListener)

            if (GcmRegisterUtils.checkForLiveActivity(this)) {
                closeWarningDialogBuilder.show()
            }
        } else {
            super.closeExpandedPlayer()
        }


    }

    override fun closePage() {
        Logger.logD("ExpandedPlayerActivity: Close Expanded player")
        closeExpandedPlayer()
    }

    /**
     * Audio speed goes to the running PlaybackService and is skipped when no instance exists;
     * video speed goes to the view model.
     */
    override fun fastForwarding(speed: Float, pitch: Float) {
        if (!expandedViewModel.isVideoPlayer()) {
            Logger.logD("ExpandedPlayerActivity : fast forwarding")
            val playbackService = PlaybackService.getInstance()
            playbackService?.setPlayerSpeed(speed, pitch)
        } else {
            Logger.logD("ExpandedPlayerActivity: Set Video Player Speed")
            expandedViewModel.setPlayerSpeed(speed)
        }
    }

    override fun getDrawerItemType(): PageModel.Type {
        return PageModel.Type.FULLPLAYERHOME
    }

    /**
     * In right-to-left locales the back arrow points the other way, so the forward arrow is used.
     */
    override fun getNavigationResId(): Int {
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

    /**
     * True only when client features exist, a page model for this screen's drawer type exists, and
     * that model has isFloatingAd set.
     */
    override fun isFloatingPage(): Boolean {
        var isFloatingPage = false
        if (SollavoDataStore.getInstance().clientFeatures != null) {
            val pageModel = SollavoDataStore.getInstance().clientFeatures
                .getPageModel(drawerItemType)
            isFloatingPage = pageModel != null && pageModel.isFloatingAd
        }
        return isFloatingPage
    }

    override fun getPageSourceValue(): String {
        // A missing "source" extra gives the literal string "null", which setupRepository passes
        // on as the page source.
        val source = intent.getStringExtra("source")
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
        // The base class handles the fetched model first, then the view model receives the same
        // notification name and model.
        super.notifiedModelFetched(notificationName, model)
        expandedViewModel.onModelFetched(notificationName, model)
    }

    override fun notifiedModelFetchFailed(notificationName: String?, error: Throwable?) {
        // Fetch failures are only logged here.
        Logger.logD("ExpandedPlayerActivity : notifyModelFetchedFailed()")
    }

    /**
     * Order matters: views are bound and pager pages inflated before the view model and observers,
     * because observers write to those views. Setup that needs loaded client data happens later,
     * from the client-state observer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.player_status_bar_color)
        forceClosed = false
        setContentView(R.layout.expanded_player_activity)
        initUI()
        setupUI()
        inflateMiniPlayer()
        setupPlayerViewModel(savedInstanceState)
        setupObservers()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Logger.logD("ExpandedPlayerActivity : On new Intent triggered")
        // A close request finishes this instance as a forced close. Otherwise the new intent
        // resets the existing view model, or creates one if none exists. getIntent is not replaced
        // here, so getPageSourceValue still reads the original intent.
        if (intent.getBooleanExtra(CLOSE_OPENED_KEY, false)) {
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
        // With Cast enabled, the cast menu is inflated and tinted and true is returned so it
        // shows; otherwise the base class decides.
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
            // The home icon opens the drawer when this player is the home screen, otherwise it
            // closes the player.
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

    /**
     * Uses the click URL of the current station, or of the fixed "global_pages" station in the
     * full radio app, and appends the client id. For example, link "L" and id "42" give "L42",
     * which opens in a web screen. Nothing opens if features, station or link is missing.
     */
    override fun gameUrlCLicked() {
        var stationId = SollavoDataStore.getInstance().currentStationId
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
            val fullUrl = link + SollavoDataStore.getInstance().getClientModel(false).clientId
            startActivity(WebActivity.getWebActivityIntent(this, fullUrl, title, false, false, false))
        }
    }

    public override fun onBackPressed() {
        Logger.logD("ExpandedPlayerActivity : On back pressed. Close player")
        // Back always goes through closeExpandedPlayer, so a running download can hold the player
        // open.
        closeExpandedPlayer()
    }

    override fun onBackwardTapped() {
        Log.d(TAG, "On Backward button tapped")
        // Video seeking and skipping go to the view model and audio goes to the base class. The
        // three handlers below split the same way.
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped()
        } else {
            expandedViewModel.onBackwardTapped()
        }
    }

    override fun onForwardTapped() {
        Log.d(TAG, "On Forward button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped()
        } else {
            expandedViewModel.onForwardTapped()
        }
    }

    override fun onBackwardTapped30() {
        Log.d(TAG, "On Backward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onBackwardTapped30()
        } else {
            expandedViewModel.onBackwardTapped30()
        }
    }

    override fun onForwardTapped30() {
        Log.d(TAG, "On Forward30 button tapped")
        if (!expandedViewModel.isVideoPlayer) {
            super.onForwardTapped30()
        } else {
            expandedViewModel.onForwardTapped30()
        }
    }

    override fun onClick(view: View?) {
        // Shared listener for the five icons. The playlist icon expands a collapsed sheet and
        // collapses it in any other state (expanded, dragging or settling).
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
        // Called as video playback advances; each position in seconds is stored in the view model.
        Logger.logD("ExpandedPlayerActivity: Video current time changed: $second")
        expandedViewModel.setVideoCurrentPosition(second)
    }

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        Logger.logD("ExpandedPlayerActivity : YouTube player. On Error loading content. Try to open in WebView")
        // The error is reported and the redirect toast is always shown. Only errors other than
        // VIDEO_NOT_FOUND actually open the web page.
        expandedViewModel.onError(error)
        Toast.makeText(
            this, LocaleUtils.getInstance()
                .getString(R.string.redirect_to_webview), Toast.LENGTH_SHORT
        ).show()
        if (error != PlayerConstants.PlayerError.VIDEO_NOT_FOUND) {
            openVideoInWeb()
        }
    }

    override fun onDescriptionCreated() {
        Logger.logD("ExpandedPlayerActivity: on description created")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model cleans up first, then release frees the YouTube player's resources.
        expandedViewModel.onDestroy()
        youtubePlayer.release()
    }

    override fun onPause() {
        super.onPause()
        Logger.logD("ExpandedPlayerActivity: ExpandedPlayerActivity lifecycle. onPause called")
        // Download broadcasts and hero-view ad requests stop while paused; onResume turns neither
        // back on.
        stopObservingDownloadNotifications()
        showDetailsHeroView.setAllowAdRequest(false)
        expandedViewModel.onPause()
    }

    override fun onMiniPLayerCreated() {
        Logger.logD("ExpandedPlayerActivity: on player created. Setup expanded player ")
        // Gives the view model the pager's mini player, the collapsed container and the current
        // playback state, then runs the home, playlist and autoplay checks. Those checks therefore
        // wait until the mini player exists.
        val player = miniPlayerView
        val playbackState = PlaybackServiceHelper.getPlaybackState()
        expandedViewModel.setCurrentPlayer(player, playerContainer, playbackState)
        setupExpandedPlayer()
    }

    override fun onPauseTapped() {
        Log.d(TAG, "On Pause button tapped")
        // In video mode pause and stop go to the YouTube player through the view model; in audio
        // mode they go to the base class.
        if (expandedViewModel.isVideoPlayer()) {
            expandedViewModel.pauseVideo()
        } else {
            super.onPauseTapped()
        }
    }

    override fun onPlayTapped() {
        Log.d(TAG, "On Play button tapped")
        if (expandedViewModel.isVideoPlayer()) {
            expandedViewModel.playVideo()
        } else {
            super.onPlayTapped()
        }
    }

    override fun onPlaybackRateChange(
            youTubePlayer: YouTubePlayer,
            playbackRate: PlayerConstants.PlaybackRate,
    ) {
        Logger.logD("$TAG: Video rate changed to $playbackRate")
    }

    override fun onPlaybackStateChanged(playbackState: PlaybackState?) {
        Logger.logD("$TAG : onPlaybackStateDidChanged()")
    }

    override fun onPlayerImagePressed() {
        Logger.logD("$TAG : On player Image pressed. Close bottom sheet")
        // Tapping the player image collapses the sheet, so bottomSheetBehavior must already be
        // assigned.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {
        try {
            // Gives the ready player to the view model. Any exception there finishes the activity
            // instead of leaving a video screen with no player.
            expandedViewModel.attachYouTubePlayer(youTubePlayer)
            Logger.logD("$TAG: Is youtube player successfully initialised - true")
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onResume called. Heroview success found ${showDetailsHeroView.visibility == View.VISIBLE}")
        expandedViewModel.onResume()
        // The expanded mini player shows the station logo, while the collapsed container shows a
        // dropdown icon and reuses the mini player's callback.
        miniPlayerView.setPlayerStationName(SollavoDataStore.getInstance().currentStationName)
        playerContainer.setPlayerStationName(SollavoDataStore.getInstance().currentStationName)
        miniPlayerView.setPlayerStationLogo(AppConfigDataStore.getInstance().stationLogoUrl)
        playerContainer.setPlayerStationLogo(ImageUtils.generateLocalPath(R.drawable.ic_dropdown_black))
        playerContainer.setPlayerCallback(miniPlayerView.playerCallback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.logD("$TAG : onSaveInstanceState")
        // The bundle passed to the base class comes from the view model's saveInstance, not from
        // outState.
        super.onSaveInstanceState(expandedViewModel.saveInstance())
    }

    override fun onStart() {
        super.onStart()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStart called")
        expandedViewModel.onStart()
        // Data is checked on every start, and stateChanged checks again once the client reaches
        // LOADED.
        expandedViewModel.checkForValidData()
    }

    override fun onStateChange(
            youTubePlayer: YouTubePlayer,
            state: PlayerConstants.PlayerState,
    ) {
        // The raw YouTube state is stored first, then mapped onto PlaybackState. UNKNOWN and
        // UNSTARTED become INITIAL, and PLAYING, PAUSED and BUFFERING become PLAYING, PAUSED and
        // LOADING. ENDED advances through onForwardTapped, and VIDEO_CUED starts playback through
        // onPlayTapped, which in video mode calls playVideo.
        expandedViewModel.setPlayerState(state)
        when (state) {
            PlayerConstants.PlayerState.UNKNOWN, PlayerConstants.PlayerState.UNSTARTED -> {
                Logger.logD("$TAG: YouTube player stopped")
                expandedViewModel.setPlayerState(PlaybackState.INITIAL)
            }

            PlayerConstants.PlayerState.ENDED -> {
                onForwardTapped()
            }

            PlayerConstants.PlayerState.VIDEO_CUED -> {
                Logger.logD("$TAG: Video cued")
                onPlayTapped()
            }

            PlayerConstants.PlayerState.PLAYING -> {
                Logger.logD("$TAG: YouTube player playing")
                expandedViewModel.setPlayerState(PlaybackState.PLAYING)
            }

            PlayerConstants.PlayerState.PAUSED -> {
                Logger.logD("$TAG: YouTube video paused")
                expandedViewModel.setPlayerState(PlaybackState.PAUSED)
            }

            PlayerConstants.PlayerState.BUFFERING -> {
                Logger.logD("$TAG: YouTube player buffering")
                expandedViewModel.setPlayerState(PlaybackState.LOADING)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStop called: $this")
        expandedViewModel.onStop()
        showDetailsHeroView.clearSwitchTimer()
        // handleShowOnExit runs only when the activity is finishing and was not force-closed. A
        // stop for backgrounding, or a forced close, skips it.
        if (isFinishing && !forceClosed) {
            expandedViewModel.handleShowOnExit()
        } else {
            Logger.logD("$TAG: Cannot handle show on exit, because isFinishing = $isFinishing and isForceClose = $forceClosed")
        }
    }

    override fun onStopTapped() {
        Log.d(TAG, "On Stop button tapped")
        if (expandedViewModel.isVideoPlayer()) {
            expandedViewModel.stopVideo()
        } else {
            super.onStopTapped()
        }
    }

    override fun onVideoDuration(
            youTubePlayer: YouTubePlayer,
            duration: Float,
    ) {
        Logger.logD("$TAG: Video duration changed to $duration")
        // Stores the duration, then converts whole seconds to milliseconds, e.g. 125.7 s gives 125
        // s and 125000 ms, which is formatted. One second or less becomes an empty string, which
        // hides the duration row.
        expandedViewModel.setVideoDuration(duration)
        val currentDuration = TimeUnit.SECONDS.toMillis(duration.toLong())
        Logger.logD("$TAG: get duration of the playback: $duration")
        val modifiedDuration = if (currentDuration > 1000) {
            DateHelper.formatMillisToString(currentDuration)
        } else {
            ""
        }
        updateDurationText(modifiedDuration)
    }

    override fun onVideoId(
            youTubePlayer: YouTubePlayer,
            videoId: String,
    ) {
        Logger.logD("$TAG: VideoID changed")
    }

    override fun onVideoLoadedFraction(
            youTubePlayer: YouTubePlayer,
            loadedFraction: Float,
    ) {
        Logger.logD("$TAG: youtube player loaded $loadedFraction fraction")
    }

    override fun pauseCommand() {
        Logger.logD("$TAG: on Pause pressed")
        // The voice commands reuse the tap handlers, so they keep the same video and audio split.
        onPauseTapped()
    }

    override fun playNext() {
        Logger.logD("$TAG: on Next button pressed")
        onForwardTapped()
    }

    override fun playPrevious() {
        Logger.logD("$TAG: on Previous button pressed")
        onBackwardTapped()
    }

    override fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean) {
        Logger.logD("$TAG : refreshPage()")
        expandedViewModel.refreshPage(show, song, isLive)
    }

    override fun resumePlaying() {
        Logger.logD("$TAG: on Play button pressed - resume playing")
        onPlayTapped()
    }

    override fun rewinds(speed: Float) {
        Logger.logD("$TAG : rewinds player with speed: $speed")
        // Rewind always targets the audio PlaybackService, even in video mode. Nothing happens
        // when no service instance exists.
        PlaybackService.getInstance()?.rewindsPlayback(speed)
    }

    override fun shouldInflateMenu() = false

    override fun showShadow() = false

    override fun stateChanged(client: SollavoClient?) {
        Logger.logD("$TAG: SollavoClient loaded state - ${client?.state}")
        // Only the LOADED client state triggers a new data check; other states are only logged.
        if (client?.state == SollavoClient.ClientState.LOADED) {
            expandedViewModel.checkForValidData()
        }
    }

    override fun updateMiniPlayerUI(playbackState: PlaybackState) {
        Logger.logD("$TAG: Update player UI")
        // The base class updates the mini player first. The view model then gets the state with
        // false as its second argument, and the duration row is refreshed from the view model's
        // duration string.
        super.updateMiniPlayerUI(playbackState)
        expandedViewModel.setPlayerState(playbackState, false)
        updateDurationText(expandedViewModel.duration)
    }

    override fun getScrollView(): RecyclerView? = null

    override fun retryMainModelRequest() {
    }

    override fun onApiChange(youTubePlayer: YouTubePlayer) {
    }

    override fun onPlaybackQualityChange(
            youTubePlayer: YouTubePlayer,
            playbackQuality: PlayerConstants.PlaybackQuality,
    ) {
    }

    /**
     * Name attached to analytics events for this screen.
     */
    override fun analyticsEventName(): String = "full-player-page"
}
