package com.sollavo.core.player.chromecast

import android.content.Context

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.player.playback.PlayerWrapper
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

/**
 * Follows the Cast session (when the station enables casting): a session that starts takes over
 * from the local player, one that ends stops playback, and one resumed while its receiver plays
 * hands the service back to the cast player. The receiver streams by itself, so a phone network
 * loss does not end a live cast.
 */
@Suppress("UNUSED_PARAMETER")
class ChromecastManager(
    private val context: Context,
    connectionListener: ConnectionListener,
    private val playbackDataStore: PlaybackDataStore,
    settings: PreferenceSettings,
    private val callback: ChromecastManagerCallback
) {
    interface ChromecastManagerCallback {
        fun onCastDisconnected()
        fun onCastPlayingAfterReconnect()
        fun onCastStateChanged(player: PlayerWrapper?, state: PlayerWrapper.State, streamName: String?)
        fun onOtherPlayerShouldStop()
        fun isOtherBuffering(): Boolean
        fun isOtherPlaying(): Boolean
    }

    private var sessionManager: SessionManager? = null

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            if (callback.isOtherPlaying() || callback.isOtherBuffering()) callback.onOtherPlayerShouldStop()
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            if (session.remoteMediaClient?.isPlaying == true) callback.onCastPlayingAfterReconnect()
        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            callback.onCastDisconnected()
        }
    }

    private fun session(): CastSession? = sessionManager?.currentCastSession?.takeIf { it.isConnected }

    fun chromecastSetup() {
        if (sessionManager != null || !SollavoDataStore.getInstance().isChromecastEnabled) return
        sessionManager = CastContext.getSharedInstance(context).sessionManager.also {
            it.addSessionManagerListener(sessionListener, CastSession::class.java)
        }
        Logger.logD("ChromecastManager: cast session listener set up")
    }

    fun isPLaying(): Boolean = session()?.remoteMediaClient?.isPlaying == true

    fun endSessionInTheBackground() {
        if (session() != null) sessionManager?.endCurrentSession(true)
    }

    /** A live stream the receiver was left with is started again. */
    fun connectionBack() {
        val client = session()?.remoteMediaClient ?: return
        if (!client.isPlaying && playbackDataStore.isPlayedShowLive()) client.play()
    }

    /** Whether playback goes on on the receiver (so a phone network failure keeps the show). */
    fun getNeedContinueToPlay(): Boolean = isPLaying()
}
