/*
 * Builds the playback notifications on one channel: a loading placeholder that names the station,
 * and a media notification whose buttons reach the session as media-button intents. Both come from
 * builder(), which creates the low-importance channel on API 26 and later whenever it is missing.
 */
package com.sollavo.core.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

import com.bralevio.v2.rc.R
import com.sollavo.core.utils.LocaleUtils

/** The playback notifications: the placeholder shown while a stream starts, and the media one. */
class NotificationHelper(context: Context) {
    /**
     * Only the application context is kept, so a helper built from a service or activity does not
     * hold on to that component.
     */
    private val context = context.applicationContext

    /**
     * The channel is looked up on every call. Once it exists it is never rebuilt here, so its name
     * keeps the language that was in effect when it was created.
     */
    private fun builder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        LocaleUtils.getInstance().getString(R.string.playback_channel_name),
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        }
        // Only-alert-once keeps repeated updates of the same notification from sounding again.
        // Public visibility shows its full content on the lock screen.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_sollavo)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
    }

    /** The placeholder that lets the service go foreground at once: the station and "Loading". */
    fun getFakeNotification(stationName: String): Notification =
        builder().setContentTitle(stationName)
            .setContentText(LocaleUtils.getInstance().getString(R.string.playback_loading))
            .build()

    /** The media notification: what plays, pause or play, and stop (sent as media buttons). */
    fun getPlaybackNotification(
        session: MediaSessionCompat, title: String?, subtitle: String?, playing: Boolean
    ): Notification {
        // The toggle offers the opposite of the current state: pause while playing, play
        // otherwise.
        val toggle = if (playing)
            NotificationCompat.Action(
                android.R.drawable.ic_media_pause, LocaleUtils.getInstance().getString(R.string.playback_pause),
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
            )
        else NotificationCompat.Action(
            android.R.drawable.ic_media_play, LocaleUtils.getInstance().getString(R.string.playback_play),
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
        )
        // One stop intent serves both the stop button and the delete intent, so swiping the
        // notification away also sends ACTION_STOP.
        val stop: PendingIntent =
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
        // The compact-view indexes follow the order of addAction: 0 is the toggle and 1 is stop,
        // so reordering the actions changes what the collapsed view shows.
        return builder().setContentTitle(title)
            .setContentText(subtitle)
            .setContentIntent(session.controller.sessionActivity)
            .setDeleteIntent(stop)
            .addAction(toggle)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                LocaleUtils.getInstance().getString(R.string.playback_stop), stop
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0, 1)
            )
            .build()
    }

    companion object {
        const val CHANNEL_ID = "sollavo_playback"
    }
}
