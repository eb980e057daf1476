/*
 * Forwards the Android service callbacks to PlaybackManager and publishes itself in a static
 * instance that other code checks; for example, PlaybackServiceHelper.stop only records STOP while
 * no instance exists. onCreate's steps run in this order: publish the instance, follow state
 * broadcasts, build the manager with this service as all three listeners, start the lifecycle,
 * then take the manager's session token.
 */
package com.sollavo.core.player.playback

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat.MediaItem

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.media.MediaBrowserServiceCompat

import com.sollavo.core.player.car.CarManager
import com.sollavo.core.player.listeners.ActionHandlerListener

/**
 * The media playback service (also browsed by car clients). It holds one PlaybackManager and hands
 * it every start command, bind, browse call and task removal; its lifecycle is STARTED while it
 * lives, which runs the manager's show-switch collectors.
 */
class PlaybackService : MediaBrowserServiceCompat(), LifecycleOwner, ActionHandlerListener,
    CarManager.CarManagerListener {

    /**
     * A Service has no lifecycle of its own, so this one is driven by hand; lifecycleScope is tied
     * to it and is cancelled once it reaches DESTROYED.
     */
    private val registry = LifecycleRegistry(this)
    private lateinit var manager: PlaybackManager

    override val lifecycle: Lifecycle get() = registry

    /** Playing or loading. */
    val isPlaying: Boolean get() = manager.isPlaying()

    /** Length of what plays, in ms (not positive when unknown). */
    val duration: Long get() = manager.getPlaybackDuration().toLong()

    override fun onCreate() {
        super.onCreate()
        instance = this
        PlaybackServiceHelper.listen(this)
        manager = PlaybackManager(this, this, this)
        registry.currentState = Lifecycle.State.STARTED
        // MediaBrowserServiceCompat needs the session token set before browse clients connect, so
        // it is set here in onCreate.
        sessionToken = manager.start(lifecycleScope)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        manager.handleAction(intent, startId)
        // Sticky: after the system kills the service it is recreated and may get a null intent,
        // which handleAction must accept.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        manager.onBindService(intent)
        return super.onBind(intent)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        manager.onGetRoot(clientPackageName, clientUid, rootHints)

    override fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) {
        manager.onLoadChildren(parentId, result)
    }

    override fun onSearch(query: String, extras: Bundle?, result: Result<List<MediaItem>>) {
        manager.onSearch(query, extras, result)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        manager.handleOnTaskRemoved()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Stops the manager while its scope still runs, before DESTROYED cancels it; instance is
        // cleared only when it still points to this service.
        manager.stop(lifecycleScope)
        registry.currentState = Lifecycle.State.DESTROYED
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onStartForeground(id: Int, notification: Notification) {
        startForeground(id, notification)
    }

    @Suppress("DEPRECATION")
    override fun onStopForeground(serviceId: Int) {
        stopForeground(true)
        // stopSelf with an id ends the service only if no later start command came in.
        stopSelf(serviceId)
    }

    fun setPlayerSpeed(speed: Float, pitch: Float) {
        manager.setPlayingSpeed(speed, pitch)
    }

    fun rewindsPlayback(speed: Float) {
        manager.rewindsPlayback(speed)
    }

    fun getShouldStopFlag(): Boolean = manager.getShouldStop()

    companion object {
        @JvmField
        var instance: PlaybackService? = null

        @JvmStatic
        fun getInstance(): PlaybackService? = instance

        /** Whether the next start reloads the stream rather than resuming (kept by the manager). */
        var shouldReload: Boolean
            get() = PlaybackManager.shouldReload
            set(value) {
                // Held on PlaybackManager, so it can be set before any service exists.
                PlaybackManager.shouldReload = value
            }
    }
}
