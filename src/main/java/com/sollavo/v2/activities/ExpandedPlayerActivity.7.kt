package com.sollavo.v2.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.utils.DateHelper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.utils.ImageUtils
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

// This file shows part 7 of the ExpandedPlayerActivity class. It holds the player
// callbacks, lifecycle overrides and the video intent factory.
// Members used here but declared in other parts:
//   private fun updateDurationText(duration: String)
//   fun onBackwardTapped()
//   fun onForwardTapped()
open class ExpandedPlayerActivity: DrawerBaseActivity(),
    YouTubePlayerListener, ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener,
    View.OnClickListener, SollavoClient.StateListener {

    companion object {
        private const val TAG = "ExpandedPlayerActivity"

        @JvmStatic
        fun getVideoIntent(
            context: Context,
            url: String,
            title: String?,
            summary: String?,
            allowsLandscape: Boolean,
            showMenuButton: Boolean,
            enableBanners: Boolean,
        ): Intent = ExpandedPlayerViewModel.getVideoIntent(
                context,
                url,
                title,
                summary,
                allowsLandscape,
                showMenuButton,
                enableBanners,
        )
    }

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var expandedViewModel: ExpandedPlayerViewModel
    /**
     * When true, onStop skips handleShowOnExit even if the activity is finishing.
     */
    private var forceClosed = false

    // Player View
    private lateinit var playerContainer: MiniPlayerView
    private lateinit var showDetailsHeroView: HeroViewV2

    override fun onPauseTapped() {
        Log.d(TAG, "On Pause button tapped")
        // Video content is controlled through the view model. Otherwise the base activity handles
        // audio playback.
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
        // Tapping the player image collapses the bottom sheet instead of opening anything.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {
        // If attaching the player throws for any reason, the activity closes instead of staying on
        // an unusable player.
        try {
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
        miniPlayerView.setPlayerStationName(SollavoDataStore.getInstance().currentStationName)
        playerContainer.setPlayerStationName(SollavoDataStore.getInstance().currentStationName)
        miniPlayerView.setPlayerStationLogo(AppConfigDataStore.getInstance().stationLogoUrl)
        // The expanded container shows the dropdown drawable where the mini player shows the
        // station logo.
        playerContainer.setPlayerStationLogo(ImageUtils.generateLocalPath(R.drawable.ic_dropdown_black))
        // The expanded container shares the mini player's callback, so controls in either view act
        // on the same playback.
        playerContainer.setPlayerCallback(miniPlayerView.playerCallback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.logD("$TAG : onSaveInstanceState")
        super.onSaveInstanceState(expandedViewModel.saveInstance())
    }

    override fun onStart() {
        super.onStart()
        Logger.logD("$TAG: ExpandedPlayerActivity lifecycle. onStart called")
        expandedViewModel.onStart()
        // Validity is checked after the view model's onStart. stateChanged repeats the check once
        // the client finishes loading.
        expandedViewModel.checkForValidData()
    }

    override fun onStateChange(
            youTubePlayer: YouTubePlayer,
            state: PlayerConstants.PlayerState,
    ) {
        // The raw YouTube state is stored first. Most branches below then overwrite it with the
        // matching PlaybackState.
        expandedViewModel.setPlayerState(state)
        when (state) {
            // UNKNOWN and UNSTARTED both reset to INITIAL rather than to a paused or stopped
            // state.
            PlayerConstants.PlayerState.UNKNOWN, PlayerConstants.PlayerState.UNSTARTED -> {
                Logger.logD("$TAG: YouTube player stopped")
                expandedViewModel.setPlayerState(PlaybackState.INITIAL)
            }

            PlayerConstants.PlayerState.ENDED -> {
                // A finished video moves on to the next item, like the forward button.
                onForwardTapped()
            }

            PlayerConstants.PlayerState.VIDEO_CUED -> {
                Logger.logD("$TAG: Video cued")
                // A cued video starts at once. onPlayTapped sends it to the video player because
                // isVideoPlayer is true in that case.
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
        // isFinishing is false when the activity is only backgrounded or recreated, so the exit
        // handling runs once, on a real close. A set forceClosed flag suppresses it even then.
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
        expandedViewModel.setVideoDuration(duration)
        // The duration arrives in seconds as a float and is truncated before conversion, so 212.7
        // becomes 212 and then 212000 ms. Anything of 1000 ms or less (a 0 or 1 second reading)
        // clears the text rather than formatting it.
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
        // Pause and resume commands reuse the tap handlers so they get the same video/audio
        // dispatch.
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
        // When no PlaybackService instance exists, the rewind request is dropped.
        PlaybackService.getInstance()?.rewindsPlayback(speed)
    }

    override fun shouldInflateMenu() = false

    override fun showShadow() = false

    override fun stateChanged(client: SollavoClient?) {
        Logger.logD("$TAG: SollavoClient loaded state - ${client?.state.toString()}")
        // A null client or any state other than LOADED leaves the data unchecked.
        if (client?.state == SollavoClient.ClientState.LOADED) {
            expandedViewModel.checkForValidData()
        }
    }

    override fun updateMiniPlayerUI(playbackState: PlaybackState) {
        Logger.logD("$TAG: Update player UI")
        super.updateMiniPlayerUI(playbackState)
        expandedViewModel.setPlayerState(playbackState, false)
        // The duration text is refreshed after the new state is applied, so it matches the stored
        // duration.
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

    override fun analyticsEventName(): String = "full-player-page"
}
