package com.sollavo.core.player.switcher

import android.net.Uri

import androidx.lifecycle.LifecycleCoroutineScope

import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.player.playback.PlayerWrapper.State
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Finds the show after or before the one playing (server GET shows/next) and reports on its flows:
 * [positionFlow] the position (ms) the left show was at, then [showFlow] the new show (null when
 * there is none, or it is premium and the listener is not signed in and subscribed) and
 * [stateFlow] the state the switch leaves the player in (PREPARING, or STOPPED when there was no
 * show). A new request cancels the one still running.
 */
class ShowSwitcher(
    private val registrationManager: RegistrationManager,
    private val clientFeatures: ClientFeaturesModel?,
    private val settings: PreferenceSettings
) {
    private val shows = MutableSharedFlow<ShowModel?>(extraBufferCapacity = 1)
    private val positions = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    private val states = MutableSharedFlow<State>(extraBufferCapacity = 1)
    private var job: Job? = null

    val showFlow: Flow<ShowModel?> get() = shows
    val positionFlow: Flow<Int> get() = positions
    val stateFlow: Flow<State> get() = states

    fun requestShow(scope: LifecycleCoroutineScope, action: String, source: String, state: State, position: Int) {
        val direction = if (action.endsWith("PREVIOUS")) "PREVIOUS" else "NEXT"
        Logger.logD("ShowSwitcher: $direction of $source, player $state at $position")
        job?.cancel()
        job = scope.launch {
            positions.emit(position)
            val next = withContext(Dispatchers.IO) {
                try {
                    ModelRequest("shows/next?direction=$direction&current=${Uri.encode(source)}",
                        ShowModel::class.java, null).executeSync() as ShowModel?
                } catch (e: Exception) {
                    Logger.logE("ShowSwitcher: no $direction show", e)
                    null
                }
            }?.takeIf { !it.isPremium || registrationManager.isRegistered && !settings.subsToken.isNullOrEmpty() }
            shows.emit(next)
            states.emit(if (next?.getStreamUrl().isNullOrEmpty()) State.STOPPED else State.PREPARING)
        }
    }

    fun cancel() {
        job?.cancel()
    }
}
