/*
 * Drives the expanded player page: it turns the launch Intent into a current show and a set of
 * flags, decides whether the page acts as a live player, a post player or a YouTube video player,
 * and publishes what the activity must show through LiveData fields and the
 * ExpandedRepositoryListener callbacks. The expected call order is setup, then setMiniPlayer, then
 * onStart and onResume, with onPause, onStop and onDestroy at the end. Several lateinit fields
 * (actionBarListener, player, topPlayer, downloadManager, actionsMenu) are filled by those steps,
 * and methods that touch them fail if called earlier. Audio playback runs from checkShouldAutoPlay
 * through invokePlay and play to a preroll request, whose handler tells the listener how to start.
 * YouTube time, duration and state arrive through property setters that update one shared
 * YouTubePlaybackModel and push it to both mini players.
 */
package com.sollavo.v2.presenters.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.LikeDislikeManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RemindersManager
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PlayingSongsModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.YouTubePlaybackModel
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.player.playback.PlaybackState
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.DateHelper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.ActionBarListener
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.enums.VideoType
import com.sollavo.v2.utils.FullPlayerUtils
import com.sollavo.v2.utils.LinkChecker
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.KissActionBar
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.toFloat
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener

import java.util.EnumSet
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The four listener interfaces route data store notifications, reminder schedule results, playlist
 * taps and like/dislike results back into this object. A null clientFeatureModel makes downloads,
 * the reminders page, the playlist sheet and the preroll push ids unavailable. It also removes the
 * feature-flag reason for disabling voice.
 */
open class ExpandedPlayerRepository(
        private val _context: Context,
        private val clientFeatureModel: ClientFeaturesModel?
) :
        DataStore.ModelsListener,
        RemindersManager.Listener,
        GenericListAdapter.GenericListListener,
        LikeDislikeManager.LikeDislikeManagerListener {


    /**
     * Created in setup, so every method that sets its show or song or forwards a tap must run
     * after setup.
     */
    private lateinit var actionBarListener: ActionBarListener
    /**
     * Every call goes through a safe call, so while no listener is set the preroll outcome and the
     * SC link requests are silently dropped.
     */
    var listener: ExpandedRepositoryListener? = null
    lateinit var downloadManager: ShowsDownloadManager
    private var isVoiceDisabled = false
    /**
     * Set in handleIntent. It is false only when the shared name extra is exactly "hero". A
     * missing extra or any other name leaves autoplay allowed.
     */
    private var shouldStartPlay =
            false
    /**
     * Set by the caller. It changes the fallback show in getValidShow, the stop mode in
     * handleShowOnExit, where getStoredPosition reads from, and whether onMoreActionClick checks
     * the download URL.
     */
    var isOnDemandOnly = false
    /**
     * Filled by handleIntent from ISPLAYABLE, defaulting to true. refreshPage, setupMiniPlayer,
     * onStop and onModelFetched unwrap it with !!, so they need setup to have run first.
     */
    private val _isPlayable =
            MutableLiveData<Boolean>()
    var isFullPlayerAsHome = false
    /**
     * Read from AS_HOME_KEY, defaulting to true. handleIntent ANDs it into isFullPlayerAsHome, and
     * handleShowOnExit uses it to stop a still-playing stream.
     */
    private var reallyUseFull =
            true
    private lateinit var intent: Intent
    private var isFromDeepLink =
            false
    /**
     * Makes checkShouldAutoPlay act once per setup. setup clears it only when shouldReset is true,
     * so a plain re-setup does not autoplay again.
     */
    private var didCheckAutoplay =
            false
    private var isAutoPlay =
            false
    private var isLoggedIn =
            false
    private var isSubscribedIn =
            false
    private lateinit var likeDislikeManager: LikeDislikeManager
    var downloadErrorMessage: String? = null
    private var downloadedShowBmp: Bitmap? =
            null

    /**
     * Tells the activity to close. It starts from CLOSE_OPENED_KEY and is recomputed in onResume.
     */
    private val _shouldFinish =
            MutableLiveData<Boolean>()
    /**
     * Holds the last download status set by setDownloadState, one of the ShowsDownloadManager
     * STATUS_ values.
     */
    private val _previousDownloadState =
            MutableLiveData<Int>()

    /**
     * Display time for the current post. It comes from ADD_DATE_KEY, falls back to the show
     * calendar in getValidShow, and is reset by searchForData when the played show changes.
     */
    var postTime: String? = null
    private var sharedName: String? =
            ""

    private val _mShow =
            MutableLiveData<ShowModel>()

    private val _reminderExistsLiveData =
            MutableLiveData<Boolean>()

    /**
     * Whole percent from 0 to 100. It is written only while a download is in STATUS_DOWNLOADING
     * and otherwise keeps its last value.
     */
    var percentProgress = 0

    private var mLastPrerollRequestTime: Long = 0

    /**
     * isEndless and isContinuous are copied from the Intent. isVideoPlayer is true whenever
     * URL_KEY holds a non-empty URL, and it wins over every other player type in setPlayerType.
     */
    private var isEndless = false
    private var isContinuous = false
    private var isVideoPlayer = false

    /**
     * The first value is the tapped post's show. The second is whether it may be opened: true when
     * the user is logged in and subscribed, or when the show is not premium.
     */
    private val _postClickLiveData =
            MutableLiveData<Pair<ShowModel?, Boolean>>()

    private val _podcastResultLiveData =
            MutableLiveData<String?>()

    private val _toastLiveData =
            MutableLiveData<String?>()

    private val _playerTypeLiveData =
            MutableLiveData<MiniPlayerView.PlayerType?>()

    /**
     * The second value is the message resource id from the like manager, or -1 when no message
     * should be shown.
     */
    private val _likeStatusLiveData =
            MutableLiveData<Pair<Rating?, Int>>()

    private val _menuLiveData =
            MutableLiveData<Menu>()

    private val _autoplayLiveData =
            MutableLiveData<Boolean>()

    private val _videoTypeLD =
            MutableLiveData<VideoType?>()

    /**
     * The YouTube URL now loaded. Next and previous compare it with each post's clickURL, so it
     * must hold exactly the URL stored in the post list.
     */
    private var videoUrl: String? =
            ""

    /**
     * Set by the caller. getValidShow uses it with !! when isOnDemandOnly is set and neither the
     * Intent nor the played show provides one, so it must be non-null then.
     */
    var lastPlayedShow: ShowModel? = null

    /**
     * These flags are derived in getValidShow and setPlayerType and only read back through
     * isActionAvailable. They keep the last values computed, even after the show changes.
     */
    private var contactUsExists =
            false
    private var speedExists =
            false
    private var downloadUrlExists =
            false
    private var remindersExists =
            false
    /**
     * Decides whether onMoreActionClick shows the added or the plain reminder icon. reminderAdded,
     * removeReminder and onScheduleLoaded update it.
     */
    private var isReminderAdded =
            false

    /**
     * The last playback state seen. It is stored even before the mini players exist, so
     * setMiniPlayer can apply it to them once they do.
     */
    private var playbackState: PlaybackState =
            PlaybackState.INITIAL

    /**
     * Seconds into the YouTube video. It is copied into youtubeModel only while the state is
     * PLAYING, so a paused model keeps its older time. Every set pushes the model to both mini
     * players, which must already be attached.
     */
    var youtubeCurrentTime : Float = 0f
        set(value) {
            field = value
            if (youtubeModel.state == PlayerConstants.PlayerState.PLAYING) {
                youtubeModel.currentTime = field
            }
            updateMiniPlayerWithYouTube()
        }

    /**
     * Unlike the current time, the duration is always copied into the model, whatever the player
     * state.
     */
    var youtubeDuration: Float = 0f
        set(value) {
            field = value
            youtubeModel.duration = field
            updateMiniPlayerWithYouTube()
        }

    /**
     * One instance, created on first use and then changed in place by the three setters. The mini
     * players receive this same object each time.
     */
    val youtubeModel: YouTubePlaybackModel by lazy {
        YouTubePlaybackModel(state = PlayerConstants.PlayerState.UNKNOWN,
                currentTime = 0f,
                duration = 0f,
                error = PlayerConstants.PlayerError.UNKNOWN,
                playbackQuality = PlayerConstants.PlaybackQuality.UNKNOWN,
                playbackRate = PlayerConstants.PlaybackRate.RATE_1)
    }

    /**
     * Assigned from outside once the YouTube view is ready. onDestroy and onError clear it, and
     * each use here checks it for null first.
     */
    var mYouTubePlayer : YouTubePlayer? = null
    /**
     * Mirrors the YouTube player state into youtubeModel. playingVideo reads it, and each change
     * refreshes both mini players.
     */
    var youtubeState : PlayerConstants.PlayerState = PlayerConstants.PlayerState.UNKNOWN
        set(value) {
            field = value
            youtubeModel.state = value
            updateMiniPlayerWithYouTube()
        }

    /**
     * The type resolved by the last loadYoutubeUrl call. The next call compares against it to
     * choose between doing nothing, cueing a new video, or a full reload.
     */
    var videoType : VideoType = VideoType.Unknown
    /**
     * Passed to getPosts as the page source for the VIDEOS list. Its default is the four-letter
     * text "null", not a null reference.
     */
    var pageSourceValue = "null"
    /**
     * player and topPlayer are always assigned together by setMiniPlayer. The YouTube setters,
     * setPlayerType and the video navigation methods use both.
     */
    lateinit var player : MiniPlayerView
    private lateinit var topPlayer : MiniPlayerView
    /**
     * Inflated afresh by prepareMenu in onStart. Visibility changes made by onMoreActionClick stay
     * on this Menu until the next onStart inflates a new one.
     */
    lateinit var actionsMenu : Menu
    /**
     * The bundle handed to setup. checkShouldAutoPlay uses it to choose between autoplay and
     * restore, and onModelFetched clears it to force the autoplay path.
     */
    var savedInstanceState: Bundle? = null

    val mShow: LiveData<ShowModel>
        get() = _mShow

    val shouldFinish: LiveData<Boolean>
        get() = _shouldFinish

    val previousDownloadState: LiveData<Int>
        get() = _previousDownloadState

    val reminderExists: LiveData<Boolean>
        get() = _reminderExistsLiveData

    val postClick: LiveData<Pair<ShowModel?, Boolean>>
        get() = _postClickLiveData

    val podcastResult: LiveData<String?>
        get() = _podcastResultLiveData

    val toast: LiveData<String?>
        get() = _toastLiveData

    val playerType: LiveData<MiniPlayerView.PlayerType?>
        get() = _playerTypeLiveData

    val likeStatus: LiveData<Pair<Rating?, Int>>
        get() = _likeStatusLiveData

    val menu: LiveData<Menu>
        get() = _menuLiveData

    val autoplayLiveData: LiveData<Boolean>
        get() = _autoplayLiveData

    val videoTypeLD: LiveData<VideoType?>
        get() = _videoTypeLD

    /**
     * Returns null when the service has no live instance, and every caller here checks for that.
     */
    private fun getPlaybackService(): PlaybackService? {
        return PlaybackService.instance
    }

    /**
     * Only a null description falls back to the summary. A blank description trims to "" and gives
     * false even if a summary exists. With no show loaded the answer is false.
     */
    fun shouldAttachDescription(): Boolean {
        var shouldAttach = false

        if (mShow.value != null) {
            var showDescription = mShow.value!!.description
            showDescription = if (showDescription != null) {
                showDescription.trim()
            } else {
                val shortDescription = mShow.value!!.summary
                shortDescription?.trim() ?: ""
            }

            if (!TextUtils.isEmpty(showDescription)) {
                shouldAttach = true
            }
        }
        Logger.logD("ExpandedRepository: Should Attach description to player: $shouldAttach")
        return shouldAttach
    }

    /**
     * Returns the same LiveData as shouldFinish.
     */
    fun shouldFinishActivity(): LiveData<Boolean> {
        return shouldFinish
    }

    val isPlayable: LiveData<Boolean>
        get() = _isPlayable

    /**
     * A second name for isPlayable, backed by the same MutableLiveData.
     */
    val playableLiveData: LiveData<Boolean>
        get() = isPlayable

    fun isFullSollavoRadio(): Boolean {
        return AppConfigDataStore.getInstance().isFullSollavoRadioApp
    }

    /**
     * isFullPlayerHome runs before handleIntent because handleIntent ANDs its result with the
     * Intent's AS_HOME flag. The like manager is created first because getValidShow, called from
     * handleIntent, gives it the show.
     */
    fun setup(intent: Intent, shouldReset: Boolean, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : setup")
        isFullPlayerAsHome = isFullPlayerHome()
        actionBarListener = ActionBarListener(_context)
        likeDislikeManager = LikeDislikeManager(this)
        if (shouldReset) {
            didCheckAutoplay = false
        }
        handleIntent(intent, savedInstanceState)
    }

    /**
     * Run when the page is left. With nothing playing it stops the service in one of three ways;
     * if something is still playing it stops only a non-live stream on a full-player home page
     * opened with AS_HOME false.
     */
    fun handleShowOnExit() {
        Logger.logD("ExpandedRepository : Handle show on exit")

        // Counts as idle only when the service is neither playing nor buffering and the last
        // action was not the PLAY action, so a play that was just requested is not stopped.
        if (!PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isBuffering() && !TextUtils.equals(
                        PlaybackServiceHelper.getLastAction(),
                        "com.sollavo.core.player.action.PLAY"
                )
        ) {
            Logger.logE("ERROR: ExpandedPlayerActivity will stop service")
            // The notification flag is cleared after use, so only the first exit after opening
            // from a notification takes the false-flag stop.
            if (!isOnDemandOnly) {
                if (PreferenceSettings.getInstance().openedFromNotification) {
                    PlaybackServiceHelper.stop(_context, false)
                    PreferenceSettings.getInstance().openedFromNotification = false
                    Logger.logD("ExpandedRepository : Stop playback. because it was opened from notification.")
                } else {
                    PlaybackServiceHelper.stop(_context, true)
                    Logger.logD("ExpandedRepository : Stop playback. because it was NOT opened from notification. Clear show")
                }
            } else {
                PlaybackServiceHelper.stop(_context, false)
                Logger.logD("ExpandedRepository : Stop playback. Because it's on demand only.")
            }
        } else {
            if (isFullPlayerHome() && !reallyUseFull) {
                if (!isLiveShow()) {
                    Logger.logD(
                            "ExpandedRepository : Stop playback, because isFullPlayerAsHome: " + isFullPlayerHome() +
                                    " and really not use full: " + !reallyUseFull +
                                    " and not is live " + !isLiveShow()
                    )
                    PlaybackServiceHelper.stop(_context, true)
                }
            }
        }
    }

    /**
     * Returns the model the like manager and action bar now track, or null when no show is loaded.
     * On a playable live page that is not a post player, the song wins over the show. When both
     * are null, the top player is refreshed and null is returned without touching the like
     * manager.
     */
    fun refreshPage(show: ShowModel?, song: SongModel?, isLive: Boolean): Model? {
        Logger.logD("ExpandedRepository : refresh page called")
        if (mShow.value == null) {
            return null
        }
        if (isLive) {
            // Both isPlayable and playerType must already be set by setup and setMiniPlayer,
            // because isPlayable is unwrapped with !!.
            if (isPlayable.value!! && playerType.value != MiniPlayerView.PlayerType.POSTPLAYER) {
                if (song != null) {
                    actionBarListener.song = song
                    likeDislikeManager.setFavModel(song)
                    Logger.logD("ExpandedRepository : set song model for like manager and actionBar")
                    return song
                } else if (show != null) {
                    actionBarListener.show = mShow.value
                    likeDislikeManager.setFavModel(mShow.value!!)
                    Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")
                    return mShow.value
                } else {
                    topPlayer.setPlayed(show, song, isLive)
                    return null
                }
            }
        }
        actionBarListener.show = mShow.value
        likeDislikeManager.setFavModel(mShow.value!!)
        Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")
        return mShow.value
    }

    /**
     * Only non-playable pages change anything: both players get setupScheduledShow(false).
     * Playable pages leave the players as they are.
     */
    private fun setupMiniPlayer() {
        Logger.logD("ExpandedRepository : setup MiniPlayer")
        if (!isPlayable.value!!) {

            player.setupScheduledShow(false)
            topPlayer.setupScheduledShow(false)
        }
    }


    /**
     * A "list=" parameter wins over "v=", and the id is everything after the last match. For
     * example, "…watch?v=a1&list=P9" gives Playlist("P9") and "…watch?v=a1" gives Video("a1"). A
     * null or empty URL is first replaced by VIDEO_TEST_URL, and that value is stored back into
     * videoUrl.
     */
    private fun getYoutubeVideoType(): VideoType {
        Logger.logD("ExpandedRepository : Request Youtube video type")
        var isList = false
        if (videoUrl.isNullOrEmpty()) {
            videoUrl = VIDEO_TEST_URL
        }
        val listParam = "list="
        val videoParam = "v="
        var videoPart: String? = null
        if (videoUrl != null) {
            if (videoUrl!!.lastIndexOf(listParam) != -1) {
                isList = true
                videoPart = videoUrl!!.substring(videoUrl!!.lastIndexOf(listParam) + listParam.length)
            } else {
                videoPart = videoUrl!!.substring(videoUrl!!.lastIndexOf(videoParam) + videoParam.length)
            }
        }
        return (videoPart?.run { if (isList) VideoType.Playlist(this) else VideoType.Video(this) }
                ?: VideoType.Unknown)
    }

    /**
     * Chooses the player type and the action flags that go with it, then starts the follow-up
     * loads and passes the type to both mini players. Because it writes to player and topPlayer at
     * the end, it runs only from setMiniPlayer.
     */
    private fun setPlayerType() {
        Logger.logD("ExpandedRepository : set correct player type")
        val isCurrentShow: Boolean
        val isLive: Boolean
        if (isVideoPlayer) {
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.VIDEOPLAYER
            speedExists = false
            remindersExists = false
        } else if (_mShow.value != null) {
            val currentShow = SollavoDataStore.getInstance().currentShow
            isCurrentShow = if (currentShow != null) {
                TextUtils.equals(_mShow.value?.streamUrl, currentShow.streamUrl)
            } else {
                false
            }
            // A show counts as live when it is both endless and live, or when its stream URL
            // equals that of the data store's current show. Any other show, including a past
            // episode, becomes a post player.
            isLive = (_mShow.value?.isEndless!! && _mShow.value?.isLive!!) || isCurrentShow || _mShow.value == null && isFullPlayerAsHome

            _playerTypeLiveData.value = if (isLive) {
                speedExists = false
                remindersExists = isRemindersPageExists()
                MiniPlayerView.PlayerType.LIVEPLAYER
            } else {
                speedExists = true
                remindersExists = false
                MiniPlayerView.PlayerType.POSTPLAYER
            }
        } else {
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
        }
        Logger.logD("ExpandedRepository: Current player type is ${playerType.value}")
        // A post player for a past show with downloads enabled refreshes the download state, which
        // needs downloadManager to be assigned. A live player with a reminders page loads the
        // schedule, and the result comes back through onScheduleLoaded or onScheduleLoadFailed.
        if (playerType.value == MiniPlayerView.PlayerType.POSTPLAYER) {
            if (isDownloadAvailable(false) && _mShow.value != null && _mShow.value?.tense == DateHelper.Tense.PAST) {
                refreshDownloadState()
            }
        } else if (playerType.value == MiniPlayerView.PlayerType.LIVEPLAYER) {
            if (isRemindersPageExists()) {
                Logger.logD("ExpandedRepository : load scheduled")
                RemindersManager.getInstance().loadSchedule()
            }
        }
        player.playerType = playerType.value
        topPlayer.playerType = playerType.value
    }

    /**
     * Both conditions are needed: a SCHEDULE entry among the tab pages and a REMINDERS entry among
     * the pages. With no client features or no pages model the answer is false.
     */
    private fun isRemindersPageExists(): Boolean {
        Logger.logD("ExpandedRepository : Check if reminder page exists")
        val pagesModel = clientFeatureModel?.pagesModel

        if (pagesModel != null) {
            val tabsExists: Boolean = pagesModel.tabPages.any { it.type === PageModel.Type.SCHEDULE }

            if (tabsExists) {
                return pagesModel.pages.any { it.type === PageModel.Type.REMINDERS }
            }
        }
        return false
    }

    /**
     * True for a show that is both live and endless, or whenever the playback store reports the
     * played show as live, even when no show is loaded here.
     */
    private fun isLiveShow(): Boolean {
        val isPlayedLiveShow: Boolean
        val show = mShow.value

        isPlayedLiveShow = show != null && (show.isLive && show.isEndless) || PlaybackDataStore.getInstance().isPlayedShowLive

        Logger.logD("ExpandedRepository: check if show Live: $isPlayedLiveShow")
        return isPlayedLiveShow
    }

    /**
     * The false argument is passed to isDownloadsEnabled by every caller here. With no client
     * features the answer is false.
     */
    private fun isDownloadAvailable(anyStation: Boolean): Boolean {
        return clientFeatureModel?.isDownloadsEnabled(anyStation) == true
    }

    /**
     * The context is added as a listener only when it implements YouTubePlayerListener. Only a
     * single video is cued here, at 0 seconds; a playlist or unknown type leaves the player empty.
     */
    fun configureYouTubePlayer() {
        Logger.logD("ExpandedRepository : setup YouTube player")
        if (_context is YouTubePlayerListener) {
            mYouTubePlayer?.addListener(_context)
        }

        player.joinToYouTube(mYouTubePlayer)
        topPlayer.joinToYouTube(mYouTubePlayer)

        val videoId = if (videoType is VideoType.Video)
            (videoType as VideoType.Video).videoId else null

        videoId?.run { mYouTubePlayer?.cueVideo(this, 0f) }

    }

    /**
     * The state is stored first, so it is not lost when the players are not attached yet. The top
     * player is updated whenever the players exist, while the main player is updated only when
     * updateMiniPlayer is true.
     */
    fun setPlayerState(state: PlaybackState, updateMiniPlayer: Boolean) {
        storeLastPlayerState(state)

        if (::player.isInitialized) {
            if (updateMiniPlayer) {
                player.playbackState = state
            }
            topPlayer.playbackState = state
        }
    }

    /**
     * Runs its checks once per setup. Without a saved bundle it autoplays only when both the
     * Intent autoplay flag and shouldStartPlay are true. With a bundle it re-prepares the show
     * only if the saved stream URL matches the current one.
     */
    fun checkShouldAutoPlay() {
        if (!didCheckAutoplay) {
            Logger.logD("ExpandedRepository : Check should auto play")
            didCheckAutoplay = true
            if (savedInstanceState == null) {
                if (isAutoPlay && shouldStartPlay) {
                    PlaybackService.shouldReload = true
                    Logger.logD("ExpandedRepository: should start autoplay selected show")
                    invokePlay()
                } else {
                    // A stored position above 0 sets shouldReload to false on the playback
                    // service.
                    if (getStoredPosition() > 0) {
                        PlaybackService.shouldReload = false
                    }
                }
            } else {
                Log.d(TAG, "Data in savedInstanceStat exists")
                // PLAYED_POST_SHOW is written by saveInstance only for a post player, so a missing
                // key or a different show falls through to the live player type.
                val savedStreamUrl: String? = savedInstanceState?.getString(ExpandedPlayerActivity.PLAYED_POST_SHOW, "")
                val currentStreamUrl: String = if (_mShow.value != null && !TextUtils.isEmpty(_mShow.value?.streamUrl)) _mShow.value?.streamUrl!! else ""

                if (!TextUtils.isEmpty(savedStreamUrl) && !TextUtils.isEmpty(currentStreamUrl) && TextUtils.equals(savedStreamUrl, currentStreamUrl)) {
                    PlaybackDataStore.getInstance().playedShow = _mShow.value
                    PlaybackServiceHelper.prepare(_context, _mShow.value)
                    Logger.logD("ExpandedRepository: Prepare show to play after restore")
                } else {
                    Logger.logD("ExpandedSETUP: PlayerRepository. check for autoplay. Set player to LIVE")
                    _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
                }
            }
        } else {
            Logger.logD("ExpandedRepository: Already did check for autoplay")
        }
    }

    /**
     * Checks the data store's station model against the favorites kept in PreferenceSettings.
     */
    fun checkStationInFavorites(): Boolean {
        Logger.logD("ExpandedRepository : Check station in favorites")
        return PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().stationModel)
    }

    /**
     * The context is cast to AppCompatActivity, so this throws ClassCastException for any other
     * context. Without client features both push ids passed on are null.
     */
    fun checkGCM() {
        val utils = GcmRegisterUtils(_context as AppCompatActivity)
        utils.checkGcm(clientFeatureModel?.pushRegId, clientFeatureModel?.pushSenderId)
    }

    /**
     * Only a post player with a show stores its stream URL. checkShouldAutoPlay compares this
     * value after a restore to decide whether to prepare the same show again.
     */
    fun saveInstance(): Bundle {
        val savedInstanceState = Bundle()
        if (playerType.value == MiniPlayerView.PlayerType.POSTPLAYER && _mShow.value != null) {
            savedInstanceState.putString(ExpandedPlayerActivity.PLAYED_POST_SHOW, _mShow.value?.streamUrl)
        }
        return savedInstanceState
    }

    /**
     * When no show came in the Intent, it tries the played show from PlaybackDataStore, then
     * either lastPlayedShow (on-demand only) or the data store's current show. It then derives the
     * action flags, the like and action bar model, and a missing post time from whatever show
     * results.
     */
    private fun getValidShow(selectedShow: ShowModel?) {
        Logger.logD("ExpandedRepository : Try to get valid show to play")
        if (selectedShow == null) {
            Logger.logD("ExpandedRepository: Show is null, try to get the played show")
            _mShow.value = PlaybackDataStore.getInstance().playedShow
            Logger.logD("ExpandedRepository: Show exists ${_mShow.value != null}")
            if (_mShow.value == null) {
                if (isOnDemandOnly) {
                    _mShow.value = lastPlayedShow!!
                } else {
                    _mShow.value = SollavoDataStore.getInstance().currentShow
                    Logger.logD("ExpandedRepository: Show still null, try to get the current show. Show exists ${_mShow.value != null}")
                }
            }
        } else {
            Logger.logD("ExpandedRepository: Show is not null: ${_mShow.value}")
        }
        downloadUrlExists = _mShow.getValue() != null && !TextUtils.isEmpty(_mShow.getValue()?.downloadURL)
        contactUsExists = _mShow.getValue() != null && _mShow.getValue()?.getInTouch != null
        // Voice is disabled when the client features turn it off, when the last posted player type
        // is VIDEOPLAYER, or when there is no connection at this moment. It is not recomputed when
        // the connection returns.
        isVoiceDisabled = clientFeatureModel != null && !clientFeatureModel.isVoiceEnabled || _playerTypeLiveData.getValue() === MiniPlayerView.PlayerType.VIDEOPLAYER || !ConnectionListener.getInstance().checkConnection()
        actionBarListener.show = _mShow.getValue()
        mShow.getValue()?.let { likeDislikeManager.setFavModel(it) }
        // An Intent-supplied post time is kept. Only a null or empty one is replaced from the show
        // calendar.
        if (postTime.isNullOrEmpty() && _mShow.getValue()?.calendar != null) {
            postTime = DateHelper.getPlayerTime(_mShow.getValue()?.calendar)
        }
    }


    /**
     * Returns false whenever the service instance is null, even if PlaybackServiceHelper reports
     * playing or buffering.
     */
    private fun isPlaying(): Boolean {
        val playbackService = getPlaybackService()
        return playbackService != null && (playbackService.isPlaying || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering())
    }

    /**
     * Speeds are matched by exact float equality. For example, 1.5f maps to RATE_1_5 but 1.49f
     * does not.
     */
    private fun getPlaybackRate(speed: Float): PlayerConstants.PlaybackRate {
        var rate: PlayerConstants.PlaybackRate = PlayerConstants.PlaybackRate.RATE_0_25
        if (speed != rate.toFloat()) {
            rate = PlayerConstants.PlaybackRate.RATE_0_5
            if (speed != rate.toFloat()) {
                rate = PlayerConstants.PlaybackRate.RATE_1
                if (speed != rate.toFloat()) {
                    // Unknown speeds fall back to the normal rate
                    if (speed == PlayerConstants.PlaybackRate.RATE_1_5.toFloat()) {
                        rate = PlayerConstants.PlaybackRate.RATE_1_5
                    } else if (speed == PlayerConstants.PlaybackRate.RATE_2.toFloat()) {
                        rate = PlayerConstants.PlaybackRate.RATE_2
                    }
                }
            }
        }
        return rate
    }

    /**
     * The offset is clamped to the video. With 20 s played, -30 gives -10, which becomes 0. With
     * 100 s of 120 s played, +30 gives 130, which becomes 120. Nothing happens when no YouTube
     * player is attached.
     */
    private fun calculateSeekPosition(second: Int) {
        try {
            mYouTubePlayer?.let {
                var position = youtubeCurrentTime + second
                if (position < 0f) {
                    position = 0f
                } else if (position > youtubeDuration) {
                    position = youtubeDuration
                }
                it.seekTo(position)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restarts the current video when at least 10 whole seconds have played. Otherwise it loads
     * the entry before the current one in the VIDEOS post list and updates both mini players'
     * titles.
     */
    fun onBackwardTapped() {
        Logger.logD("ExpandedRepository: on backward tapped")

        try {
            val videosList = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
            var currentVideo: PostModel? = null

            if (videosList != null) {
                val list = videosList.posts

                try {
                    if (mYouTubePlayer != null) {
                        // The time is truncated before the comparison, so 9.8 s counts as 9 and
                        // goes to the previous video instead of restarting.
                        if (youtubeCurrentTime.toInt() >= 10) {
                            mYouTubePlayer?.run {
                                try {
                                    seekTo(0f)
                                } catch (error: Exception) {
                                    error.printStackTrace()
                                }
                            }
                            return
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The loop leaves currentVideo on the matched entry. When that entry is the first
                // in the list, the same video is loaded again.
                var index: Int = -1

                for (i in list.indices) {
                    currentVideo = list[i]
                    if (currentVideo.clickURL == videoUrl) {
                        index = i
                        break
                    }
                }

                if (index - 1 >= 0) {
                    currentVideo = list[index - 1]
                }
            }
            if (currentVideo != null) {
                try {
                    Logger.logD("ExpandedRepository: Previous video exists. Try to play it")
                    if (mYouTubePlayer != null) {
                        videoUrl = currentVideo.clickURL
                        mYouTubePlayer?.pause()
                        loadYoutubeUrl()
                        player.setPlayed(currentVideo.title, currentVideo.summary)
                        topPlayer.setPlayed(currentVideo.title, currentVideo.summary)
                    }
                } catch (error: Exception) {
                    error.printStackTrace()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Loads the entry after the current one in the VIDEOS post list. When the URL is not found,
     * the index moves from -1 to 0 and the first post is loaded.
     */
    fun onForwardTapped() {
        Logger.logD("ExpandedRepository: On Forward tapped")
        try {
            val postsModelList = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
            var currentVideo: PostModel? = null

            if (postsModelList != null) {
                val list = postsModelList.posts

                var index: Int = -1

                for (i in list.indices) {
                    currentVideo = list[i]
                    if (currentVideo.clickURL == videoUrl) {
                        index = i
                        break
                    }
                }

                // On the last entry the new index equals the list size, so currentVideo stays on
                // the last post and that video is loaded again.
                index += 1
                if (index < list.size) {
                    currentVideo = list[index]
                }
            }

            if (currentVideo != null) {
                try {
                    Logger.logD("ExpandedRepository: Next video exists. try tp play it")
                    if (mYouTubePlayer != null) {
                        videoUrl = currentVideo.clickURL
                        mYouTubePlayer?.pause()
                        loadYoutubeUrl()
                        player.setPlayed(currentVideo.title, currentVideo.summary)
                        topPlayer.setPlayed(currentVideo.title, currentVideo.summary)
                    }
                } catch (error: Exception) {
                    error.printStackTrace()
                }

            }


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns true only with an attached YouTube player whose last reported state is PLAYING.
     */
    fun playingVideo(): Boolean {
        return try {
            Log.d(TAG, "Check if Youtube playing now")
            mYouTubePlayer != null && youtubeState === PlayerConstants.PlayerState.PLAYING
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    }

    /**
     * Only the video player saves anything here: the truncated position and duration in seconds,
     * and a finished flag.
     */
    fun onPause() {
        Logger.logD("ExpandedRepository : onPause")
        try {
            if (playerType.value == MiniPlayerView.PlayerType.VIDEOPLAYER && mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl, youtubeCurrentTime.toInt(), youtubeDuration.toInt())
                // The flag uses exact equality, so 120.0 of 120.0 counts as finished and 119.9
                // does not.
                PreferenceSettings.getInstance().setShowFinished(videoUrl, youtubeCurrentTime == youtubeDuration)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Only the reference is dropped; the player is not paused or released here.
     */
    fun onDestroy() {
        Logger.logD("ExpandedRepository : release YouTube player in onDestroy")
        mYouTubePlayer = null
    }

    private fun storeLastPlayerState(playbackState: PlaybackState) {
        Logger.logD("ExpandedRepository: Store last playback state: $playbackState")
        this.playbackState = playbackState
    }

    /**
     * Both mini players must already be attached, so the YouTube setters must not fire before
     * setMiniPlayer.
     */
    private fun updateMiniPlayerWithYouTube() {
        player.updateWithYoutubeModel(youtubeModel)
        topPlayer.updateWithYoutubeModel(youtubeModel)
    }

    /**
     * Starts the show chosen for autoplay. An endless show that is not in the past plays live only
     * when it is ongoing; every other case goes through playWithSoundCloudCheck. With no show, the
     * tense is taken as ONGOING.
     */
    private fun invokePlay() {
        Logger.logD("ExpandedRepository : Check is should auto play")

        // When the show is already the one playing, it only marks the service for reload and
        // returns, so the running stream is not restarted.
        if (mShow.value != null && mShow.value == PlaybackDataStore.getInstance().playedShow && PlaybackServiceHelper.isPlaying()) {
            PlaybackService.shouldReload = true
            Log.d(TAG, "Current played show is the same as selected. Exit from auto play.")
            return
        }
        PlaybackServiceHelper.stop(_context, true, true)
        _autoplayLiveData.postValue(true)
        SollavoDataStore.getInstance().clientFeatures
        val tense = if (mShow.value != null) mShow.getValue()?.getTense() else DateHelper.Tense.ONGOING
        if (tense != DateHelper.Tense.PAST && isEndless) {
            if (tense === DateHelper.Tense.ONGOING) {
                Log.d(TAG, "play live")
                PlaybackServiceHelper.playLive(_context)
            }
        } else {
            playWithSoundCloudCheck(tense!!)
        }
    }

    private fun checkForChecker(): Boolean {
        return false
    }

    /**
     * When isSCInWebView is set and the show is in the past with a non-empty lawStreamUrl, the
     * show is stored as played and the listener opens that link instead of playing. In every other
     * case play is called.
     */
    private fun playWithSoundCloudCheck(tense: DateHelper.Tense) {
        Logger.logD("ExpandedRepository : try to play with SC check")
        if (!SollavoDataStore.getInstance().clientFeatures.isSCInWebView) {
            if (checkForChecker()) {
                LinkChecker(
                        _mShow.getValue()?.getStreamUrl(),
                        object : LinkChecker.ResponseListener {
                            override fun valid() {
                                play(_mShow.value, isFromDeepLink, null)
                            }

                            override fun invalid() {
                                listener?.openSCLink(_mShow.value?.lawStreamUrl)
                            }
                        }
                ).execute()
            } else {
                play(_mShow.getValue(), isFromDeepLink, null)
            }

        } else if (tense === DateHelper.Tense.PAST) {
            if (!TextUtils.isEmpty(_mShow.getValue()?.getLawStreamUrl())) {
                PlaybackDataStore.getInstance().playedShow = _mShow.getValue()
                listener?.openSCLink(_mShow.getValue()?.getLawStreamUrl())
                return
            }
            play(_mShow.getValue(), isFromDeepLink, null)
        } else {
            play(_mShow.getValue(), isFromDeepLink, null)
        }
    }

    protected fun play(show: ShowModel?, isFromDeepLink: Boolean, prerollModel: PrerollModel?) {
        Logger.logD("ExpandedRepository: Play called")
        // The preroll is asked for first; its handler plays the show once the ad is over.
        PlaybackDataStore.getInstance().playedShow = show
        ModelRequest("preroll", PrerollModel::class.java, getOnPlayHandler()).execute()
    }

    /**
     * The client features' pages are checked first, then the data store's page features. Either
     * one holding a FULLPLAYERHOME page is enough.
     */
    private fun isFullPlayerHome(): Boolean {
        Logger.logD("ExpandedRepository : check is Full player as home")
        val neededType = PageModel.Type.FULLPLAYERHOME
        var isFullPlayerAsHome = false
        val pageFeatures = SollavoDataStore.getInstance().pageFeatures
        val hasClientFeaturesPages = clientFeatureModel != null && clientFeatureModel.pagesModel != null && clientFeatureModel.pagesModel.pages != null
        val hasPageFeaturesPages = pageFeatures != null && pageFeatures.pagesModel != null && pageFeatures.pagesModel.pages != null

        if (hasClientFeaturesPages && searchForFullPlayerType(clientFeatureModel!!.pagesModel.pages, neededType)) {
            isFullPlayerAsHome = true
        } else if (hasPageFeaturesPages && searchForFullPlayerType(pageFeatures!!.pagesModel.pages, neededType)) {
            isFullPlayerAsHome = true
        }
        return isFullPlayerAsHome
    }

    /**
     * Returns false for a null or empty list.
     */
    private fun searchForFullPlayerType(pages: List<PageModel>?, type: PageModel.Type): Boolean {
        if (pages != null && !pages.isEmpty()) {
            for (currentPage in pages) {
                if (currentPage.type === type) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The when covers every PlayerActions value, so adding a value requires a new branch here.
     * SHARE and FAVORITES_STATIONS are always available.
     */
    fun isActionAvailable(action: PlayerActions): Boolean {
        return when (action) {
            PlayerActions.CONTACT_US -> contactUsExists
            PlayerActions.FAVORITES_STATIONS -> true
            PlayerActions.VOICE -> !isVoiceDisabled
            PlayerActions.DOWNLOAD -> downloadUrlExists
            PlayerActions.REMINDER -> remindersExists
            PlayerActions.SPEED -> speedExists
            PlayerActions.SHARE -> true
        }
    }

    /**
     * True only when client features exist and report player items as available.
     */
    fun bottomSheetAvailable(): Boolean {
        val playlistAvailable =
                clientFeatureModel != null
                        && clientFeatureModel.isPlayerItemsAvailable
        Logger.logD("ExpandedRepository: Check if bottom sheet playlist available: $playlistAvailable")
        return playlistAvailable
    }

    /**
     * Needs a loaded show, because the name is unwrapped with !!. It does not set isReminderAdded;
     * the caller must call reminderAdded after success.
     */
    fun addReminder(): Boolean {
        Logger.logD("ExpandedRepository: Add reminder for show: ${_mShow.value}")
        AnalyticsHelper.reminderStateAction(_mShow.getValue()!!.getName(), true)
        return RemindersManager.getInstance().scheduleReminder(mShow.getValue(), false)
    }

    /**
     * Also needs a loaded show. The local flag is cleared right away, without waiting for the
     * reminders manager.
     */
    fun removeReminder() {
        Logger.logD("ExpandedRepository: Remove reminder for show: ${_mShow.value}")
        AnalyticsHelper.reminderStateAction(mShow.getValue()!!.getName(), false)
        RemindersManager.getInstance().removeReminders(mShow.getValue())
        isReminderAdded = false
    }

    fun reminderAdded() {
        isReminderAdded = true
    }

    /**
     * Progress is read only while downloading and is 0 otherwise. setDownloadState then rechecks
     * that downloads are enabled.
     */
    private fun refreshDownloadState() {
        Logger.logD("ExpandedRepository: Refresh download state")
        if (!isDownloadAvailable(false)) return
        val status = downloadManager.getStatus(_mShow.getValue())
        val progress = if (status == ShowsDownloadManager.STATUS_DOWNLOADING) downloadManager.getProgress(mShow.getValue()) else 0f
        setDownloadState(status, progress, null)
    }

    /**
     * Reports whether the current show already has a reminder, so the caller can choose between
     * adding and removing one.
     */
    fun onReminderActionClick(): Boolean {
        return RemindersManager.getInstance().hasReminder(mShow.getValue())
    }

    /**
     * A false argument forwards a Download tap to the action bar listener. A true one removes the
     * downloaded file instead.
     */
    fun onDownloadActionClick(isRemoved: Boolean) {
        if (!isRemoved) {
            Logger.logD("ExpandedRepository : on player download pressed")
            actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Download, null)

        } else {
            onRemoveDownloadTapped()
        }
    }

    fun onShareActionClick() {
        Log.d(TAG, "Share show tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Share, null)

    }

    fun onContactUsActionClick() {
        Log.d(TAG, "Contact us tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null)
    }

    /**
     * Toggles the current station in favorites and returns the new state: true after adding, false
     * after removing.
     */
    fun onFavoritesActionClick(): Boolean {
        val isAdded: Boolean
        if (!checkStationInFavorites()) {
            PreferenceSettings.getInstance().addStationToFavorites(SollavoDataStore.getInstance().stationModel)
            Logger.logD("ExpandedRepository: on add station to favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick("add_station_to_favorites")
            isAdded = true

        } else {
            Logger.logD("ExpandedRepository: on remove station from favorites button pressed")
            PreferenceSettings.getInstance().removeStationFromFavorites(SollavoDataStore.getInstance().stationModel)
            AnalyticsHelper.fullPlayerActionClick("remove_station_from_favorites")
            isAdded = false
        }
        return isAdded
    }


    /**
     * An audio preroll takes priority over an iFrame one. Every failure path, including a failed
     * request, ends in onPlayShow, so the show still plays without the ad.
     */
    private fun getOnPlayHandler(): ModelRequest.ResponseHandler {
        return object : ModelRequest.ResponseHandler() {


            override fun onSuccess(request: ModelRequest, model: Model) {

                model as PrerollModel

                val audioUrl = model.audioUrl
                val iFrameUrl = model.getiFrameUrl()

                // onPlayNow gets the preroll model. A preroll intent is also requested only when
                // both an image and a click URL are present.
                if (!TextUtils.isEmpty(audioUrl)) {
                    listener?.onPlayNow(model)

                    val duration = model.duration

                    Log.d("Preroll", "Preroll success response. Duration is $duration seconds")

                    val image = model.imageUrl
                    val link = model.clickUrl

                    if (image != null && link != null) {
                        listener?.onCreatePrerollIntent(image, link, duration)
                    }

                } else if (!TextUtils.isEmpty(iFrameUrl)) {
                    // A positive duration opens the preroll dialog. A duration of 0 or less calls
                    // onPlayNow(null), which skips the ad.
                    try {
                        val duration = model.duration
                        if (duration > 0) {
                            listener?.onCreatePrerollDialog(duration, iFrameUrl)

                        } else {
                            listener?.onPlayNow(null)
                        }
                    } catch (error: Exception) {
                        error.printStackTrace()
                        listener?.onPlayShow()
                    }

                } else {
                    listener?.onPlayShow()
                }
            }

            override fun onFailure(request: ModelRequest, error: Throwable, content: String) {
                Log.d("Preroll", "Failure getting the the preroll ad")
                listener?.onPlayShow()
            }
        }
    }

    /**
     * Order matters here. The state is stored and both players assigned before setPlayerType,
     * which writes to them. setupMiniPlayer reads isPlayable, which setup has already filled.
     */
    fun setMiniPlayer(miniPlayer: MiniPlayerView, topPlayer: MiniPlayerView, playbackState: PlaybackState) {
        Logger.logD("ExpandedRepository : set MiniPlayer along with topPlayer in bottom sheet")
        storeLastPlayerState(playbackState)
        player = miniPlayer
        this.topPlayer = topPlayer
        setPlayerType()
        setupMiniPlayer()
        Logger.logD("ExpandedRepository: Setup expanded player. Configure miniPlayer. Set is continuous: $isContinuous")
        player.isContinuousPlay = isContinuous
        player.setSeekControlsVisibility()
        player.playbackState = this.playbackState

        topPlayer.isContinuousPlay = isContinuous
        topPlayer.setSeekControlsVisibility()
        topPlayer.playbackState = this.playbackState
    }

    /**
     * Asks the pipeline for a 70 by 70 decoded image and uses it only if the data source already
     * holds a result. In every other case, including no show, no URL or an error, it returns the
     * placeholder drawable as a bitmap.
     */
    fun loadImage(): Bitmap {
        Logger.logD("ExpandedRepository: Load image")

        if (mShow.value != null) {
            val showImageUrl = mShow.value?.imageUrl

            if (!TextUtils.isEmpty(showImageUrl)) {
                val imageUrl = Uri.parse(showImageUrl)
                val imageRequest =
                        ImageRequestBuilder.newBuilderWithSource(imageUrl)
                                .setResizeOptions(ResizeOptions(70, 70))
                                .build()
                val imagePipeline = Fresco.getImagePipeline()
                val imageDataSource = imagePipeline.fetchDecodedImage(imageRequest, _context)
                try {
                    if (imageDataSource.result != null) {
                        val imageReference = imageDataSource.result
                        val image = imageReference?.get()
                        if (image != null && image is CloseableBitmap) {
                            return image.underlyingBitmap
                        }
                    }
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }
        }
        val drawable = _context.resources.getDrawable(R.drawable.album_cover_placeholder)
        return drawable.toBitmap()
    }

    /**
     * The returned map uses fixed keys: 0 is the landscape flag, 1 the title and 2 the subtitle. A
     * missing title or subtitle becomes "".
     */
    @SuppressLint("UseSparseArrays")
    fun setupVideoPlayer(): Map<Int, Any> {
        Logger.logD("ExpandedRepository : setup video player")
        SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
        val isLandscapeEnabled = intent.getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)
        val title = intent.getStringExtra(TITLE_KEY)
        val subtitle = intent.getStringExtra(SUMMARY_KEY)
        player.setPlayed(title, subtitle)
        topPlayer.setPlayed(title, subtitle)
        Logger.logD("ExpandedRepository: Set player params: title = $title and subtitle = summary")
        return hashMapOf(0 to isLandscapeEnabled, 1 to (title ?: ""), 2 to (subtitle ?: ""))
    }

    /**
     * Passes the current player type so the list helper can build the matching playlist; the
     * result can be null.
     */
    fun setupPlaylist(): GenericListAdapter? {
        Logger.logD("ExpandedRepository : setup playlist")
        return FullPlayerUtils.getInstance().setupList(_context, this, _playerTypeLiveData.value)
    }

    /**
     * Example: going from Video("a") to Video("b") with a player attached only cues "b". Going
     * from Video to Playlist, or having no player, posts the new type to videoTypeLD so the
     * observer can rebuild the player. An equal type does nothing.
     */
    fun loadYoutubeUrl() {
        val newVideoType = getYoutubeVideoType()
        val oldVideoType = videoType
        // A reload is needed when the kind changes (Video vs Playlist vs Unknown) or the playlist
        // changes. A change of video id is handled by cueing on the existing player.
        var needReload = newVideoType.javaClass != oldVideoType.javaClass ||
                newVideoType is VideoType.Playlist && newVideoType != oldVideoType
        val needCue = newVideoType == oldVideoType

        videoType = newVideoType

        if (mYouTubePlayer != null && !needReload) {
            if (!needCue) {
                // Only a Video of the same kind gets here.
                mYouTubePlayer?.cueVideo((newVideoType as VideoType.Video).videoId, 0f)
            }
        } else
            _videoTypeLD.value = newVideoType
    }

    /**
     * The Intent is kept because setupVideoPlayer and getVideoUrl read extras from it later. All
     * flags are read before getValidShow, which depends on isOnDemandOnly and the current player
     * type.
     */
    private fun handleIntent(intent: Intent, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : Handle Intent")
        intent.also { this.intent = it }
        _mShow.value = intent.getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)
        videoUrl = intent.getStringExtra(URL_KEY)
        isVideoPlayer = !TextUtils.isEmpty(videoUrl)
        reallyUseFull = intent.getBooleanExtra(ExpandedPlayerActivity.AS_HOME_KEY, true)
        // This depends on setup having already put isFullPlayerHome's result into
        // isFullPlayerAsHome.
        isFullPlayerAsHome = isFullPlayerAsHome && reallyUseFull
        _isPlayable.value = intent.getBooleanExtra(ExpandedPlayerActivity.ISPLAYABLE, true)
        isContinuous = intent.getBooleanExtra("continuousPlay", false)
        _shouldFinish.value = intent.getBooleanExtra(ExpandedPlayerActivity.CLOSE_OPENED_KEY, false)
        isEndless = intent.getBooleanExtra(ExpandedPlayerActivity.ENDLESS_KEY, false)
        isFromDeepLink = intent.getBooleanExtra(ExpandedPlayerActivity.FROM_DEEP_LINK, false)
        sharedName = intent.getStringExtra(ExpandedPlayerActivity.SHAREDNAME_KEY)
        shouldStartPlay = if (sharedName == null) true else if (sharedName == "hero") false else true
        isAutoPlay = intent.getBooleanExtra(ExpandedPlayerActivity.AUTOPLAY, false)
        isLoggedIn = intent.getBooleanExtra(ExpandedPlayerActivity.USER_LOGGEDIN_KEY, false)
        isSubscribedIn = intent.getBooleanExtra(ExpandedPlayerActivity.USER_SUBSCRIBED_KEY, false)
        postTime = intent.getStringExtra(ExpandedPlayerActivity.ADD_DATE_KEY)
        getValidShow(_mShow.value)
        this.savedInstanceState = savedInstanceState
    }

    /**
     * These getters return localized texts from LocaleUtils for the redirect notice and the
     * download dialog.
     */
    fun getWebViewRedirectString(): String = LocaleUtils.getInstance().getString(R.string.redirect_to_webview)

    fun getDownloadDialogMessage(): String = LocaleUtils.getInstance().getString(R.string.download_dialog_message)

    fun getDownloadDialogTitle(): String = LocaleUtils.getInstance().getString(R.string.download_dialog_title)

    fun getDownloadDialogPositive(): String = LocaleUtils.getInstance().getString(R.string.download_dialog_positive)


    fun getDownloadDialogNegative(): String = LocaleUtils.getInstance().getString(R.string.download_dialog_negative)


    /**
     * Pairs the current video URL with the title extra from the launch Intent, which may be null.
     */
    fun getVideoUrl(): Pair<String?, String?> {
        return videoUrl to intent.getStringExtra(TITLE_KEY)
    }

    /**
     * The service duration is used only on a playable audio page; the video player converts its
     * seconds to milliseconds. Anything of 1000 ms or less gives "". For example, 95.6 s is
     * truncated to 95 s, which is 95000 ms.
     */
    fun getDuration(): String {
        val duration: Long = if (_playerTypeLiveData.value != MiniPlayerView.PlayerType.VIDEOPLAYER) {
            if (_isPlayable.value == true) getPlaybackService()?.duration ?: 0L else 0L
        } else {
            TimeUnit.SECONDS.toMillis(youtubeDuration.toLong())
        }
        Logger.logD("ExpandedRepository: get duration of the playback: $duration")
        return if (duration > 1000L) DateHelper.formatMillisToString(duration) else ""
    }

    /**
     * The PopupMenu and its throwaway anchor view are used only to get an inflated Menu. That Menu
     * becomes actionsMenu, which onMoreActionClick needs.
     */
    private fun prepareMenu() {
        Logger.logD("ExpandedRepository: Prepare bottom sheet menu")

        PopupMenu(_context, View(_context)).apply {
            actionsMenu = menu
            menuInflater.inflate(R.menu.player_sheet_menu, actionsMenu)
        }
    }

    /**
     * Registers for played-show changes and schedule results, registers the download manager and
     * builds the menu. It returns whether the playlist sheet should show, which is always false on
     * a full-player home page.
     */
    fun onStart(): Boolean {
        Logger.logD("ExpandedRepository : onStart()")
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)
        try {
            Logger.logD("ExpandedRepository : try to register download manager")
            downloadManager.register()
        } catch (error: Exception) {
            error.printStackTrace()
        }
        RemindersManager.getInstance().setOnScheduleReadyListener(this)
        prepareMenu()
        if (::player.isInitialized) {
            player.volumeMonitoring(true)
        }

        if (isFullPlayerAsHome) {
            PreferenceSettings.getInstance().setSuccessLoadTabActivity(true)
            return false
        }

        // For other pages the result matches bottomSheetAvailable.
        return clientFeatureModel != null && clientFeatureModel.isPlayerItemsAvailable
    }

    /**
     * Undoes the registrations made in onStart. When the page is not playable and the played show
     * has an empty stream URL, it restores the previous show in PlaybackDataStore.
     */
    fun onStop() {
        Logger.logD("ExpandedRepository : onStop()")
        FullPlayerUtils.getInstance().setListener(null)
        RemindersManager.getInstance().setOnScheduleReadyListener(null)
        PlaybackDataStore.getInstance().unregisterListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)

        if (::player.isInitialized) {
            player.volumeMonitoring(false)
        }

        // This needs isPlayable to have been set by setup.
        if (!_isPlayable.value!!) {
            if (PlaybackDataStore.getInstance().playedShow != null) {
                if (TextUtils.isEmpty(PlaybackDataStore.getInstance().playedShow.streamUrl)) {
                    PlaybackDataStore.getInstance().returnPreviousShow()
                }
            }
        }
        if (playerType.value == MiniPlayerView.PlayerType.LIVEPLAYER) {
            if (isRemindersPageExists()) {
                RemindersManager.getInstance().unregisterScheduleListener()
                Logger.logD("ExpandedRepository : unregister schedule listener")
            }
        }
        try {
            Logger.logD("ExpandedRepository : Release download manager")
            // Any unfinished download for this show is removed when the page stops.
            if (_mShow.value != null && downloadManager.getStatus(_mShow.value) != ShowsDownloadManager.STATUS_DOWNLOADED) {
                downloadManager.remove(_mShow.value)
            }
            downloadManager.release()
        } catch (error: Exception) {
            error.printStackTrace()
        }

    }

    /**
     * Only resumes the attached player. No position is restored here.
     */
    fun playVideo() {
        try {
            if (mYouTubePlayer != null) {
                mYouTubePlayer?.play()
                Logger.logD("ExpandedRepository : YouTube player. Play video")
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }

    }

    /**
     * Saves the position and finished flag, then pauses; the player is not released.
     */
    fun stopVideo() {
        try {
            if (mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl, youtubeCurrentTime.toInt(), youtubeDuration.toInt())
                PreferenceSettings.getInstance().setShowFinished(videoUrl, youtubeCurrentTime == youtubeDuration)
                mYouTubePlayer?.pause()
                Logger.logD("ExpandedRepository : YouTube player. Stop video")
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }

    }

    /**
     * Stores the same position and finished flag as onPause before pausing.
     */
    fun pauseVideo() {
        try {
            if (mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl, youtubeCurrentTime.toInt(), youtubeDuration.toInt())
                PreferenceSettings.getInstance().setShowFinished(videoUrl, youtubeCurrentTime == youtubeDuration)
                mYouTubePlayer?.pause()
                Logger.logD("ExpandedRepository : YouTube player. Pause video")
            }
        } catch (error: Exception) {
            error.printStackTrace()
        }

    }

    /**
     * A page already marked to finish posts true again, so observers are notified once more.
     * Otherwise it finishes only when there is no show, the page is not a video player, and it is
     * not the full-player home.
     */
    fun onResume() {
        Logger.logD("ExpandedRepository : onResume()")
        if (shouldFinish.value == true) {
            _shouldFinish.value = true
            return
        }

        _shouldFinish.value = (_mShow.value == null
                && playerType.value !== MiniPlayerView.PlayerType.VIDEOPLAYER
                && !isFullPlayerAsHome)
    }

    /**
     * Sets the rating and then asks the manager to apply it. The result comes back through
     * onManagedLikeState.
     */
    fun onLikeActionClick() {
        Logger.logD("ExpandedRepository: On like action click")
        likeDislikeManager.run {
            changeLikeState(Rating.LIKE)
            manageLikeState()
        }
    }

    fun onDislikeActionClick() {
        Logger.logD("ExpandedRepository: On dislike action click")
        likeDislikeManager.run {
            changeLikeState(Rating.DISLIKE)
            manageLikeState()
        }
    }

    /**
     * UNKNOWN errors are ignored. Any other error detaches the player from both mini players, and
     * later YouTube calls then do nothing.
     */
    fun onError(errorReason: PlayerConstants.PlayerError) {
        Logger.logD("ExpandedRepository: YouTube player on Error")
        if (errorReason !== PlayerConstants.PlayerError.UNKNOWN) {
            mYouTubePlayer = null
            player.joinToYouTube(null)
            topPlayer.joinToYouTube(null)
            Log.d(TAG, "YouTube video play Error. Video not playable. Try to open video in Web")
        }
    }

    /**
     * Moves 30 seconds back, clamped at 0 by calculateSeekPosition.
     */
    fun onBackwardTapped30() {
        Logger.logD("ExpandedRepository: On backward 30 tapped")
        calculateSeekPosition(-30)
    }

    /**
     * Moves 30 seconds forward, clamped at the video duration.
     */
    fun onForwardTapped30() {
        Logger.logD("ExpandedRepository: on forward 30 tapped")
        calculateSeekPosition(30)
    }

    /**
     * Every tap posts the show with its access decision. On the video player with an attached
     * player, it also switches the loaded video and the titles to the tapped post.
     */
    override fun onItemClick(model: Model?, view: View?, position: Int) {
        Logger.logD("ExpandedRepository: On full player playlist item pressed")
        model as PostModel
        val isPremium = model.show != null && model.show.isPremium
        _postClickLiveData.value = model.show to (isLoggedIn && isSubscribedIn || !isPremium)
        if (playerType.value === MiniPlayerView.PlayerType.VIDEOPLAYER) {
            try {
                if (mYouTubePlayer != null) {
                    videoUrl = model.clickURL
                    mYouTubePlayer?.pause()
                    loadYoutubeUrl()
                    player.setPlayed(model.title, model.summary)
                    topPlayer.setPlayed(model.title, model.summary)
                }
            } catch (error: Exception) {
                error.printStackTrace()
            }

        }
    }

    /**
     * The overload without a view is not used by this page and does nothing.
     */
    override fun onItemClick(model: Model?, position: Int) {}

    override fun onScheduleLoaded() {
        // isReminderAdded is written on the main thread, where onMoreActionClick reads it.
        GlobalScope.launch(Dispatchers.Main) {
            Logger.logD("ExpandedRepository: On scheduled list loaded ")
            isReminderAdded = RemindersManager.getInstance().hasReminder(_mShow.getValue())
        }
    }

    /**
     * Shows the localized connection error as a toast.
     */
    override fun onScheduleLoadFailed() {
        Logger.logD("ExpandedRepository: On scheduled loading failed")
        _toastLiveData.value = LocaleUtils.getInstance().getString(R.string.connection_error_message)
    }

    /**
     * state is unwrapped with !!, so the like manager must never report a null rating here.
     */
    override fun onManagedLikeState(state: Rating?, withMessage: Boolean) {
        Logger.logD("ExpandedRepository: On Manage Like state")
        _likeStatusLiveData.value = state!! to if (withMessage) likeDislikeManager.resId else -1
    }

    override fun setPodcastsResult(message: String) {
        _podcastResultLiveData.value = message
    }

    override fun showToast(message: String) {
        _toastLiveData.value = message
    }

    /**
     * Handles three notifications. A played-show change adopts the new show and reloads its post
     * time. A current-show change on a full-player home page adopts the show and retries autoplay
     * when nothing is playing. A playing-songs update gives the current song to the action bar on
     * a playable live page.
     */
    override fun onModelFetched(notificationName: String?, model: Any?) {
        if (PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION == notificationName && model != null && _mShow.getValue() != model) {
            searchForData(model as ShowModel)
            _mShow.value = model
            Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : PLAYED_SHOW_CHANGED_NOTIFICATION. Show changed.")
        }

        // Clearing savedInstanceState makes checkShouldAutoPlay take the autoplay branch, but it
        // still acts only if didCheckAutoplay is false.
        if (SollavoDataStore.CURRENT_SHOW_NOTIFICATION == notificationName && isFullPlayerAsHome &&
                model != null && _mShow.getValue() != model) {
            Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Show changed.")
            _mShow.value = model as ShowModel
            if (!isPlaying()) {
                Logger.logD("ExpandedSETUP: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Check autoplay")
                savedInstanceState = null
                checkShouldAutoPlay()
            }
        }

        if (SollavoDataStore.PLAYING_SONGS_NOTIFICATION == notificationName && model != null) {

            if (isPlayable.value!! && playerType.value === MiniPlayerView.PlayerType.LIVEPLAYER) {
                actionBarListener.song = (model as PlayingSongsModel).currentSong
            }
        }
    }

    /**
     * Failures are only logged. The page keeps its current show and state.
     */
    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("ExpandedRepository: On model fetched failed for notification: $notificationName")
    }

    /**
     * The post time is cleared first. Every post with a matching stream URL and a calendar
     * overwrites it, so the last match in the list wins.
     */
    private fun searchForData(show: ShowModel) {
        postTime = ""
        val posts = FullPlayerUtils.getInstance().posts
        if (posts != null) {
            for (model in posts) {
                if (model.show != null && TextUtils.equals(model.show.streamUrl, show.streamUrl)) {
                    val calendar = model.calendar
                    if (calendar != null) {
                        postTime = DateHelper.getPlayerTime(calendar)
                    }
                }
            }
        }
    }

    /**
     * An on-demand page reads the last played podcast's position. Otherwise it reads the stored
     * position for a played show that is not both live and endless. In all other cases the result
     * is 0.
     */
    private fun getStoredPosition(): Int {
        Logger.logD("ExpandedRepository : get last stored position")
        var storedTime = 0
        if (isOnDemandOnly) {
            val lastPlayedPodcast = PreferenceSettings.getInstance().lastPlayedShow
            if (lastPlayedPodcast != null) storedTime = lastPlayedPodcast.playedPosition
        } else {
            val playedShow = PlaybackDataStore.getInstance().playedShow
            if (playedShow != null
                    && !(playedShow.isLive
                            && playedShow.isEndless)) {
                storedTime = PreferenceSettings.getInstance().getShowPosition(playedShow.streamUrl)
            }
        }
        return storedTime
    }

    /**
     * Records the message, applies side effects for the status, and then posts the status as the
     * previous download state. Nothing happens at all when downloads are disabled.
     */
    private fun setDownloadState(state: Int, progress: Float, message: String?) {
        if (!isDownloadAvailable(false)) return
        Logger.logD("ExpandedRepository : set Download state")
        downloadErrorMessage = message
        // Progress is a fraction, so 0.437 shows as 44 percent.
        when (state) {
            ShowsDownloadManager.STATUS_NONE -> {
                Logger.logD("ExpandedRepository : UNKNOWN")
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
            ShowsDownloadManager.STATUS_DOWNLOADING -> {
                percentProgress = (progress * 100).roundToInt()
                Logger.logD("ExpandedRepository : DOWNLOADING")
            }
            ShowsDownloadManager.STATUS_FAILED -> {
                Logger.logD("ExpandedRepository : FAILURE")
                // On failure, observers see STATUS_NONE first and then STATUS_FAILED, because of
                // the final assignment.
                _previousDownloadState.value = ShowsDownloadManager.STATUS_NONE
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
            ShowsDownloadManager.STATUS_DOWNLOADED -> {
                Logger.logD("ExpandedRepository : DOWNLOADED")
                // The bitmap is stored under the action bar show's stream URL, and only when a
                // bitmap is held.
                downloadedShowBmp?.run { PreferenceSettings.getInstance().writeShowBitmap(actionBarListener.show.streamUrl, this) }
            }
            else -> {
            }
        }
        _previousDownloadState.value = state
    }

    /**
     * Requires downloadManager to be assigned whenever a show is loaded. With no show the answer
     * is false.
     */
    fun isShowDownloading(): Boolean {
        Logger.logD("ExpandedRepository : check if show downloading")

        if (_mShow.getValue() != null)
            return downloadManager.getStatus(_mShow.getValue()) == ShowsDownloadManager.STATUS_DOWNLOADING

        return false
    }

    /**
     * Playback is stopped before the file is removed. The state then shown is whatever status the
     * manager reports after the removal.
     */
    private fun onRemoveDownloadTapped() {
        Logger.logD("ExpandedRepository : on remove downloaded pressed")
        if (isPlaying()) PlaybackServiceHelper.stop(_context, false)
        downloadManager.remove(_mShow.getValue())
        setDownloadState(downloadManager.getStatus(_mShow.getValue()), 0.0f, "")
    }

    /**
     * Only when the download-via-WiFi setting is on does it check connectivity. The first network
     * with WiFi transport decides whether it is connected, and with no WiFi network the answer is
     * false.
     */
    private fun checkDownloadAvailable(): Boolean {
        val downloadAvailable: Boolean
        if (PreferenceSettings.getInstance().downloadViaWifi) {
            val manager = _context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var wifiAvailable = false
            for (network in manager.allNetworks) {
                val networkInfo = manager.getNetworkInfo(network)
                val networkCapabilities = manager.getNetworkCapabilities(network)
                if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    wifiAvailable = networkInfo?.isConnected == true
                    break
                }
            }
            downloadAvailable = wifiAvailable
        } else {
            downloadAvailable = true
        }
        return downloadAvailable
    }

    /**
     * True only when the last posted player type is VIDEOPLAYER.
     */
    fun videoPlayer(): Boolean {
        return playerType.value == MiniPlayerView.PlayerType.VIDEOPLAYER
    }

    /**
     * A missing ID_KEY leaves Long.MIN_VALUE, and the update then applies to the current show.
     * Otherwise it applies only when the id matches the current show's identifier. Missing status
     * and progress default to STATUS_NONE and 0.
     */
    fun handleDownloadStateChanged(intent: Intent) {
        Logger.logD("ExpandedRepository: Handle download state changed")
        val downloadedShowId = intent.getLongExtra(ShowsDownloadManager.ID_KEY, Long.MIN_VALUE)
        if (downloadedShowId == Long.MIN_VALUE || downloadedShowId == downloadManager.identifier(_mShow.getValue())) {
            setDownloadState(
                    intent.getIntExtra(ShowsDownloadManager.STATUS_KEY, ShowsDownloadManager.STATUS_NONE),
                    intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY, 0.0f),
                    intent.getStringExtra(ShowsDownloadManager.MESSAGE_KEY))
        }
    }

    /**
     * Builds the voice dialog tip from the same three cases as isCommandAvailable. A non-home page
     * with a show that is not both endless and live gets the show tips, with stop or resume chosen
     * by isPlaying. Any other non-home page gets the live tips with close page, and the home page
     * gets the live tips with open page.
     */
    fun getTip(): String {
        Logger.logD("ExpandedRepository: Get tip for voice recognition dialog")
        val tipStringBuilder: StringBuilder
        tipStringBuilder = if (!isFullPlayerAsHome) {

            val playedShow = PlaybackDataStore.getInstance().playedShow
            val isShowPlaying = playedShow != null && (!playedShow.isEndless || !playedShow.isLive)

            if (isShowPlaying) {
                StringBuilder(LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip))
                        .append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_show))
                        .append(if (isPlaying()) LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop) else LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_resume))
                        .append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page))

            } else {
                StringBuilder(LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip))
                        .append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live))
                        .append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop))
                        .append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page))
            }

        } else {
            StringBuilder(LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip))
                    .append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live))
                    .append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop))
                    .append(LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_open_page))
        }
        return tipStringBuilder.toString()
    }

    /**
     * For example, on a non-home page with an on-demand show paused, RESUME is allowed but STOP is
     * not. While it plays, it is the other way round.
     */
    fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        Logger.logD("ExpandedRepository: check if command $command available")
        return if (!isFullPlayerAsHome) {
            val playedShow = PlaybackDataStore.getInstance().playedShow
            val isShowPlaying = playedShow != null && (!playedShow.isEndless || !playedShow.isLive)
            if (isShowPlaying) {
                if (isPlaying()) {
                    EnumSet.of(
                            SpeechToTextUtil.Command.NEXT, SpeechToTextUtil.Command.PREVIOUS,
                            SpeechToTextUtil.Command.STOP, SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
                } else {
                    EnumSet.of(
                            SpeechToTextUtil.Command.NEXT, SpeechToTextUtil.Command.PREVIOUS,
                            SpeechToTextUtil.Command.RESUME, SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
                }
            } else {
                EnumSet.of(
                        SpeechToTextUtil.Command.LIVE, SpeechToTextUtil.Command.STOP,
                        SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
            }
        } else {
            EnumSet.of(
                    SpeechToTextUtil.Command.LIVE, SpeechToTextUtil.Command.STOP,
                    SpeechToTextUtil.Command.OPEN_PAGE).contains(command)

        }
    }

    /**
     * These values are the actions isActionAvailable answers for.
     */
    enum class PlayerActions {
        SHARE, CONTACT_US, VOICE, DOWNLOAD, REMINDER, SPEED, FAVORITES_STATIONS
    }

    /**
     * The host implements these to show preroll UI, start playback, or open an SC link.
     */
    interface ExpandedRepositoryListener {
        fun onCreatePrerollDialog(prerollTime: Int, iFrameURL: String?)
        fun onCreatePrerollIntent(prerollImage: String?, prerollClick: String?, prerollTime: Int)
        fun onPlayNow(prerollModel: PrerollModel?)
        fun onPlayShow()
        fun openSCLink(streamUrl: String?)
        fun play(show: ShowModel?, isFromDeepLink: Boolean, prerollModel: PrerollModel?)
    }

    /**
     * The speed is rounded to one of the supported rates by getPlaybackRate. Without a YouTube
     * player nothing happens.
     */
    fun setPlayerSpeed(newSpeed: Float) {
        Logger.logD("ExpandedRepository : Try to set Youtube player playback speed")

        mYouTubePlayer?.setPlaybackRate(getPlaybackRate(newSpeed))
    }

    /**
     * Rebuilds action visibility just before the menu opens, then posts the Menu to menuLiveData.
     * The later rules only hide items, so one of them can hide the download item that the first
     * rule made visible.
     */
    fun onMoreActionClick() {
        Logger.logD("ExpandedRepository: On more action click")
        if (isDownloadAvailable(false) && checkDownloadAvailable() && playerType.value === MiniPlayerView.PlayerType.POSTPLAYER) {
            if (downloadManager.getStatus(mShow.value) == ShowsDownloadManager.STATUS_DOWNLOADED) {
                actionsMenu.findItem(R.id.actionDownload).isVisible = false
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = true
                Logger.logD("ExpandedRepository: Download available. Show Downloaded. Display 'remove downloaded' action")
            } else {
                actionsMenu.findItem(R.id.actionDownload).isVisible = true
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = false
                Logger.logD("ExpandedRepository: Download available. Display Download action")
            }
        } else {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            Logger.logD("ExpandedRepository: Download not available. Hide this action")
        }

        // Outside on-demand mode, a show without a download URL, or no show at all, hides the
        // download item.
        if (!isOnDemandOnly) {
            if (mShow.value != null) {
                if (TextUtils.isEmpty(mShow.value?.downloadURL)) {
                    actionsMenu.findItem(R.id.actionDownload).isVisible = false
                    Logger.logD("ExpandedRepository: Download URL is empty. Hide Download action")
                }
            } else {
                actionsMenu.findItem(R.id.actionDownload).isVisible = false
                Logger.logD("ExpandedRepository: Download URL is empty. Hide Download action")
            }
        }

        // The reminder item is shown only off the live player and only when the reminders page
        // exists. Its icon reflects isReminderAdded.
        if (playerType.value !== MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists()) {
            if (isReminderAdded) {
                Logger.logD("ExpandedRepository: Reminder available and added ")
                actionsMenu.findItem(R.id.actionReminder).setIcon(R.drawable.ic_reminder_added)
            } else {
                Logger.logD("ExpandedRepository: Reminder is Available and NOT added")
                actionsMenu.findItem(R.id.actionReminder).setIcon(R.drawable.ic_alarm_white)
            }
        } else {
            actionsMenu.findItem(R.id.actionReminder).isVisible = false
            Logger.logD("ExpandedRepository: Reminder not available. Hide Reminder action")
        }

        if (playerType.value === MiniPlayerView.PlayerType.LIVEPLAYER) {
            actionsMenu.findItem(R.id.actionPlayerSpeed).isVisible = false
            Logger.logD("ExpandedRepository: Player type is Video or Live. Remove the speed button")
        }

        // Without a connection, download, share and contact are all hidden, whatever the earlier
        // rules decided.
        if (!ConnectionListener.getInstance().checkConnection()) {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            actionsMenu.findItem(R.id.actionShare).isVisible = false
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: No Internet connection")
        }

        if (mShow.value != null) {
            if (mShow.value?.getInTouch == null) {
                actionsMenu.findItem(R.id.actionContactUs).isVisible = false
                Logger.logD("ExpandedRepository: Action Contact us not available. Hide it")
            }
        } else {
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: Action Contact us not available. Hide it")
        }

        if (isVoiceDisabled) {
            actionsMenu.findItem(R.id.speech_recognition).isVisible = false
            Logger.logD("ExpandedRepository: Voice not available. Hide this action")
        }

        _menuLiveData.setValue(actionsMenu)

    }

    /**
     * The key constants are shared with whoever builds the Intent that handleIntent reads.
     */
    companion object {
        const val ALLOW_LANDSCAPE_KEY = "com.sollavo.activities.expanded.ALLOW_LANDSCAPE_KEY"
        const val PLAYLIST_TEST_URL = "https://www.youtube.com/watch?list=PLEpEmEcrrKJUhZkyIAgQ17Oxyd3fx_y1j"
        const val SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.expanded.SHOW_MENU_BUTTON_KEY"
        const val SUMMARY_KEY = "com.sollavo.activities.expanded.WEB_SUMMARY_KEY"
        private const val TAG = "ExpandedRepository"
        private const val TAG1 = "ExpandedSETUP"
        const val TITLE_KEY = "com.sollavo.activities.expanded.WEB_TITLE_KEY"
        const val URL_KEY = "com.sollavo.activities.expanded.WEB_URL_KEY"
        const val VIDEO_TEST_URL = "https://www.youtube.com/watch?v=ohh5BqVjsfI"

        /**
         * Builds the Intent for a YouTube video page. The non-empty URL makes handleIntent treat
         * the page as a video player, and AS_HOME_KEY set to false turns off the full-player home
         * behavior. Title and summary are added only when non-null.
         */
        @JvmStatic
        fun getVideoIntent(context: Context, url: String, title: String?, summary: String?,
                           allowsLandscape: Boolean, showMenuButton: Boolean, enableBanners: Boolean): Intent {
            val intent = Intent(context, ExpandedPlayerActivity::class.java)
            intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape)
            intent.putExtra(URL_KEY, url)
            intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton)
            intent.putExtra(ExpandedPlayerActivity.AS_HOME_KEY, false)
            if (title != null) {
                intent.putExtra(TITLE_KEY, title)
            }
            if (summary != null) {
                intent.putExtra(SUMMARY_KEY, summary)
            }
            intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners)
            return intent
        }
    }

}
