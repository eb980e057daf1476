/*
 * Holds one deferred playback as a flag and a model set separately, so clearing the flag leaves
 * the model; it starts not pending, with no URL and no auto play.
 */
package com.sollavo.core.player.storage

import com.sollavo.core.player.playback.PendingPlaybackModel

/** Keeps the playback deferred behind an ad until PLAY_AFTER_AD. */
class PendingPlaybackHelper {
    private var pending = false
    private var model = PendingPlaybackModel(null)

    fun isPending(): Boolean = pending

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    fun getPendingPlaybackModel(): PendingPlaybackModel = model

    fun setPendingPlaybackModel(model: PendingPlaybackModel) {
        this.model = model
    }
}
