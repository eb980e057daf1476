/*
 * Reports what the player is playing to the AudioMonster SDK, and starts that SDK only when client
 * features enable it. Each public method first calls the private check. The check runs the
 * companion initialiser and caches the SDK singleton. handlePlayedShow then rejects live endless
 * shows and mismatched streams before it pushes track fields. logPlayerState and putActivePlayer
 * forward only a state name or the ExoPlayer. The companion check can also run without an
 * instance, for example at app startup.
 */
package com.sollavo.core.player

import android.content.Context

import com.audiomonster.AudioMonster
import com.audiomonster.AudioMonsterConfig
import com.audiomonster.enums.AudioTrackField
import com.google.android.exoplayer2.ExoPlayer
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils

class AudioMonsterSDKHelper(private val context: Context) {

    /**
     * Holds null until the SDK has been initialised, because getInstance only returns an object
     * after init.
     */
    private var audioMonster: AudioMonster? = AudioMonster.getInstance()

    /**
     * Queries the singleton again only when the cache is empty and the companion check reports the
     * feature on. It returns true only when an instance is actually cached.
     */
    private fun checkAMSDKAndInitIfNeeded(): Boolean {
        if (audioMonster == null) {
            if (checkAMSDKAndInitIfNeeded(context)) {
                audioMonster = AudioMonster.getInstance()
            }
        }
        return audioMonster != null
    }

    fun handlePlayedShow(playerWrapper: PlayerWrapper?) {
        if (!checkAMSDKAndInitIfNeeded() || playerWrapper == null) return

        val show = playerWrapper.playedShow
        if (show == null || audioMonster == null) return

        val streamFromPlayer = playerWrapper._streamUrl
        val model: SongModel? = SollavoDataStore.getInstance().playingSongs?.currentSong
        // A show is skipped only when it is both live and endless; a live show with an end still
        // gets metadata.
        val isLiveStream = show.isLive && show.isEndless
        val streamUrl = show.streamUrl

        if (isLiveStream) {
            Logger.logD("AMSDKHelper: handlePlayedShow(): AMonster: Playing Show is live. Skip updating the data ")
            return
        }

        // The player's current URL must equal the show's URL, so metadata is never attached to a
        // different stream than the one playing.
        if (streamFromPlayer.isNullOrEmpty() || streamUrl.isNullOrEmpty() || streamFromPlayer != streamUrl) {
            Logger.logD("AMSDKHelper:  handlePlayedShow(): AMonster: Stream is not valid. Session is bad")
            return
        }
        Logger.logD("handlePlayedShow(): AMonster: Handle playing show ")
        audioMonster!!.addData(AudioTrackField.PARENT_ID.key, show.parentTag)
        audioMonster!!.addData(AudioTrackField.URL.key, streamUrl)
        // Title, subtitle and artwork come from the show combined with the currently playing song,
        // which may be null.
        audioMonster!!.addData(AudioMonster.TrackName, DataParser.getTitle(show, model, false))
        audioMonster!!.addData(AudioMonster.TrackDesc, DataParser.getSubtitle(show, model, false))
        audioMonster!!.addData(AudioMonster.TrackArtwork, DataParser.getImageURL(show, model))
        audioMonster!!.addData(AudioMonster.AppVersion, Utils.getVersionName())
        // Integer division truncates, so a duration of 125900 becomes "125".
        val duration: String = (playerWrapper.duration / 1000).toString()
        audioMonster!!.addData("streamDuration", duration)
        val playerInstance = playerWrapper.toString()
        audioMonster!!.addData("playerInstance", playerInstance)
    }

    fun logPlayerState(newState: PlayerWrapper.State) {
        if (checkAMSDKAndInitIfNeeded()) {
            audioMonster?.addData("LastPlayerState", newState.name)
        }
    }

    fun putActivePlayer(player: ExoPlayer) {
        if (checkAMSDKAndInitIfNeeded()) {
            // Hands the ExoPlayer to the SDK singleton so it can follow playback itself.
            AudioMonster.getInstance().initPlayer(player)
        }
    }

    companion object {
        const val TAG = "AMSDKHelper"
        /**
         * The return value reflects whether features enable the SDK, not whether init happened on
         * this call. Init runs only while no instance exists, so repeated calls configure the SDK
         * once.
         */
        fun checkAMSDKAndInitIfNeeded(context: Context): Boolean {
            val clientFeatures = SollavoDataStore.getInstance().clientFeatures
            val isAudioSDKAvailable =
                clientFeatures != null && clientFeatures.isAudioSDKAvailable
            if (isAudioSDKAvailable && AudioMonster.getInstance() == null) {
                val config = AudioMonsterConfig.Builder(clientFeatures!!.audioSdkKey)
                    .setClientId(clientFeatures.clientId)
                    .setApplicationId(clientFeatures.applicationId)
                    .setPackageName(context.packageName)
                    .setApplicationVersion("5.7.5")
                    .build()
                // Passes the application context, so the SDK does not hold on to a short-lived
                // activity.
                AudioMonster.init(context.applicationContext, config)
                AudioMonster.getInstance().addData(AudioMonster.AppVersion, Utils.getVersionName())
                Logger.logD("AMSDKHelper: Init Audio Monster SDK")
            }
            return isAudioSDKAvailable
        }
    }

}
