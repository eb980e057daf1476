/*
 * Stops and snoozes the wake-up alarm from a process-wide instance that must first be given a
 * context through setContext. stopAlarm cancels the snooze alarm and stops playback, while
 * snoozeAlarm asks AlarmManager to open AlarmActivity again after SNOOZE_MINUTES. Both methods
 * build the same PendingIntent, so the cancel in stopAlarm matches what snoozeAlarm scheduled.
 */
package com.sollavo.v2.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.app.AlarmManagerCompat

import com.bralevio.v2.rc.R
import com.sollavo.core.player.playback.PlaybackServiceHelper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.activities.AlarmActivity

/**
 * The wake-up alarm (the station playing as the alarm sound): stopping it silences the playback
 * and drops a pending snooze; snoozing rings it again (AlarmActivity) [SNOOZE_MINUTES] later.
 */
class AlarmWakeUpManager private constructor() {
    private var context: Context? = null

    fun setContext(context: Context) {
        // Keeps the application context, so the shared instance holds no Activity after that
        // Activity closes.
        this.context = context.applicationContext
    }

    fun stopAlarm() {
        // Until setContext has run, stopping and snoozing do nothing.
        val context = context ?: return
        alarmManager(context).cancel(snoozeIntent(context))
        PlaybackServiceHelper.stop(context)
    }

    /** Schedules the alarm again; [showMessage] tells the listener so with a toast. */
    fun snoozeAlarm(showMessage: Boolean) {
        val context = context ?: return
        // This alarm may fire while the device idles. With SNOOZE_MINUTES 10 it is due 600,000 ms
        // from now, and a second snooze replaces the first because the PendingIntent is equal.
        AlarmManagerCompat.setAndAllowWhileIdle(
            alarmManager(context), AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + SNOOZE_MINUTES * 60_000L, snoozeIntent(context)
        )
        if (showMessage) {
            Toast.makeText(
                context, LocaleUtils.getInstance().getString(R.string.alarm_snoozed).format(SNOOZE_MINUTES),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun snoozeIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context, SNOOZE_REQUEST,
        Intent(context, AlarmActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    companion object {
        const val SNOOZE_MINUTES = 10
        private const val SNOOZE_REQUEST = 4711
        private val shared by lazy { AlarmWakeUpManager() }

        @JvmStatic
        fun getInstance(): AlarmWakeUpManager = shared
    }
}
