package com.sollavo.v2.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.SpeedPlayerType
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.adapter.SpeedListAdapter2
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.MenuFragmentDialog
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

/**
 * Expanded player screen that drives both the audio player and an embedded YouTube video player,
 * and hosts the bottom action menu.
 */
class ExpandedPlayerActivity : DrawerBaseActivity(), YouTubePlayerListener, ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener, View.OnClickListener, SollavoClient.StateListener {

    private lateinit var playerLikeButton: LinearLayout
    private lateinit var playerDislikeButton: LinearLayout
    private lateinit var playerPlaylistButton: LinearLayout
    private lateinit var playerMoreButton: LinearLayout
    private lateinit var playerFavoritesStation: LinearLayout
    private lateinit var toolbarContainer: FrameLayout
    private lateinit var dropdownImage: ImageView
    private lateinit var youtubePlayer: YouTubePlayerView

    private lateinit var descriptionDuration: TextView
    private lateinit var descriptionDurationImg: ImageView

    private lateinit var popupStationName: TextView

    private lateinit var expandedViewModel: ExpandedPlayerViewModel

    private var _downloadManagerBroadcastReceiver: BroadcastReceiver? = null
    private var actionsDialog: MenuFragmentDialog? = null

    private fun setupPlayerButtons() {
        // One drawable instance is shared by all five buttons; if create returns null, every
        // button loses its background.
        val background: VectorDrawableCompat? = VectorDrawableCompat.create(resources, R.drawable.ic_player_background, theme)

        playerLikeButton.background = background
        playerDislikeButton.background = background
        playerPlaylistButton.background = background
        playerMoreButton.background = background
        playerFavoritesStation.background = background
    }

    private fun setupPlayerViewModel(savedInstance: Bundle?) {
        Logger.logD("ExpandedPlayerActivity : Setup Expanded ViewModel")
        expandedViewModel = ExpandedPlayerViewModel(ExpandedPlayerRepository(this, SollavoDataStore.getInstance().getClientFeatures()))
        setupRepository(intent, false, savedInstance)
    }


    private fun setupRepository(intent: Intent, shouldReset: Boolean = false, savedInstance: Bundle? = null) {
        Logger.logD("ExpandedPlayerActivity: Setup player repository")
        expandedViewModel.setup(intent, shouldReset, savedInstance)
        // The last played show is handed to the view model only in on-demand-only mode.
        expandedViewModel.setIsOndemandOnly(isOnDemandOnly)

        if (isOnDemandOnly) {
            expandedViewModel.setLastPlayedShow(latestPlayedShow)
        }
        val clientFeatures = SollavoDataStore.getInstance().getClientFeatures()
        // Missing client features count as downloads disabled.
        val isDownloadFeatureEnabled = clientFeatures?.isDownloadsEnabled(false) ?: false
        val downloads = ShowsDownloadManager.getInstance(this, isDownloadFeatureEnabled)
        expandedViewModel.attachDownloadManager(downloads)
        expandedViewModel.setPageSourceValue(getPageSourceValue())
    }

    private fun setupUI() {
        Logger.logD("ExpandedPlayerActivity : set toolbar Title")
        toolbarContainer.background = ContextCompat.getDrawable(this, R.color.white)
        val toolbarTitleColor = ContextCompat.getColor(this, R.color.toolbar_title_color)
        dropdownImage.setColorFilter(toolbarTitleColor, PorterDuff.Mode.MULTIPLY)
        popupStationName.setTextColor(toolbarTitleColor)

        // Forwards activity lifecycle events to the YouTube view, so it follows the activity's
        // pause and destroy.
        lifecycle.addObserver(youtubePlayer)
    }


    private fun stopObservingDownloadNotifications() {
        Logger.logD("ExpandedPlayerActivity : Stop observing download notifications")
        // Clearing the field makes repeat calls do nothing, since unregisterReceiver throws for a
        // receiver that is not registered.
        _downloadManagerBroadcastReceiver?.let {
            unregisterReceiver(it)
            _downloadManagerBroadcastReceiver = null
        }
    }

    private fun updateDurationText(duration: String) {
        var status = View.VISIBLE

        // An empty duration hides both the text and its icon. Otherwise the text comes from the
        // view model, not from this argument.
        if (duration.isEmpty()) {
            status = View.GONE
        } else {
            descriptionDuration.text = expandedViewModel.getDuration()
        }
        descriptionDuration.visibility = status
        descriptionDurationImg.visibility = descriptionDuration.visibility
    }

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
            R.id.actionPlayerSpeed -> {
                AnalyticsHelper.fullPlayerActionClick("speed_change")
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val dialogView = inflater.inflate(R.layout.speed_layout, null, false)
                val dialog = AlertDialog.Builder(this, R.style.SimpleDialogTheme).setView(dialogView).show()
                val speedRecyclerView = dialogView.findViewById<RecyclerView>(R.id.speed_list)
                // Video and audio use different speed arrays, and the saved position is kept per
                // player type, so it always indexes the array of the same type.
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
                            // The dialog is shown before its list is filled, so the callback can
                            // capture it and close it after a pick.
                            dialog.dismiss()
                        }
                )
                speedRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                speedRecyclerView.adapter = adapter
            }
            R.id.speech_recognition -> {
                onVoiceButtonPressed()
            }
            R.id.actionRemoveDownload -> {
                expandedViewModel.onDownloadActionClick(true)
            }
        }
        // Runs for every item, including unmatched ids. Allowing state loss avoids an exception if
        // the activity state was already saved.
        actionsDialog?.dismissAllowingStateLoss()

    }

    /**
     * Runs the same download action as the menu's download item, without the permission check.
     */
    override fun allowReadWriteOperation() {

        expandedViewModel.onDownloadActionClick()
    }


    override fun canHandleBarPress(): Boolean {
        // Bar presses are never handled while the video player is active.
        return super.canHandleBarPress() && !expandedViewModel.isVideoPlayer()
    }

    override fun closeExpandedPlayer() {
        Logger.logD("ExpandedPlayerActivity : closeExpandedPlayer()")
        // While a show downloads, closing needs confirmation. The positive button only dismisses
        // and keeps the player open. The negative button cancels the download and closes.
        if (expandedViewModel.isShowDownloading()) {
            Logger.logD("ExpandedPlayerActivity : currently downloading. Show warning dialog")

            val closeWarningDialogBuilder = AlertDialog.Builder(this, R.style.SimpleDialogTheme)


            val onClickListener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        dialog?.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        // With no current show, 0 is passed as the id to cancel.
                        val downloadId = expandedViewModel.getCurrentShow()?.downloadId ?: 0

                        Logger.logD("ExpandedPlayerActivity : closeExpandedPlayer() : clear downloading")
                        // The download listener is detached before cancelling.
                        ShowsDownloadManager.getInstance(this@ExpandedPlayerActivity, false).downloadListener = null
                        SollavoClient.getClient().cancelCallback(downloadId)

                        // Calls the base implementation directly, so the download check is skipped
                        // and the warning cannot appear again.
                        super.closeExpandedPlayer()
                    }
                }

            }
            closeWarningDialogBuilder.setTitle(expandedViewModel.getDownloadDialogTitle())
            closeWarningDialogBuilder.setMessage(expandedViewModel.getDownloadDialogMessage())

            closeWarningDialogBuilder.setPositiveButton(expandedViewModel.getDownloadDialogPositive(), onClickListener)
            closeWarningDialogBuilder.setNegativeButton(expandedViewModel.getDownloadDialogNegative(), onClickListener)

            // If this check fails, no dialog is shown and the player stays open.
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

    override fun fastForwarding(speed: Float, pitch: Float) {
        if (!expandedViewModel.isVideoPlayer()) {
            Logger.logD("ExpandedPlayerActivity : fast forwarding")
            val playbackService = PlaybackService.getInstance()
            // With no running PlaybackService the speed is not applied, though the chosen position
            // is still saved.
            playbackService?.setPlayerSpeed(speed, pitch)
        } else {
            Logger.logD("ExpandedPlayerActivity: Set Video Player Speed")
            // The video player takes only the speed; pitch is ignored.
            expandedViewModel.setPlayerSpeed(speed)
        }
    }
}
