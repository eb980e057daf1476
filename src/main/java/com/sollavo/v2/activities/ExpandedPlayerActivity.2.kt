package com.sollavo.v2.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Expanded player screen. It also listens to YouTube player events, adapter view creation, clicks
 * and client state changes.
 */
open class ExpandedPlayerActivity : DrawerBaseActivity(), YouTubePlayerListener,
        ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener, View.OnClickListener, SollavoClient.StateListener {

    private lateinit var showDetailsHeroView: HeroViewV2
    private lateinit var bottomSheet: LinearLayout
    private lateinit var playerContainer: MiniPlayerView
    private lateinit var listParent: CoordinatorLayout
    private lateinit var toolbarContainer: FrameLayout
    private lateinit var dropdownImage: ImageView
    private lateinit var popupStationName: TextView
    /**
     * Null until observeDownloadNotifications first runs.
     */
    private var _downloadManagerBroadcastReceiver: BroadcastReceiver? = null

    // Inflated player
    private lateinit var inflatedPlayerView: View
    private lateinit var inflatedPlayerDescriptionView: View

    private lateinit var playerSwitchIndicator: TabLayout
    private lateinit var playerControlsPager: ViewPager
    private lateinit var likeAction: ImageView
    private lateinit var dislikeAction: ImageView
    private lateinit var moreActions: ImageView
    private lateinit var favoriteStationActions: ImageView
    private lateinit var playlist: ImageView
    private lateinit var playerPlaylistButton: LinearLayout
    private lateinit var playerFavoritesStation: LinearLayout
    private lateinit var playerLikeButton: LinearLayout
    private lateinit var playerDislikeButton: LinearLayout
    private lateinit var playerMoreButton: LinearLayout

    private lateinit var descriptionTitle: TextView
    private lateinit var descriptionSubtitle: TextView
    private lateinit var descriptionTime: TextView
    private lateinit var descriptionDuration: TextView
    private lateinit var descriptionTimeImg: ImageView
    private lateinit var descriptionDurationImg: ImageView
    private lateinit var descriptionText: TextView
    private lateinit var playerItemsList: RecyclerView
    private lateinit var youtubePlayer: YouTubePlayerView

    private lateinit var expandedViewModel: ExpandedPlayerViewModel

    private fun inflateMiniPlayer(){
        Logger.logD("ExpandedPlayerActivity : Inflate an expanded player for View pager")
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Both layouts are inflated with no parent and stay detached, so the view pager can attach
        // them itself.
        inflatedPlayerView = layoutInflater.inflate(R.layout.expanded_mini_player, null, false)
        inflatedPlayerDescriptionView = layoutInflater.inflate(R.layout.description_player_view, null, false)

        // The mini player now points at the one inside the inflated layout.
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
        // Lets links inside the description text respond to taps.
        descriptionText.movementMethod = LinkMovementMethod.getInstance()
        // Right alignment is applied only for RTL locales. Otherwise the layout's own gravity
        // stays.
        if (LocaleUtils.getInstance().isRtlLocale()) {
            descriptionText.gravity = Gravity.RIGHT
        }
        // This runs last because the button fields above are lateinit and would throw if read
        // before they are assigned.
        setupPlayerButtons()
    }

    /**
     * Binds the views of the activity layout. The player and description views come from
     * inflateMiniPlayer instead.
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

    private fun observeDownloadNotifications() {
        Logger.logD("ExpandedPlayerActivity : Observer download notifications ")

        if (_downloadManagerBroadcastReceiver == null) {
            // The receiver is built only once and reused by later calls, so every registration
            // uses the same instance.
            _downloadManagerBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action
                    // Only the download status action reaches the view model; any other action is
                    // ignored.
                    if (ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED == action) {
                        // expandedViewModel is lateinit, so it must be assigned before the first
                        // broadcast arrives or this access throws.
                        expandedViewModel.handleDownloadStateChanged(intent)
                    }
                }
            }
        }

        val intentFilter = IntentFilter(ShowsDownloadManager.DOWNLOAD_STATUS_CHANGED)
        registerReceiver(_downloadManagerBroadcastReceiver, intentFilter)
    }

    private fun openVideoInWeb() {
        // videoUrl holds the address first and the page title second.
        val webUrl = expandedViewModel.videoUrl.first
        val title = expandedViewModel.videoUrl.second
        val intent = WebActivity.getWebActivityIntent(this, webUrl, title, false, false, false)
        // The web page replaces this screen, so this activity finishes before the web activity
        // starts.
        finish()
        startActivity(intent, null, false, false, false)
    }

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
        // This button only closes the dialog and leaves the reminder in place.
        builder.setNegativeButton(LocaleUtils.getInstance().getString(R.string.button_cancel_alarm_title), DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        // The dialog is built every time but shown only when checkForLiveActivity returns true.
        // Otherwise nothing happens.
        if (GcmRegisterUtils.checkForLiveActivity(this)) {
            builder.show()
        }
    }
}
