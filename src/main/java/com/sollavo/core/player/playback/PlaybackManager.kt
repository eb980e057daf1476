/*
 * Runs playback for a media service: handleAction turns each start intent, media-button presses
 * included, into an action string and routes it to play, pause, resume, stop, skip, mute, alarm or
 * sleep-timer handling. A play request first asks PlaybackRequestManager whether a preroll should
 * play, then feeds the preroll URL or the content URL through playInternal into PlayerHelper.
 * Player, cast and network callbacks all come back to onStateChanged, which chains preroll to
 * content, retries errors, skips to the next show on completion and mirrors the state to the media
 * session and broadcasts. Audio focus changes can pause, duck or stop playback, and shared flags
 * such as isAudioFocusLost decide how much stopInternal tears down. start must be called before
 * skipping works, because it stores the coroutine scope that showSwitcher requests need.
 */
package com.sollavo.core.player.playback

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.MediaSessionCompat
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media.MediaBrowserServiceCompat
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.MediaBrowserServiceCompat.Result
import androidx.media.session.MediaButtonReceiver

import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.AudioMonsterSDKHelper
import com.sollavo.core.player.AutoStopHelper
import com.sollavo.core.player.WifiLockHelper
import com.sollavo.core.player.audiohelper.AudioManagerHelper
import com.sollavo.core.player.audiohelper.SollavoAudioManager
import com.sollavo.core.player.audiohelper.VolumeMonitorHelper
import com.sollavo.core.player.broadcast.BroadcastHelper
import com.sollavo.core.player.car.CarManager
import com.sollavo.core.player.chromecast.ChromecastManager
import com.sollavo.core.player.chromecast.ChromecastManager.ChromecastManagerCallback
import com.sollavo.core.player.connection.ConnectionMonitorHelper
import com.sollavo.core.player.connection.ReconnectHelper
import com.sollavo.core.player.intent.IntentParser
import com.sollavo.core.player.listeners.ActionHandlerListener
import com.sollavo.core.player.mediasession.MediaSessionUtils
import com.sollavo.core.player.message.PlayerMessageHelper
import com.sollavo.core.player.playback.PlayerWrapper.State
import com.sollavo.core.player.playback.PlayerWrapper.StateListener
import com.sollavo.core.player.storage.PendingPlaybackHelper
import com.sollavo.core.player.storage.StorePositionHelper
import com.sollavo.core.player.switcher.ShowSwitcher
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.activities.SplashActivity
import com.sollavo.v2.activities.TabsBaseActivity
import com.sollavo.v2.auto.utils.CarHelper
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.triton.TritonRequestHelper
import com.sollavo.v2.utils.AlarmWakeUpManager
import com.sollavo.v2.utils.ServerLogHelper
import com.sollavo.v2.utils.SleepTimerManager
import com.sollavo.v2.utils.SpeechToTextUtil

import java.util.EnumSet

import kotlinx.coroutines.cancel

/**
 * Acts as the player state listener, the network monitor callback and the cast manager callback,
 * so every player, connectivity and Chromecast event comes back into this class; carListener is
 * only handed to the lazily built CarManager.
 */
class PlaybackManager(
    private val context: Context,
    private var foregroundListener: ActionHandlerListener,
     carListener: CarManager.CarManagerListener
) : StateListener, ConnectionMonitorHelper.ConnectionCallback, ChromecastManagerCallback {

    /**
     * Built on first use; handleAction, requestSessionToken and the state handlers all go through
     * this one instance.
     */
    private val mMediaSessionUtils by lazy {
         createMediaSessionUtils()
    }
    private val sollavoDataStore = SollavoDataStore.getInstance()
    private val connectionListener = ConnectionListener.getInstance()
    private val settings = PreferenceSettings.getInstance()
    private val playbackDataStore = PlaybackDataStore.getInstance()
    private val serverLogHelper = ServerLogHelper.getInstance(context)
    private val notificationHelper = NotificationHelper(context)
    private val playbackRequestManager = PlaybackRequestManager(settings, sollavoDataStore)
    private val broadcastHelper = BroadcastHelper(context)
    private val stopTimerHelper = AutoStopHelper(context)
    private val sollavoManager = SollavoAudioManager(context, notificationHelper)
    private val alarmManager = AlarmWakeUpManager.getInstance()
    private val showSwitcher = ShowSwitcher(
        RegistrationManager.getInstance(context),
        sollavoDataStore.getClientFeatures(),
        settings
    )

    /**
     * One-shot flag read from the stop intent's "keepBuffering" extra; the next STOPPED state is
     * reported as PREPARING, and the flag is then reset.
     */
    private var keepBuffering = false
    /**
     * Read from the "forceFocusAbandon" stop extra; when true, handleStopAction clears
     * isAudioFocusLost so stopInternal abandons focus and releases the player.
     */
    private var clearFocus = false
    /**
     * Read from the "isStationSwitch" stop extra and passed to the media session's onStop.
     */
    private var isStationSwitching = false
    /**
     * True only after a sticky mute; while set, onAudioFocusChange ignores every focus change.
     */
    private var isMuteSticky = false
    /**
     * True when playback should resume on the next AUDIOFOCUS_GAIN, after a transient loss or a
     * delayed focus grant; while true, stopInternal keeps focus, the player and the foreground
     * service.
     */
    private var isAudioFocusLost = false
    /**
     * Marks an active duck, so AUDIOFOCUS_GAIN restores previousAudioVolume and mute keeps the
     * volume saved before the duck.
     */
    private var audioDidDuck = false
    private var previousAudioVolume = 0f

    /**
     * Reports onConnectionGone, onConnectionBack and onFailedToConnect back to this manager.
     */
    private val connectionHelper =
        ConnectionMonitorHelper(context, connectionListener, this)
    private val chromecastManager =
        ChromecastManager(context, connectionListener, playbackDataStore, settings, this)
    private val audioMonsterSDKHelper = AudioMonsterSDKHelper(context)
     /**
      * Receives this manager as its state listener, so player state changes arrive in
      * onStateChanged.
      */
     private val playerHelper =
        PlayerHelper(
            context, chromecastManager, this, audioMonsterSDKHelper
        )
    /**
     * Lazy because it needs playerHelper to read playback positions.
     */
    private val positionStorageHelper: StorePositionHelper by lazy {
        StorePositionHelper(
            context,
            playerHelper,
            settings,
            playbackDataStore
        )
    }
    private val carManager: CarManager by lazy {
        CarManager(
            context,
            mMediaSessionUtils,
            carListener
        )
    }
    private val intentParser = IntentParser(settings, playbackDataStore, sollavoDataStore)
    /**
     * Lazy; the focus helper calls onAudioFocusChange with every focus change.
     */
    private val focusHelper: AudioManagerHelper by lazy {
        AudioManagerHelper(sollavoManager, ::onAudioFocusChange)
    }
    /**
     * Last preroll response whose audio URL was played; it is sent with the advertising broadcast
     * once the preroll reaches PREPARED or STARTED.
     */
    private var prerollModel: PrerollModel? = null
    private val volumeMonitorHelper: VolumeMonitorHelper by lazy {
        VolumeMonitorHelper(
            playerHelper,
            sollavoManager,
            settings,
            playbackDataStore,
            playbackRequestManager,
            broadcastHelper
        )
    }

    /**
     * When a reconnect fires, the current stream is replayed with autoPlay true from
     * storedPosition, which is 0 for live, preroll and cast playback.
     */
    private val reconnectionHelper = ReconnectHelper(connectionListener) {
        Logger.logD("Reconnection fired. Try to play again")
        positionStorageHelper.setCurrentStreamUrl(intentParser.getCurrentStreamUrl())
        playerHelper.play(
            intentParser.getCurrentStreamUrl(),
            true,
            storedPosition
        )
    }

    /**
     * Holds the content URL while an interstitial ad is shown instead of a preroll; the
     * PLAY_AFTER_AD action consumes it.
     */
    private val pendingPlaybackHelper = PendingPlaybackHelper()
    /**
     * Assigned in start; skipTo checks isInitialized before using it.
     */
    private lateinit var lifecycleScope: LifecycleCoroutineScope
    /**
     * Keeps the error broadcast to one per run of reconnect attempts; handlePlayAction clears it
     * for each new play.
     */
    private var lostConnectionHasBeenShowed = false
    /**
     * Set when an intent arrives as ACTION_MEDIA_BUTTON; the action handlers then send a
     * manual-click server log, and showFakeNotificationIfNeeded shows the placeholder
     * notification.
     */
    private var isMediaButtonEvent = false
    /**
     * Recomputed on every getActionFromIntent call; true only when a media button resolved to
     * STOP, which lets clearPlayedShow drop the played show.
     */
    private var isFromMediaButton = false
    /**
     * Start id from the latest handleAction call, passed to onStopForeground.
     */
    private var serviceId = 0

    /**
     * Resume position for the next play call: 0 for a preroll, a continuous stream or the cast
     * player, otherwise the saved position. For example, an on-demand show saved at 90000 resumes
     * there, but its preroll starts at 0.
     */
    private val storedPosition: Int
        get() =
            if (isPlayingPreroll() || intentParser.isContinuous() ||
                getPlayerType() == PlayerType.CAST_PLAYER
            ) 0 else positionStorageHelper.getStoredPosition()

    /**
     * Drops the played show only when the stop came from a media STOP key and the show is not both
     * live and endless. A live show that is not endless is cleared; a live, endless show is kept.
     */
    private fun clearPlayedShow() {
        val playedShow: ShowModel? = playbackDataStore.getPlayedShow()
        if (playedShow != null &&
            (!playedShow.isLive() || !playedShow.isEndless()) &&
            isFromMediaButton
        ) {
            PlaybackDataStore.getInstance().setPlayedShow(null)
        }
    }

    private fun createMediaSessionUtils(): MediaSessionUtils =
            MediaSessionUtils(context)

    /**
     * With a null intent, as on a service restart, it falls back to the last played action. A
     * media-button intent is mapped through parseMediaIntent, which can return "" for keys it does
     * not handle.
     */
    private fun getActionFromIntent(intent: Intent?): String? {
        var action: String? = settings.getLastPlayedAction()
        isFromMediaButton = false
        if (intent != null) {
            action = intent.action
            if (Intent.ACTION_MEDIA_BUTTON == action) {
                action = parseMediaIntent(intent)
                PlaybackServiceHelper.setLastAction(action)
                isMediaButtonEvent = true
                isFromMediaButton = TextUtils.equals(action, "com.sollavo.core.player.action.STOP")
            }
        }
        Logger.logD("$TAG: parsed Action is: $action")
        return action
    }

    /**
     * Pausing needs the player to report isPlaying, so a player that is only buffering is left
     * alone.
     */
    private fun handlePauseAction() {
        Logger.logD("$TAG: with ACTION_PAUSE")
        if (!playerHelper.isPlaying()) {
            Logger.logD("PLayer is not playing. Do nothing")
            return
        }
        if (isMediaButtonEvent) {
            serverLogHelper.setManulClick(true)
            serverLogHelper.sendPlaybleLog(
                ServerLogHelper.PlayAction.ACTION_PAUSE,
                intentParser.getCurrentStreamUrl(), "", intentParser.isContinuous()
            )
        }

        pauseInternal()
    }

    /**
     * Clears the forced-stop flag first, because playInternal returns early while it is set. It
     * then requests audio focus: a FAILED result aborts, and a DELAYED result prepares the stream
     * without starting it.
     */
    private fun handlePlayAction(isPreparing: Boolean = false) {
        Logger.logV("$TAG: PLAY/PREPARE action." +
                " PlaybackService playedShow: ${PlaybackDataStore.getInstance().getPlayedShow()}")
        forceStop(false)
        lostConnectionHasBeenShowed = false
        val focusRequestResult = focusHelper.requestFocus()
        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Logger.logD("$TAG: play() - " +
                    "Audio focus not granted. Cannot start playing.")
            return
        }
        var needToStart = true
        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            Logger.logD("$TAG: play() - " +
                    "Audio focus temporary busy. Should prepare player but not start playing")
            needToStart = false
        }
        // A delayed grant counts as lost focus, so the AUDIOFOCUS_GAIN that follows starts playback.
        isAudioFocusLost = !needToStart
        // Restores the last saved volume before the play request, so a previous mute does not
        // carry over into the new stream.
        volumeMonitorHelper.restoreLastAudioVolume()
        // Waits for the play-request response, because that response decides whether a preroll, an
        // interstitial or the content plays.
        sendOnPlayRequest(true, isPreparing, needToStart)

        if (isMediaButtonEvent) {
            serverLogHelper.setManulClick(true)
            serverLogHelper.sendPlaybleLog(
                ServerLogHelper.PlayAction.ACTION_PLAY,
                intentParser.getCurrentStreamUrl(), "", intentParser.isContinuous()
            )
        }
    }

    /**
     * Clears the forced stop. If the current URL is the preroll, the preroll is replayed from its
     * start with no stored position; otherwise a play request is sent without waiting, and
     * autoPlay is true.
     */
    private fun handleResumeAction() {
        playerHelper.setForcedStop(false)
        if (isPlayingPreroll()) {
            playerHelper.play(
                intentParser.getPrerollUrl(),
                true
            )
        } else {
            sendOnPlayRequest(false, false, true)
        }
        Logger.logD("Start playing in onStartCommand with ACTION_RESUME")
        connectionHelper.startInternetMonitoring()
        if (isMediaButtonEvent) {
            serverLogHelper.setManulClick(true)
            serverLogHelper.sendPlaybleLog(
                ServerLogHelper.PlayAction.ACTION_RESUME, intentParser.getCurrentStreamUrl(),
                "",
                intentParser.isContinuous()
            )
        }
    }

    /**
     * Clearing isAudioFocusLost makes stopInternal abandon focus, release the player and leave the
     * foreground. Without forceFocusAbandon, a pending transient loss keeps them.
     */
    private fun handleStopAction() {
        if (clearFocus) {
            Logger.logD("Need to abandon audio focus on stopping the player")
            isAudioFocusLost =
                false
        } else Logger.logD("Do not need to abandon audio focus on stop action")
        Logger.logD("Came action = ACTION_STOP")
        if (isMediaButtonEvent) {
            serverLogHelper.setManulClick(true)
            serverLogHelper.sendPlaybleLog(
                ServerLogHelper.PlayAction.ACTION_STOP,
                intentParser.getCurrentStreamUrl(), "", intentParser.isContinuous()
            )
        }
        stopInternal()
    }

    /**
     * Starts three coroutines, each collecting one showSwitcher flow into a collector that holds
     * this manager. launchWhenStarted suspends a collector while the lifecycle is below STARTED.
     * An exception ends only the collection that threw it, and it is logged.
     */
    private fun observeNextPlayingShow(lifecycleScope: LifecycleCoroutineScope) {
        lifecycleScope.launchWhenStarted {
            try {
                showSwitcher.showFlow
                    .collect(
                        NextShowCollector(
                            context,
                            this@PlaybackManager
                        )
                    )
            } catch (ex: Exception) {
                Logger.logE(
                    "Error collecting next/previous show",
                    ex
                )
            }
        }
        lifecycleScope.launchWhenStarted {
            try {
                showSwitcher.positionFlow
                    .collect(
                        NextPositionCollector(
                            context,
                            this@PlaybackManager
                        )
                    )
            } catch (ex: Exception) {
                Logger.logE(
                    "Error collecting next/previous show",
                    ex
                )
            }
        }
        lifecycleScope.launchWhenStarted {
            try {
                showSwitcher.stateFlow
                    .collect(
                        NextStateCollector(
                            context,
                            this@PlaybackManager
                        )
                    )
            } catch (ex: Exception) {
                Logger.logE(
                    "Error collecting next/previous show",
                    ex
                )
            }
        }
    }

    /**
     * Maps focus changes to playback actions. shouldPlay counts buffering as playing, so a stream
     * that is still loading is paused, ducked or stopped the same way as one that is playing.
     */
    private fun onAudioFocusChange(focus: Int) {
        // With no player there is nothing to pause or resume, so focus is given up and later
        // changes stop arriving.
        if (playerHelper.getPlayerWrapper() == null) {
            focusHelper.abandonFocus()
            Logger.logD("$TAG: BJ No point in observing audio focus change " +
                    "when there is no player wrapper")
            return
        }
        if (isMuteSticky) {
            Logger.logD("$TAG: BJ Ignoring focus change, because AdMarvel audio is playing")
            return
        }
        val isPlaying = playerHelper.isPlaying()
        val isBuffering = playerHelper.isBuffering()
        val shouldPlay = isPlaying || isBuffering
        Logger.logD("onAudioFocusChange: CAME FOCUS = $focus")
        when (focus) {
            // After a transient loss or a delayed grant, playback restarts on the current stream,
            // unless a speech stop command was issued. The pending-resume flag is cleared in both
            // cases.
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (isAudioFocusLost && !shouldPlay) {
                    if (!SpeechToTextUtil.getInstance().isStopCommandCalled()) {
                        playInternal(intentParser.getCurrentStreamUrl(), true)
                    }
                    isAudioFocusLost = false
                } else {
                    // Regaining focus without a pending resume or a duck while nothing is playing
                    // releases the foreground service.
                    if (!audioDidDuck && !shouldPlay) {
                        Logger.logD("$TAG: Stop foreground service, because app doesn't " +
                                "need it anymore")
                        stopForegroundService()
                    }
                }
                SpeechToTextUtil.getInstance().clearStopCommand()
                // Undoes a duck by restoring the volume saved in mute before the duck began.
                if (audioDidDuck) {
                    playerHelper.setVolume(previousAudioVolume, true)
                    audioDidDuck = false
                }
            }
            // Permanent loss stops the service. The resume flag is cleared first, so if that stop
            // reaches stopInternal, focus and the player are released rather than kept for a
            // resume.
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (shouldPlay && !isMuteSticky) {
                    isAudioFocusLost = false
                    PlaybackServiceHelper.stop(context, false)
                    Logger.logD("onAudioFocusChange: We lost the audio focus for an unbounded amount of time")
                } else {
                    Logger.logD("onAudioFocusChange: Player not playing or it's muted. No need to stop playing.")
                }
            }
            // Pauses and marks focus as lost, so the matching AUDIOFOCUS_GAIN restarts playback.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                if (shouldPlay) {
                    isAudioFocusLost = true
                    playerHelper.pause()
                    Logger.logD("onAudioFocusChange: Lost focus for a short time")
                } else {
                    isAudioFocusLost = false
                    Logger.logD("onAudioFocusChange: Player not playing. Nothing to pause. No need to resume")
                }
            }
            // Ducks by setting a near-silent, non-sticky volume. mute runs before audioDidDuck is
            // set, so the first duck saves the real volume and a repeated duck keeps it.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (shouldPlay) {
                    mute(false, 0.001f)
                    audioDidDuck = true
                    Logger.logD("onAudioFocusChange(): We lost the TRANSIENT audio can duck")
                }
            }
        }
    }

    /**
     * Any new intent parameters discard the state of earlier reconnect attempts.
     */
    private fun parseIntent(intent: Intent?) {
        intentParser.parseIntent(intent)
        reconnectionHelper.clear()
    }

    /**
     * Only ACTION_DOWN events are mapped; key-up events and unlisted keys return "".
     * KEYCODE_MEDIA_PLAY resumes a paused player and otherwise starts a fresh play. HEADSETHOOK
     * maps to PLAY only when paused; otherwise it falls through to "".
     */
    private fun parseMediaIntent(intent: Intent): String {
        val keyEvent: KeyEvent? = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        val action = keyEvent?.action ?: -1
        Logger.logD("$TAG: Key event action:  ${MediaSessionUtils.actionToString(action)}")
        if (action == KeyEvent.ACTION_DOWN) {
            val keyCode = keyEvent!!.keyCode
            Logger.logD("$TAG: Key event code:  ${MediaSessionUtils.keyCodeToString(keyCode)}")
            when (keyCode) {
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    return "com.sollavo.core.player.action.PAUSE"
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    return if (playerHelper.isPaused()) "com.sollavo.core.player.action.RESUME"
                    else "com.sollavo.core.player.action.PLAY"
                }
                KeyEvent.KEYCODE_HEADSETHOOK ->
                    if (playerHelper.isPaused()) return "com.sollavo.core.player.action.PLAY"
                KeyEvent.KEYCODE_MEDIA_NEXT -> return "com.sollavo.core.player.action.NEXT"
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> return "com.sollavo.core.player.action.PREVIOUS"
                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    return "com.sollavo.core.player.action.STOP"
                }
            }
        }
        return ""
    }

    /**
     * A null intent or missing extras leave all three flags false, so a plain stop does the full
     * teardown without station-switch handling.
     */
    private fun parseStopIntent(intent: Intent?) {
        isStationSwitching =
            intent?.getBooleanExtra("isStationSwitch", false) ?: false
        keepBuffering =
            intent?.getBooleanExtra(
                "keepBuffering",
                false
            ) ?: false
        clearFocus =
            intent?.getBooleanExtra(
                "forceFocusAbandon",
                false
            ) ?: false
    }

    /**
     * Releases the Wi-Fi lock, pauses, stops the position listener and saves the current position,
     * so a later resume can restart from it.
     */
    private fun pauseInternal() {
        WifiLockHelper.unlockWifi()
        playerHelper.pause()
        positionStorageHelper.cancelListener()
        positionStorageHelper.saveLatestPlayedStation()
        mMediaSessionUtils.onPause()
    }

    /**
     * Does nothing while a forced stop is set or when the URL is null. It records the URL as
     * current, then either restarts the player with this URL or resumes the existing one.
     */
    private fun playInternal(streamUrl: String?, autoPlay: Boolean) {
        val isForcedStop = playerHelper.isForcedStop()
        try {
            if (isForcedStop) {
                Logger.logD("$TAG: Exit from play, because still forced stop - true")
                return
            }
            if (streamUrl != null) {
                intentParser.setCurrentStreamUrl(streamUrl)
                val isPaused =
                    playerHelper.playerState() === State.PAUSED
                val streamsMatch = streamUrl == playerHelper.getDataSource()
                var urlToPlay = streamUrl
                // Restarts the player for a continuous, non-preroll stream, which always reloads,
                // for a different URL, or when the player is not paused. Otherwise it only calls
                // start. Example: a paused on-demand show with the same URL resumes through start.
                if ((intentParser.isContinuous() && !isPlayingPreroll()) ||
                    !streamsMatch || !isPaused) {
                    if (intentParser.isContinuous() && !isPlayingPreroll()) {
                        val clientFeatures = sollavoDataStore.getClientFeatures()
                        // With Triton support the player uses the Triton stream URL. When that is
                        // empty, a new Triton request is made and this call falls back to the
                        // given URL.
                        if (clientFeatures != null && clientFeatures.isTritonSupported) {
                            val tritonStream =
                                TritonRequestHelper.getInstance().getStream()
                            Logger.logD("Triton stream is: $tritonStream")
                            if (!TextUtils.isEmpty(tritonStream)) {
                                urlToPlay = tritonStream
                            } else {
                                TritonRequestHelper.getInstance().repeatRequest()
                            }
                        } else {
                            Logger.logD("$TAG: Triton is not supported. Skip it.")
                        }
                    }
                    Logger.logD(
                        "player will be restarted in play(). Is it forced = $isForcedStop"
                    )
                    // The position helper tracks the URL actually played, which may be the Triton
                    // stream rather than streamUrl.
                    positionStorageHelper.setCurrentStreamUrl(urlToPlay)
                    playerHelper.play(
                        urlToPlay,
                        autoPlay,
                        storedPosition
                    )
                } else {
                    Logger.logD("player will be start.")
                    playerHelper.start()
                }
                // Only on-demand content tracks positions; continuous streams cancel the listener.
                if (!intentParser.isContinuous()) {
                    positionStorageHelper.startListener(urlToPlay)
                    Logger.logD("$TAG: Start position listener")
                } else {
                    positionStorageHelper.cancelListener()
                }
                Logger.logD("$TAG: Play called for [" + playerHelper.getPlayerWrapper() + "]")
                Logger.logD(
                    "$TAG: Original connection is ${connectionListener.getNetworkType(
                        context.applicationContext
                    )}"
                )
                mMediaSessionUtils.onPlay()

                // Headphone events, internet monitoring and volume monitoring start with every
                // successful play call and are stopped again in stopInternal.
                broadcastHelper.registerForHeadphonesEvents()
                connectionHelper.startInternetMonitoring()
                volumeMonitorHelper.startVolumeMonitoring()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onStateChanged(
                playerHelper.getPlayerWrapper(),
                State.ERROR, null
            )
        }
    }

    /**
     * Saves the position of the current show before switching, then makes nextShow the played show
     * and applies its stream and preroll as on-demand playback. A null show or an empty stream URL
     * stops the service.
     */
    fun playNextShow(context: Context, nextShow: ShowModel?) {
        if (nextShow?.getStreamUrl()?.isNotEmpty() == true) {
            positionStorageHelper.saveLatestPlayedStation()
            PlaybackDataStore.getInstance().setPlayedShow(nextShow)
            positionStorageHelper.refreshOnDemandOnlyShow(nextShow)
            val prerollUrl: String =
                if (nextShow.getPrerollUrl()?.isNotEmpty() == true) {
                    nextShow.getPrerollUrl()
                } else ""
            changePlayedParams(
                nextShow.getStreamUrl() ?: "",
                prerollUrl,
                false
            )
        } else {
            Logger.logD("Failed to skip to another show. Show is null or stream is null")
            PlaybackServiceHelper.stop(context, false)
        }
    }

    /**
     * The session's activity intent opens TabsBaseActivity; FLAG_IMMUTABLE is added from Android M
     * on. The extras carry car slot reservation flags, and the returned token is what start gives
     * back to the service.
     */
    private fun requestSessionToken(): MediaSessionCompat.Token {
        val intent = Intent(context, TabsBaseActivity::class.java)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
        else FLAG_UPDATE_CURRENT
        val sessionActivityPendingIntent = PendingIntent.getActivity( // to provide access to player screen
            context.applicationContext, 99,
            intent, flags
        )
        mMediaSessionUtils.setPendingIntent(sessionActivityPendingIntent)
        val extras = Bundle()
        CarHelper.setSlotReservationFlags(extras, true, true, true)
        mMediaSessionUtils.setParams(extras)
        return mMediaSessionUtils.getMediaSessionToken()
    }

    fun saveLatestPlayedStation(position: Int = 0) {
        positionStorageHelper.saveLatestPlayedStation(position)
    }

    /**
     * Sends the play request, then chooses one of three paths in its callback: play a preroll,
     * show an interstitial and hold the content as pending, or play the content directly.
     */
    private fun sendOnPlayRequest(
        waitForResponse: Boolean,
        isPreparing: Boolean,
        autoPlay: Boolean
    ) {
        playbackRequestManager.sendOnPlayRequest(waitForResponse, isPaused()) {
            val playingOnCastPlayer =
                playerHelper.getPlayerType() === PlayerType.CAST_PLAYER &&
                        chromecastManager.isPLaying()
            // A preroll plays only when the response has an audio URL and the cast player is not
            // already playing; both ad timestamps are set to now.
            if (!it?.getAudioUrl().isNullOrEmpty() && !playingOnCastPlayer) {
                PreferenceSettings.getInstance().apply {
                    setPreviousPrerollTime(System.currentTimeMillis())
                    setLastAdTime(System.currentTimeMillis())
                }
                prerollModel = it
                intentParser.setPrerollUrl(it?.getAudioUrl() ?: "")
                Log.d("Preroll", "Started playing preroll stream: ${intentParser.getPrerollUrl()}")
                playInternal(intentParser.getPrerollUrl(), autoPlay)
            } else if (
                broadcastHelper.canSendBroadcast &&
                !playingOnCastPlayer
            ) {
                Logger.logD("$TAG: Should not play preroll. But can show Interstitial")
                if (isPreparing) {
                    pendingPlaybackHelper.setPendingPlaybackModel(
                        PendingPlaybackModel(
                            intentParser.getContentStreamUrl()
                        )
                    )
                } else {
                    pendingPlaybackHelper.setPendingPlaybackModel(
                        PendingPlaybackModel(
                            intentParser.getContentStreamUrl(), autoPlay
                        )
                    )
                }
                pendingPlaybackHelper.setPending(true)
                broadcastHelper.sendAdvertisingBroadcast(null)
            } else {
                Logger.logD("$TAG: Should not play preroll. Preroll is empty ${it?.getAudioUrl()
                    .isNullOrEmpty()} OR " +
                        "cast player already playing: $playingOnCastPlayer")
                if (isPreparing) playInternal(
                    intentParser.getContentStreamUrl(),
                    false
                ) else playInternal(
                    intentParser.getContentStreamUrl(),
                    autoPlay
                )
            }
        }
    }

    /**
     * Starts the foreground service with a placeholder notification named after the current
     * station, under the media session's notification id.
     */
    private fun showFakeNotification() {
        val name: String = sollavoDataStore.getCurrentStationName()
        notificationHelper.getFakeNotification(name)
        val notification: Notification =
            notificationHelper.getFakeNotification(sollavoDataStore.getCurrentStationName())
        foregroundListener.onStartForeground(MediaSessionUtils.NOTIFICATION_ID, notification)
    }

    /**
     * From Android O a started foreground service must call startForeground promptly. The
     * placeholder is shown when the action is empty, when the intent came from a media button, or
     * when the session is not yet in the foreground.
     */
    private fun showFakeNotificationIfNeeded(action: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (action.isNullOrEmpty() ||
                isMediaButtonEvent ||
                !mMediaSessionUtils.isServiceStartedForeground()
            ) {
                Logger.logD("$TAG: Show fake placeholder notification")
                showFakeNotification()
            }
        }
    }

    /**
     * Hands the switch to showSwitcher with the current source, state and position. Its results
     * come back through the collectors started in observeNextPlayingShow.
     */
    private fun skipTo(action: String, newState: State) {
        if (::lifecycleScope.isInitialized) {
            showSwitcher.requestShow(
                lifecycleScope, action, intentParser.getSource(), newState,
                playerHelper.getPosition()
            )
        } else {
            Logger.logE("Cannot Switch show. Coroutine scope was not initialised")
        }
    }

    /**
     * Clearing the last action keeps a later null-intent restart from replaying it.
     */
    private fun stopForegroundService() {
        settings.setLastPlayedAction(null)
        foregroundListener.onStopForeground(serviceId)
    }

    /**
     * Saves the position before stopping the player, while it can still be read. The rest of the
     * teardown depends on isAudioFocusLost.
     */
    private fun stopInternal() {
        settings.clearSpeedPosition()
        positionStorageHelper.cancelListener()
        positionStorageHelper.saveLatestPlayedStation()
        WifiLockHelper.unlockWifi()
        Logger.logD("player will be stopped")
        playerHelper.stop()
        // During a transient focus loss, focus, the player and the foreground service are kept, so
        // AUDIOFOCUS_GAIN can resume playback.
        if (!isAudioFocusLost) {
            Logger.logD("Abandon audio focus...")
            focusHelper.abandonFocus()
            volumeMonitorHelper.stopVolumeMonitoring()
            playerHelper.releasePlayer()
            stopForegroundService()
        } else {
            Logger.logD("Audio Session was not cleared")
        }
        clearPlayedShow()

        connectionHelper.stopConnectionMonitor()
        chromecastManager.endSessionInTheBackground()
        broadcastHelper.unregisterFromHeadphonesEvents()
        mMediaSessionUtils.onStop(isStationSwitching)
    }

    /**
     * An empty streamUrl keeps the existing content and current URLs, but the position helper is
     * still given the empty string. The player is marked PREPARING, a play request is sent without
     * waiting or using its result, and the player receives the parser with the new storedPosition.
     */
    fun changePlayedParams(
        streamUrl: String = "",
        newPrerollUrl: String = "",
        continuous: Boolean
    ) {
        if (streamUrl.isNotEmpty()) {
            intentParser.setContentStreamUrl(streamUrl)
            intentParser.setCurrentStreamUrl(streamUrl)
        }
        intentParser.setContinuous(continuous)
        intentParser.setPrerollUrl(newPrerollUrl)
        positionStorageHelper.setCurrentStreamUrl(streamUrl)
        playerHelper.setPlayerState(State.PREPARING)
        playbackRequestManager.sendOnPlayRequest(false) {}
        playerHelper.changePlayedParams(intentParser, storedPosition)
    }

    /**
     * true makes playInternal refuse to start; handlePlayAction and handleResumeAction clear it.
     */
    fun forceStop(force: Boolean) {
        playerHelper.setForcedStop(force)
    }

    fun getBufferedPosition(): Int = playerHelper.getBufferedPosition()

    fun getPlaybackDuration(): Int = playerHelper.getDuration()

    /**
     * An ERROR is reported as LOADING once reconnectionHelper.finished() returns true.
     */
    fun getPlaybackState(): PlaybackState {
        val state = PlaybackState.convert(playerHelper.playerState())
        return if (state == PlaybackState.ERROR && reconnectionHelper.finished())
            PlaybackState.LOADING else state
    }

    fun getPlayedPosition(): Int = playerHelper.getPosition()
    fun getPlayerType() = playerHelper.getPlayerType()

    /**
     * True when the reconnection helper would not auto-reconnect for the current continuous
     * setting.
     */
    fun getShouldStop(): Boolean =
        !reconnectionHelper.shouldAutoReconnect(intentParser.isContinuous())

    /**
     * Entry point for each service start. It records the start id, lets MediaButtonReceiver pass a
     * media-button intent to the session, resolves the action and runs its branch. Any exception
     * is logged, stops the session on Android O and later, and returns false.
     */
    fun handleAction(intent: Intent?, serviceId: Int): Boolean {
        this.serviceId = serviceId
        Logger.logD("$TAG :onStartCommand has been called for service ID: $serviceId")
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getmMediaSession(), intent)
        alarmManager.setContext(context)
        try {
            val action: String? = getActionFromIntent(intent)

            Logger.logD("$TAG: handleAction:  $action")

            showFakeNotificationIfNeeded(action)
            // Any non-empty action counts as handled, even one that matches no branch below.
            var isActionHandled = !action.isNullOrEmpty()
            when (action) {
                "com.sollavo.core.alarm.ACTION_DISMISS" -> {
                    alarmManager.stopAlarm()
                    val alarmIntent = Intent(context, SplashActivity::class.java)
                    alarmIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    if (AppConfigDataStore.getInstance().isFullSollavoRadioApp) {
                        alarmIntent.putExtra("station_to_load", "alarm_station")
                    }
                    context.startActivity(alarmIntent)
                }
                "com.sollavo.core.alarm.ACTION_SNOOZE" -> {
                    alarmManager.stopAlarm()
                    alarmManager.snoozeAlarm(false)
                }
                "com.sollavo.core.player.action.SLEEPTIMER_START" -> {
                    // A missing "sleepTimerTime" extra or a null intent starts the timer with 0.
                    SleepTimerManager.getInstance().start(
                        intent?.getLongExtra(
                            "sleepTimerTime",
                            0
                        ) ?: 0
                    )
                }
                "com.sollavo.core.player.action.SLEEPTIMER_STOP" -> {
                    SleepTimerManager.getInstance().stop()
                }
                "com.sollavo.core.player.action.CHANGE_URL" -> {
                    parseIntent(intent)
                    playerHelper.changePlayedParams(
                        intentParser
                    )
                }
                "com.sollavo.core.player.action.NEXT", "com.sollavo.core.player.action.PREVIOUS" -> {
                    parseIntent(intent)
                    skipTo(action, playerHelper.playerState())
                }
                "com.sollavo.core.player.action.MUTE" -> {
                    // A sticky mute also makes onAudioFocusChange ignore focus changes until
                    // unMute.
                    mute(true, 0.001f)
                }
                "com.sollavo.core.player.action.UNMUTE" -> {
                    unMute()
                }
                "com.sollavo.core.player.action.PLAY_AFTER_AD" -> {
                    if (pendingPlaybackHelper.isPending()) {
                        pendingPlaybackHelper.setPending(false)
                        playInternal(
                            pendingPlaybackHelper.getPendingPlaybackModel().streamUrl,
                            pendingPlaybackHelper.getPendingPlaybackModel().autoPlay
                        )
                    }
                }
                "com.sollavo.core.player.action.FORCE_STOP_PREROLL" -> {
                    playerHelper.stop()
                    onStateChanged(
                        playerHelper.getPlayerWrapper(),
                        State.PLAYBACK_COMPLETE,
                        null
                    )
                }
                "com.sollavo.core.player.action.PLAY" -> {
                    parseIntent(intent)
                    if (intentParser.getContentStreamUrl().isNotEmpty()) {
                        handlePlayAction()
                    } else {
                        handleStopAction()
                    }
                }
                "com.sollavo.core.player.action.STOP" -> {
                    parseStopIntent(intent)
                    handleStopAction()
                }
                "com.sollavo.core.player.action.RESUME" -> {
                    handleResumeAction()
                }
                "com.sollavo.core.player.action.PAUSE" -> {
                    handlePauseAction()
                }
                "com.sollavo.core.player.action.VOLUME_SET" -> {
                    val volume =
                        intent?.getFloatExtra("VOLUME_KEY", -1f) ?: 1f
                    if (volume > 0f) {
                        playerHelper.setVolume(volume, true)
                    }
                }
                "com.sollavo.core.player.action.PREPARE" -> {
                    parseIntent(intent)
                    if (intentParser.getContentStreamUrl().isNotEmpty()) {
                        handlePlayAction()
                    } else {
                        handleStopAction()
                    }
                }
            }
            return isActionHandled
        } catch (ex: Exception) {
            Logger.logE("$TAG: Error handling playback action", ex)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mMediaSessionUtils.onStop(true)
            }
            return false
        }
    }

    /**
     * Handles the task being removed: clears the show through PlaybackServiceHelper, stops
     * playback and forgets the last action, so a restart does not replay it.
     */
    fun handleOnTaskRemoved() {
        PlaybackServiceHelper.clearShowIfNeeded(true)
        handleStopAction()
        settings.setLastPlayedAction(null)
    }

    override fun isOtherBuffering(): Boolean {
        return playerHelper.isBuffering()
    }

    override fun isOtherPlaying(): Boolean {
        return playerHelper.isPlaying()
    }

    fun isPaused(): Boolean {
        return playerHelper.isPaused()
    }

    /**
     * Counts buffering as playing, unlike isPaused, which asks the player directly.
     */
    fun isPlaying(): Boolean {
        return playerHelper.isPlaying() ||
                playerHelper.isBuffering()
    }

    /**
     * A preroll is playing when its URL equals the current URL and at least one of them is
     * non-empty. Example: both "" gives false; both "a" gives true.
     */
    fun isPlayingPreroll(): Boolean {
        return (intentParser.getPrerollUrl().isNotEmpty() || intentParser.getCurrentStreamUrl()
            .isNotEmpty()) && intentParser.getPrerollUrl() == intentParser.getCurrentStreamUrl()
    }

    fun isSeekable(): Boolean = playerHelper.isSeekable()

    /**
     * Sets the volume without persisting it (false); isSticky decides whether focus changes are
     * ignored until unMute.
     */
    fun mute(isSticky: Boolean, muteVolume: Float) {
        // The volume before muting is stored so unMute and a focus regain can restore it; a duck
        // keeps the volume it saved. Muting twice overwrites it with the muted value.
        if (!audioDidDuck) previousAudioVolume = playerHelper.getVolume()
        Logger.logD("$TAG: mute: prev=$previousAudioVolume new= $muteVolume")
        playerHelper.setVolume(muteVolume, false)
        isMuteSticky = isSticky
        Logger.logD("$TAG: mute: ${if (isMuteSticky) "Sticky" else "Non-Sticky"}")
    }

    /**
     * Turns off Android Auto play and accepts only media browser bindings. Before accepting, it
     * loads client features when missing and reads the current show and playing songs, ignoring
     * the results.
     */
    fun onBindService(intent: Intent): Boolean {
        mMediaSessionUtils.setAndroidAutoPlay(false)
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE == intent.action) {
            if (sollavoDataStore.getClientFeatures() == null) {
                sollavoDataStore.getClientFeatures(true)
            }
            sollavoDataStore.getCurrentShow()
            sollavoDataStore.getPlayingSongs()
            return true
        }
        return false
    }

    /**
     * Reports STOPPED, records STOP as the last action, stops and releases the player, and leaves
     * the foreground.
     */
    override fun onCastDisconnected() {
        onStateChanged(playerHelper.getPlayerWrapper(), State.STOPPED, null)
        PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.STOP")
        if (playerHelper.isPlaying()) {
            playerHelper.stop()
        }
        playerHelper.releasePlayer()
        stopForegroundService()
    }

    /**
     * Reports STARTED, shows the placeholder notification so the service is foreground, and resets
     * the local player if needed. For an on-demand show it requests fresh content.
     */
    override fun onCastPlayingAfterReconnect() {
        onStateChanged(
            playerHelper.getPlayerWrapper(),
            State.STARTED, null
        )
        PlaybackServiceHelper.setLastAction("com.sollavo.core.player.action.PLAY")
        Logger.logD("Cast player state changed to PREPARING OR STARTED. Show fake notification")
        showFakeNotification()
        mMediaSessionUtils.onPlay()

        playerHelper.resetPlayerIfNeeded()

        playbackDataStore.getPlayedShow()?.let {
            if (!it.isLive() && !it.isEndless()) {
                Logger.logD("Chromecast is playing on demand show. Try to request the latest from the server")
                playbackRequestManager.requestContentIfNeeded()
            }
        }
    }

    override fun onCastStateChanged(
        player: PlayerWrapper?,
        state: State,
        streamName: String?
    ) {
        onStateChanged(player, state, streamName)
    }

    /**
     * Both the local player and the cast manager are told the network is back.
     */
    override fun onConnectionBack() {
        playerHelper.connectionBack()
        chromecastManager.connectionBack()
    }

    override fun onConnectionGone() {
        playerHelper.connectionGone()
        PlayerMessageHelper.showConnectionLostMessage(context)
    }

    /**
     * Gives up after failed connection attempts; the second stop argument is true only for a live
     * show the cast manager does not need to continue.
     */
    override fun onFailedToConnect() {
        PlaybackServiceHelper.stop(
            context,
            PlaybackDataStore.getInstance().isPlayedShowLive() &&
                    !chromecastManager.getNeedContinueToPlay()
        )
        Logger.logD("Stopped playing from InternetMonitoring")
    }

    fun onGetRoot(
        clientPackageName: String, clientUid: Int, rootHints: Bundle?
    ): BrowserRoot = carManager.onGetRoot(clientPackageName, clientUid, rootHints)

    fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) {
        carManager.onLoadChildren(parentId, result)
    }

    /**
     * Stops the local player when the player-coordination callback asks it to.
     */
    override fun onOtherPlayerShouldStop() {
        playerHelper.stop()
    }

    @SuppressLint("StaticFieldLeak")
    fun onSearch(
        query: String, extras: Bundle?,
        result: Result<List<MediaItem>>
    ) {
        carManager.onSearch(query, extras, result)
    }

    /**
     * Central player state handler. Errors may start reconnects, REDIRECT ends the stream,
     * terminal states move a preroll on to content or close out content, and PREPARED or STARTED
     * reset retry state. The resulting state, which can be rewritten, then goes to the stop timer,
     * broadcasts and the media session.
     */
    override fun onStateChanged(
        playerWrapper: PlayerWrapper?,
        state: State, streamName: String?
    ) {
        var state = state
        audioMonsterSDKHelper.logPlayerState(state)
        Logger.logD("$TAG:  onStateChanged with state $state")
        // The error broadcast is sent once per run of attempts, and PREPARING is reported by a
        // recursive call. Triton clients mark the stream failed and replay at once; others go
        // through the reconnection helper.
        if (state === State.ERROR && reconnectionHelper
                .shouldAutoReconnect(intentParser.isContinuous())
        ) {
            if (!lostConnectionHasBeenShowed && broadcastHelper.canSendBroadcast) {
                broadcastHelper.sendErrorMessageBroadcast(state)
                lostConnectionHasBeenShowed = true
            }
            onStateChanged(playerWrapper, State.PREPARING, null)
            val clientFeatures = sollavoDataStore.getClientFeatures()
            if (clientFeatures != null && clientFeatures.isTritonSupported) {
                TritonRequestHelper.getInstance().notifyStreamFailed()
                playInternal(intentParser.getCurrentStreamUrl(), true)
            } else {
                reconnectionHelper.attemptReconnect()
            }
            return
        }
        // A redirect records the show position with the current time, sends the end request and
        // stops analytics, then returns without other state handling.
        if (state === State.REDIRECT) {
            audioMonsterSDKHelper.handlePlayedShow(playerHelper.getPlayerWrapper())
            broadcastHelper.sendErrorMessageBroadcast(state)
            positionStorageHelper.setLatestPlayedShow(
                playerHelper.getPosition(),
                playbackDataStore.getPlayedShow(), System.currentTimeMillis(), true
            )
            playbackRequestManager.sendOnEndRequest(streamName, false)
            AnalyticsHelper.stopClick()
            return
        }
        if (EnumSet.of(
                State.ERROR, State.IDLE, State.PLAYBACK_COMPLETE,
                State.STOPPED, State.PAUSED
            ).contains(state)
        ) {
            // When a preroll ends or fails, the content plays next. The play call is posted to the
            // main looper, so it runs after this callback instead of inside it.
            if (isPlayingPreroll()) {
                if (EnumSet.of(
                        State.ERROR,
                        State.PLAYBACK_COMPLETE
                    ).contains(state)
                ) {
                    WifiLockHelper.unlockWifi()
                    onStateChanged(
                        playerWrapper, State.PREPARING,
                        null
                    )

                    Handler(Looper.getMainLooper()).post {
                        Logger.logD("PlaybackService: onStateChanged. Handler body = play(contentStreamUrl); ")
                        intentParser.updateCurrentStream()
                        playInternal(intentParser.getCurrentStreamUrl(), true)
                    }
                }
            } else {
                Logger.logD("PlaybackService: onStateChanged. Not playing PREROLL ")
                WifiLockHelper.unlockWifi()
                // ERROR, STOPPED and PAUSED on content send the end request, with the error flag
                // set only for ERROR; only on-demand content cancels its position listener. PAUSED
                // does not stop analytics.
                if (EnumSet.of(
                        State.ERROR, State.STOPPED,
                        State.PAUSED
                    ).contains(state)
                ) {
                    if (!intentParser.isContinuous()) {
                        positionStorageHelper.cancelListener()
                    }
                    playbackRequestManager.sendOnEndRequest(
                        streamName, state === State.ERROR
                    )
                    if (state !== State.PAUSED) {
                        AnalyticsHelper.stopClick()
                    }
                }
            }
            // STOPPED becomes PREPARING once, so listeners see loading instead of a stop.
            if (keepBuffering && state === State.STOPPED) {
                Logger.logD("PlaybackService: State STOPPED came, but keep buffering")
                state = State.PREPARING
                keepBuffering = false
            }
        } else {
            // Any non-terminal state, PREPARING included, holds the Wi-Fi lock.
            WifiLockHelper.lockWifi()
        }
        // Playback reached PREPARED or STARTED: reconnect counts and pending retries are reset.
        // Success is recorded only when the current URL is the content URL, so a playing preroll
        // does not count.
        if (EnumSet.of(
                State.PREPARED,
                State.STARTED
            ).contains(state)
        ) {
            audioMonsterSDKHelper.handlePlayedShow(playerHelper.getPlayerWrapper())
            reconnectionHelper.setAutoReconnectAttemptCount(0)
            if (!intentParser.isContinuous()) {
                positionStorageHelper.startListener(intentParser.getCurrentStreamUrl())
                playbackRequestManager.requestContentIfNeeded()
            }
            if (isPlayingPreroll()) {
                this.broadcastHelper.sendAdvertisingBroadcast(prerollModel)
            }
            reconnectionHelper.cancelPendingReconnections()
            reconnectionHelper.setHadAnySuccess(
                intentParser.getCurrentStreamUrl().isNotEmpty() &&
                        intentParser.getCurrentStreamUrl() == intentParser.getContentStreamUrl()
            )
            shouldReload = true
        }
        // The stop timer and the playback broadcast receive the possibly rewritten state, for
        // example PREPARING in place of STOPPED.
        stopTimerHelper.updateStopTimer(intentParser.isContinuous(), state)
        broadcastHelper.sendPlaybackBroadcast(state, streamName, false)

        // Content that finishes skips to the next show unless the show is both endless and live.
        // Example: an on-demand episode skips, while a live, endless stream that ended is
        // restarted.
        if (state === State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
            var playedShow: ShowModel? =
                PlaybackDataStore.getInstance().getPlayedShow()
            if (playedShow == null) {
                Logger.logD("PlaybackService: onStateChanged() PLAYBACK_COMPLETE. Played show is null. Try to get played show from player")
                playedShow = playerHelper.getPlayerWrapper()?.getPlayedShow()
            }

            if (playedShow != null && (!playedShow.isEndless() || !playedShow.isLive())) {
                skipTo("com.sollavo.core.player.action.NEXT", state)
            } else {
                Logger.logD("$TAG: onPlayerStateChanged(). The stream is live(not preroll), but it was finished. Something wrong with LIVE. Restart player")
                // A show whose stream differs from the content URL is re-applied as continuous;
                // otherwise the same parameters are prepared again.
                if (playedShow != null && playedShow.getStreamUrl() !=
                    intentParser.getContentStreamUrl()) {
                    val stream: String = playedShow.getStreamUrl()
                    val preroll = playedShow.getPrerollUrl()
                    changePlayedParams(stream, preroll, true)
                } else {
                    playerHelper.setPlayerState(State.PREPARING)
                    playerHelper.changePlayedParams(intentParser)
                }
            }
        } else {
            // Content completion is left out here; the skip or restart above produces the later
            // states.
            mMediaSessionUtils.onStateChanged(state)
        }
    }

    /**
     * Saves the position returned by the speed change as the latest played position.
     */
    fun rewindsPlayback(speed: Float) {
        positionStorageHelper.saveLatestPlayedStation(playerHelper.rewindsPlayback(speed))
    }

    fun setPlayerPosition(position: Int) {
        playerHelper.setPosition(position)
    }

    fun setPlayingSpeed(speed: Float, pitch: Float) {
        playerHelper.setPlayerSpeed(speed, pitch)
    }

    /**
     * The scope is stored before the collectors start, because skipTo needs it. The returned token
     * is the media session token set up with the activity intent and car extras.
     */
    fun start(lifecycleScope: LifecycleCoroutineScope): MediaSessionCompat.Token {
        chromecastManager.chromecastSetup()
        this.lifecycleScope = lifecycleScope
        observeNextPlayingShow(lifecycleScope)
        return requestSessionToken()
    }

    /**
     * Cancelling the scope ends the show collectors. Clearing isAudioFocusLost makes stopInternal
     * abandon focus and release the player before the session is destroyed.
     */
    fun stop(lifecycleScope: LifecycleCoroutineScope) {
        lifecycleScope.cancel()
        showSwitcher.cancel()
        volumeMonitorHelper.stopVolumeMonitoring()
        isAudioFocusLost = false

        stopInternal()
        mMediaSessionUtils.onDestroy()
    }

    /**
     * Restores the volume saved by the last mute or duck, and ends sticky muting, so focus changes
     * are handled again.
     */
    fun unMute() {
        Logger.logD("$TAG: unmet: prev=$previousAudioVolume")
        playerHelper.setVolume(previousAudioVolume, false)
        isMuteSticky = false
    }

    companion object {
        const val TAG = "PlaybackManager"
        /**
         * Shared across instances; set true whenever playback reaches PREPARED or STARTED.
         */
        var shouldReload = false
    }
}
