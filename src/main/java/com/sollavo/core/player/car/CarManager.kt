/*
 * Serves Android Auto's media browser from SollavoDataStore. onLoadChildren answers the root and
 * the stations folder, waiting for the data when it is not loaded yet. onSearch filters the same
 * items, and play, installed on the session as playFromMediaId, starts the service for the chosen
 * item. Media ids are either the fixed ids in the companion or STATION_PREFIX followed by a
 * station id, and play decodes them the same way.
 */
package com.sollavo.core.player.car

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat

import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat.BrowserRoot
import androidx.media.MediaBrowserServiceCompat.Result

import com.bralevio.v2.rc.R
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.player.intent.IntentParser
import com.sollavo.core.player.mediasession.MediaSessionUtils
import com.sollavo.core.player.playback.PlaybackService
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.utils.LocaleUtils

/**
 * The browse tree and search that car clients (Android Auto) see, built from the station's data:
 * the root holds the show on air (playable) and the stations folder; the folder holds each
 * station with a stream. Items chosen in the car are played through the media session.
 */
class CarManager(
    private val context: Context,
    mediaSessionUtils: MediaSessionUtils,
    @Suppress("unused") private val listener: CarManagerListener
) {
    /** The side that hosts the car's media browser (PlaybackService). */
    interface CarManagerListener

    private val dataStore = SollavoDataStore.getInstance()

    init {
        // The media session forwards each onPlayFromMediaId here, so choices made in the car reach
        // play.
        mediaSessionUtils.playFromMediaId = ::play
    }

    /**
     * Every client gets the same root.
     */
    fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(ROOT_ID, null)

    fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) {
        when (parentId) {
            // The root waits for the current show and the stations folder waits for the client
            // features. Any other parent is answered with an empty list.
            ROOT_ID -> whenLoaded(dataStore.getCurrentShow() != null,
                SollavoDataStore.CURRENT_SHOW_NOTIFICATION, result) {
                // listOfNotNull drops the live item when no show is held at build time, for
                // instance after a failed fetch. The root then holds only the stations folder.
                listOfNotNull(liveItem()) + MediaItem(
                    description(STATIONS_ID, LocaleUtils.getInstance().getString(R.string.car_stations), null, null),
                    MediaItem.FLAG_BROWSABLE
                )
            }
            STATIONS_ID -> whenLoaded(dataStore.getClientFeatures(false) != null,
                SollavoDataStore.CLIENT_FEATURES_NOTIFICATION, result) { stationItems() }
            else -> result.sendResult(emptyList())
        }
    }

    /** The show on air and the stations whose name (or the show's description) holds the query. */
    fun onSearch(query: String, extras: Bundle?, result: Result<List<MediaItem>>) {
        // An empty or blank query becomes "", which every text contains, so such a search returns
        // the live item and all stations.
        val q = query.trim().lowercase()
        val show = dataStore.getCurrentShow()
        val items = ArrayList<MediaItem>()
        if (show != null && (show.getName().orEmpty().lowercase().contains(q) ||
                    show.getDescription().orEmpty().lowercase().contains(q))) {
            items.add(liveItem()!!)
        }
        // Stations match on their title only.
        items += stationItems().filter { it.description.title.toString().lowercase().contains(q) }
        result.sendResult(items)
    }

    /** Sends now when the data is held; else waits for its arrival (or failure) and sends then. */
    private fun whenLoaded(
        loaded: Boolean, notification: String, result: Result<List<MediaItem>>, build: () -> List<MediaItem>
    ) {
        if (loaded) {
            result.sendResult(build())
            return
        }
        // Detaching lets the result be sent later from the listener. Without it, the browser
        // service expects an answer before onLoadChildren returns.
        result.detach()
        dataStore.registerListener(object : DataStore.ModelsListener {
            override fun onModelFetched(notificationName: String, model: Any?) = done()
            override fun onModelFetchFailed(notificationName: String, error: Throwable?) = done()
            // Success and failure both end the wait: the listener removes itself and build runs on
            // whatever data is present. A failure therefore yields a partial or empty list rather
            // than no answer.
            private fun done() {
                dataStore.unregisterListener(this, notification)
                result.sendResult(build())
            }
        }, notification)
    }

    private fun liveItem(): MediaItem? = dataStore.getCurrentShow()?.let {
        MediaItem(
            description(LIVE_ID, it.getName(), LocaleUtils.getInstance().getString(R.string.car_live_now), it.getImageUrl()),
            MediaItem.FLAG_PLAYABLE
        )
    }

    /**
     * Stations without a stream URL are left out because they cannot be played.
     */
    private fun stationItems(): List<MediaItem> =
        dataStore.getClientFeatures(false)?.getStations().orEmpty()
            .filter { !it.getStreamUrl().isNullOrEmpty() }
            .map {
                MediaItem(description(STATION_PREFIX + it.getId(), it.getName(), null, it.getImageUrl()),
                    MediaItem.FLAG_PLAYABLE)
            }

    private fun description(id: String, title: String?, subtitle: String?, icon: String?) =
        MediaDescriptionCompat.Builder().setMediaId(id).setTitle(title).setSubtitle(subtitle)
            .setIconUri(icon?.let { Uri.parse(it) }).build()

    /**
     * An unknown id, or a station no longer in the client features, makes this return without
     * playing anything.
     */
    private fun play(mediaId: String) {
        if (mediaId == LIVE_ID) {
            dataStore.getCurrentShow()?.let { PlaybackServiceHelper.play(context, it) }
            return
        }
        val station = dataStore.getClientFeatures(false)
            ?.getStation(mediaId.removePrefix(STATION_PREFIX)) ?: return
        dataStore.setCurrentStationId(station.getId())
        PlaybackServiceHelper.setLastAction(PLAY_ACTION)
        // The intent carries the station's stream as a raw continuous stream, so IntentParser
        // takes its STREAM_URL branch rather than the show branch. PLAY_ACTION is the same string
        // MediaSessionUtils builds for "PLAY".
        ContextCompat.startForegroundService(
            context, Intent(context, PlaybackService::class.java).setAction(PLAY_ACTION)
                .putExtra(IntentParser.STREAM_URL, station.getStreamUrl())
                .putExtra(IntentParser.CONTINUOUS, true)
        )
    }

    companion object {
        const val ROOT_ID = "__ROOT__"
        const val STATIONS_ID = "__STATIONS__"
        const val LIVE_ID = "__LIVE__"
        const val STATION_PREFIX = "station:"
        private const val PLAY_ACTION = "com.sollavo.core.player.action.PLAY"
    }
}
