package com.sollavo.core.player.listeners

import android.app.Notification

/** What the playback manager asks of its service: go to or leave the foreground. */
interface ActionHandlerListener {
    fun onStartForeground(id: Int, notification: Notification)
    fun onStopForeground(serviceId: Int)
}
