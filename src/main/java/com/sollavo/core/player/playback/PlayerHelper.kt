package com.sollavo.core.player.playback

import android.content.Context

import com.sollavo.core.player.AudioMonsterSDKHelper
import com.sollavo.core.player.chromecast.ChromecastManager
import com.sollavo.core.player.intent.IntentParser
import com.sollavo.core.player.playback.PlayerWrapper.State
import com.sollavo.core.player.playback.PlayerWrapper.StateListener

/**
 * Owns the active player wrapper and routes the manager's calls to it. The local ExoPlayer wrapper
 * is made on the first play and kept; releasing it frees the ExoPlayer only, and the next play
 * prepares a fresh one. (The cast stand-in never has a device, so playback stays local.)
 */
class PlayerHelper(
    private val context: Context,
    private val chromecastManager: ChromecastManager,
    private val stateListener: StateListener,
    private val audioMonsterSDKHelper: AudioMonsterSDKHelper
) {
    private var wrapper: PlayerWrapper? = null
    private var forcedStop = false

    private fun localWrapper(): PlayerWrapper = wrapper
        ?: ExoPlayerWrapper(context, audioMonsterSDKHelper).also {
            it.setStateListener(stateListener)
            wrapper = it
        }

    fun play(url: String, autoPlay: Boolean, startPosition: Int = 0) {
        val player = localWrapper()
        player.reset()
        player.setDataSource(url)
        player.startPosition = maxOf(startPosition, 0)
        player.prepareAsync(autoPlay)
    }

    fun getPlayerWrapper(): PlayerWrapper? = wrapper

    fun isPlaying(): Boolean = wrapper?.isPlaying() == true

    fun isBuffering(): Boolean = wrapper?.isBuffering() == true

    fun isPaused(): Boolean = playerState() == State.PAUSED

    fun playerState(): State = wrapper?.getState() ?: State.IDLE

    fun pause() {
        wrapper?.pause()
    }

    fun start() {
        wrapper?.start()
    }

    fun stop() {
        wrapper?.stop()
    }

    fun setVolume(volume: Float, isAdVolume: Boolean) {
        wrapper?.setVolume(volume, isAdVolume)
    }

    fun getVolume(): Float = wrapper?.getVolume() ?: 1f

    fun setForcedStop(forced: Boolean) {
        forcedStop = forced
    }

    fun isForcedStop(): Boolean = forcedStop

    fun getDataSource(): String? = wrapper?.getDataSource()

    fun getPlayerType(): PlayerType = wrapper?.playerType ?: PlayerType.EXO_PLAYER

    fun getPosition(): Int = wrapper?.getPosition() ?: -1

    fun getBufferedPosition(): Int = if (getPosition() >= 0) wrapper!!.getBufferedPosition() else 0

    fun getDuration(): Int = wrapper?.getDuration() ?: -1

    fun isSeekable(): Boolean = wrapper?.isSeekEnabled() == true

    fun setPlayerState(state: State) {
        wrapper?.setState(state)
    }

    /** Swaps the stream inside the running player (or prepares one) at the given position. */
    fun changePlayedParams(parser: IntentParser, startPosition: Int = 0) {
        val player = localWrapper()
        player.startPosition = maxOf(startPosition, 0)
        player.changePlayedUrl(parser.getCurrentStreamUrl(), maxOf(startPosition, 0))
    }

    fun releasePlayer() {
        wrapper?.release()
    }

    /** Once the cast receiver plays, the local player is not needed any more. */
    fun resetPlayerIfNeeded() {
        if (chromecastManager.isPLaying()) wrapper?.release()
    }

    fun connectionBack() {
        wrapper?.connectionBack()
        wrapper?.setInternetLost(false)
    }

    fun connectionGone() {
        wrapper?.bufferingOnLooseConnection()
        wrapper?.setInternetLost(true)
    }

    /** Seeks by the given seconds; returns the new position (ms), or 0 with nothing prepared. */
    fun rewindsPlayback(seconds: Float): Int =
        if (getPosition() >= 0) wrapper!!.rewinds(seconds) else 0

    fun setPosition(position: Int) {
        wrapper?.setPosition(position)
    }

    fun setPlayerSpeed(speed: Float, pitch: Float) {
        wrapper?.setPlayingSpeed(speed, pitch)
    }
}
