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

/**
 * Expanded player screen that listens to YouTube player, adapter view-creation, click and
 * SollavoClient state events.
 */
open class ExpandedPlayerActivity : DrawerBaseActivity(),
  YouTubePlayerListener,
  ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener,
  View.OnClickListener, SollavoClient.StateListener {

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
      // Only delegates to ExpandedPlayerViewModel, which builds the intent from these arguments.
      return ExpandedPlayerViewModel.getVideoIntent(context, url, title,
        summary, allowsLandscape, showMenuButton, enableBanners)
    }
  }

  private lateinit var expandedViewModel: ExpandedPlayerViewModel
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
  private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
  private lateinit var bottomSheet: LinearLayout
  private lateinit var playerItemsList: RecyclerView
  private lateinit var popupStationName: TextView
  private lateinit var playerControlsPager: ViewPager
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
  private var prerollAdView: WebView? = null
  private var prerollAdBuilder: AlertDialog.Builder? = null
  private var _downloadManagerBroadcastReceiver: BroadcastReceiver? = null
  private lateinit var youtubeContainer: LinearLayout
  private lateinit var pagerAdapter: ExpandedPlayerAdapter
  private var actionsDialog: MenuFragmentDialog? = null
  private var forceClosed = false
  private var isMainScreen = false
  
  @JvmField
  var shouldContinuePlayAfterPreroll = true

  /**
   * The dialog is built every time, but it is shown only when
   * GcmRegisterUtils.checkForLiveActivity passes.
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
    // When this check fails, the builder is dropped and the user sees nothing.
    if (GcmRegisterUtils.checkForLiveActivity(this)) {
      builder.show()
    }
  }

  /**
   * Only the positive button closes the expanded player. Every button, the positive one included,
   * dismisses the dialog.
   */
  private fun onCloseExpandedPlayerClick(activity: ExpandedPlayerActivity, di: DialogInterface?, i: Int) {
    when (i) {
      DialogInterface.BUTTON_POSITIVE -> {
        activity.closeExpandedPlayerSuper()
      }

      else -> {}
    }
    // The !! throws if the dialog interface is null.
    di!!.dismiss()
  }

  private fun configureHeroView() {
    Logger.logD("ExpandedPlayerActivity : Configure expanded player HeroView")
    // Turns off blur and show info before the hero image is configured. invalidate then forces a
    // redraw with these settings.
    showDetailsHeroView.setBlurBackground(false)
    showDetailsHeroView.setShowInfoVisibility(false)
    showDetailsHeroView.configureHeroImage()
    showDetailsHeroView.invalidate()
  }

  /**
   * Setup steps run in this fixed order on every call.
   */
  private fun continueLoadContent() {
    setupMainComponents()
    setupBottomSheet()
    configureHeroView()
    setupButtonsPress()
    setupBottomSheetForVideo()
  }

  fun handleYoutubeType(videoType: VideoType) {
    Logger.logD("ExpandedPlayerActivity: Received " + videoType + " video type. Initialise YouTubePlayerView")
    // These are IFrame player parameters. Autoplay is on, player controls and fullscreen are off,
    // and related videos are limited. ivLoadPolicy 3 hides annotations, and ccLoadPolicy 1 shows
    // captions by default.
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
    // Video and Unknown both fall through to initialize the player with the same options.
    when(videoType) {
      is VideoType.Video -> {}
      is VideoType.Playlist -> {
        // Playlist settings are written to the builder, but the early return below means it is
        // never built.
        builder.list(videoType.playlistId)
        builder.listType("playlist")
        Logger.logW("Playlists are not supported in current YouTube implementation")
        // Playlists open through openVideoInWeb instead, so youtubePlayer is not initialized on
        // this path.
        openVideoInWeb()
        return
      }
      VideoType.Unknown -> {}
    }
    val options = builder.build()
    // This activity is passed as the YouTubePlayerListener, so player events come back to this
    // class.
    youtubePlayer.initialize(this, options)
  }
}
