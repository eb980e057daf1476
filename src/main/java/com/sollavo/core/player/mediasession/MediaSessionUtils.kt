/*
 * Keeps one media session in step with the player. onStateChanged maps each PlayerWrapper state to
 * a session state and rebuilds the metadata from the played show and the current song. It then
 * decides whether the service runs in the foreground with the notification, shows the notification
 * without foreground, or removes it. Session callbacks are sent back to PlaybackService as action
 * intents. The startedForeground flag pairs each startForeground with one stopForeground.
 */
package com.sollavo.core.player.mediasession

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.notification.NotificationHelper
import com.sollavo.core.player.DataParser
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlayerWrapper.State

/**
 * The playback's MediaSessionCompat: its state and metadata for the system, car and lock screen,
 * transport controls turned into the service's action intents, and the media notification that
 * keeps the service in the foreground while it plays or loads.
 */
class MediaSessionUtils(private val context: Context) {
    private val session = MediaSessionCompat(context, "SollavoPlayback")
    private val notificationHelper = NotificationHelper(context)
    /**
     * The last state given to onStateChanged. onPlay uses it to send RESUME rather than PLAY when
     * playback is paused.
     */
    private var state = State.IDLE
    private var startedForeground = false
    /**
     * Set when the car asks to play an item, and read by onStop to keep the session active.
     */
    private var androidAutoPlay = false

    /** Plays an item of the car's browse tree (set by CarManager). */
    var playFromMediaId: ((String) -> Unit)? = null

    init {
        session.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                // Keys the service passes on from its own intents are already mapped there.
                if (session.currentControllerInfo.packageName == context.packageName) return true
                return super.onMediaButtonEvent(mediaButtonEvent)
            }

            // Transport controls become PlaybackService intents named by ACTION_PREFIX plus the
            // action, for example com.sollavo.core.player.action.PAUSE.
            override fun onPlay() = send(if (state == State.PAUSED) "RESUME" else "PLAY")
            override fun onPause() = send("PAUSE")
            override fun onStop() = send("STOP")
            override fun onSkipToNext() = send("NEXT")
            override fun onSkipToPrevious() = send("PREVIOUS")
            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                // If CarManager has not set a player, the id is dropped, but the car flag is still
                // set.
                androidAutoPlay = true
                mediaId?.let { playFromMediaId?.invoke(it) }
            }
        })
    }

    /**
     * startForegroundService obliges the service to call startForeground shortly afterwards, which
     * onStateChanged does for the buffering and playing states.
     */
    private fun send(action: String) {
        ContextCompat.startForegroundService(
            context, Intent(context, PlaybackService::class.java).setAction(ACTION_PREFIX + action)
        )
    }

    fun getmMediaSession(): MediaSessionCompat? = session

    fun getMediaSessionToken(): MediaSessionCompat.Token = session.sessionToken

    fun setPendingIntent(intent: PendingIntent) {
        session.setSessionActivity(intent)
    }

    fun setParams(extras: Bundle) {
        session.setExtras(extras)
    }

    fun setAndroidAutoPlay(autoPlay: Boolean) {
        androidAutoPlay = autoPlay
    }

    fun isServiceStartedForeground(): Boolean = startedForeground

    /**
     * Only activates the session. The state and the notification follow from onStateChanged.
     */
    fun onPlay() {
        session.isActive = true
    }

    /**
     * Skips the update when the state is already PAUSED.
     */
    fun onPause() {
        if (state != State.PAUSED) onStateChanged(State.PAUSED)
    }

    /** A station switch keeps the session and notification for the next stream. */
    fun onStop(isStationSwitching: Boolean) {
        if (isStationSwitching) return
        onStateChanged(State.STOPPED)
        // A car that started playback keeps the app as its media source.
        session.isActive = androidAutoPlay
    }

    fun onDestroy() {
        removeNotification()
        session.release()
    }

    fun onStateChanged(newState: State) {
        state = newState
        // Example: PREPARED and PAUSED both show as STATE_PAUSED, so a prepared but unstarted
        // stream offers play. Any state not listed becomes STATE_STOPPED.
        val compat = when (newState) {
            State.PREPARING -> PlaybackStateCompat.STATE_BUFFERING
            State.STARTED -> PlaybackStateCompat.STATE_PLAYING
            State.PREPARED, State.PAUSED -> PlaybackStateCompat.STATE_PAUSED
            State.ERROR, State.REDIRECT -> PlaybackStateCompat.STATE_ERROR
            else -> PlaybackStateCompat.STATE_STOPPED
        }
        // The position is unknown and the speed is 1, because the session reports no progress.
        // ACTIONS is offered in every state.
        session.setPlaybackState(
            PlaybackStateCompat.Builder().setActions(ACTIONS)
                .setState(compat, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build()
        )
        val show = PlaybackDataStore.getInstance().getPlayedShow()
        val song = SollavoDataStore.getInstance().playingSongs?.currentSong
        val live = show != null && show.isLive() && show.isEndless()
        // Without a played show, the station name becomes the title, and the subtitle and artwork
        // stay empty.
        val title = if (show != null) DataParser.getTitle(show, song, live)
        else SollavoDataStore.getInstance().getCurrentStationName()
        val subtitle = show?.let { DataParser.getSubtitle(it, song, live) }
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
        show?.let { DataParser.getImageURL(it, song) }?.let {
            metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, it)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, it)
        }
        session.setMetadata(metadata.build())

        // The foreground is entered only when this object was built with a Service. With any other
        // context, buffering and playing post no notification.
        val service = context as? Service
        when (compat) {
            PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING -> {
                val notification = notificationHelper.getPlaybackNotification(session, title, subtitle, true)
                if (service != null) {
                    // Each buffering or playing update calls startForeground again, which
                    // refreshes the notification in place.
                    service.startForeground(NOTIFICATION_ID, notification)
                    startedForeground = true
                }
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                // Paused: the notification stays (to resume from) but the service may be stopped.
                leaveForeground(service, false)
                // Posted directly after leaving the foreground without removing the notification,
                // so it now shows the play button.
                NotificationManagerCompat.from(context).notify(
                    NOTIFICATION_ID, notificationHelper.getPlaybackNotification(session, title, subtitle, false)
                )
            }
            else -> removeNotification()
        }
    }

    @Suppress("DEPRECATION")
    private fun leaveForeground(service: Service?, removeNotification: Boolean) {
        // stopForeground is called only after a matching startForeground. The flag is cleared
        // either way.
        if (startedForeground) service?.stopForeground(removeNotification)
        startedForeground = false
    }

    private fun removeNotification() {
        // Leaves the foreground with removal and then cancels by id, so the notification also
        // disappears when the service was never in the foreground.
        leaveForeground(context as? Service, true)
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    companion object {
        /** The same id as the placeholder notification, which the real one replaces. */
        const val NOTIFICATION_ID = 18650
        private const val ACTION_PREFIX = "com.sollavo.core.player.action."
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

        @JvmStatic
        fun actionToString(action: Int): String = when (action) {
            KeyEvent.ACTION_DOWN -> "ACTION_DOWN"
            KeyEvent.ACTION_UP -> "ACTION_UP"
            else -> "ACTION_$action"
        }

        @JvmStatic
        fun keyCodeToString(keyCode: Int): String = KeyEvent.keyCodeToString(keyCode)
    }
}
